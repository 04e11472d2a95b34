/*
 * Static helpers shared by the app's screens. They read the signed-in Usuario and the contracted
 * Modulo list, stored as JSON in default SharedPreferences. They also check connectivity, toggle a
 * list's loading indicator, convert database timestamps to day-first text, validate email format
 * and turn numeric server response codes into localized messages. The user and module lookups
 * depend on login having saved JSON under usuario_key and modulo_key. When no user is stored,
 * get_usuario sends the app to LoginActivity instead of returning one.
 */
package com.example.androidstarter.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.example.androidstarter.LoginActivity;
import com.example.androidstarter.MainActivity;
import com.example.androidstarter.R;
import com.example.androidstarter.models.Modulo;
import com.example.androidstarter.models.Usuario;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /**
     * One Gson instance is reused by the user lookups; tem_modulo creates its own.
     */
    static Gson gson = new Gson();

    /**
     * Returns the stored user only when JSON is present and a network is available. With nothing
     * stored it starts LoginActivity. With no network it shows the sem_conexao toast and starts
     * MainActivity. Both of those paths return null, so callers must check the result.
     */
    public static Usuario get_usuario(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String json = prefs.getString(context.getString(R.string.usuario_key), "");

        if (json.isEmpty()) {
            Intent intent = new Intent(context, LoginActivity.class);
            // NEW_TASK lets the activity start from a non-Activity context such as the application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            if (verify_connection(context)) {
                return gson.fromJson(json, Usuario.class);
            } else {
                Toast.makeText(context, context.getString(R.string.sem_conexao), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }

        return null;
    }

    /**
     * With offline=false, returns the stored user whether or not a network is up. With
     * offline=true, returns it only when connected, and otherwise shows the toast without
     * navigating. An empty store still opens LoginActivity and returns null.
     */
    public static Usuario get_usuario(Context context, boolean offline) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String json = prefs.getString(context.getString(R.string.usuario_key), "");

        if (json.isEmpty()) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // For example, offline=true with no network makes both sides false, so the toast
            // branch runs and null is returned.
            if (verify_connection(context) || !offline) {
                return gson.fromJson(json, Usuario.class);
            } else {
                Toast.makeText(context, context.getString(R.string.sem_conexao), Toast.LENGTH_LONG).show();
            }
        }

        return null;
    }

    public static boolean verify_connection(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // disconnected. A network that is still connecting counts as connected.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }


    /**
     * Both loading helpers expect the given view to contain a child with id listViewLoading.
     * Hiding uses INVISIBLE, so the indicator keeps its layout space.
     */
    public static void showPaginationLoading(View view) {
        view.findViewById(R.id.listViewLoading).setVisibility(View.VISIBLE);
    }

    public static void hidePaginationLoading(View view) {
        view.findViewById(R.id.listViewLoading).setVisibility(View.INVISIBLE);
    }

    /**
     * Converts a "yyyy-MM-dd HH:mm:ss" string into "dd/MM/yyyy HH:mm:ss", or into "dd/MM/yyyy"
     * when cort_time is true. If parsing fails, the stack trace is printed and the input is
     * returned unchanged, so callers get the original text rather than an error.
     */
    public static String dataBD_PTBR(String data, Boolean cort_time) {
        String formatclock = "dd/MM/yyyy HH:mm:ss";
        String formatbd = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat bd = new SimpleDateFormat(formatbd);
        SimpleDateFormat ptbr = new SimpleDateFormat(formatclock);

        // Only the output formatter is swapped. The time part is dropped from the result, but the
        // input must still match the full database pattern including the time.
        if (cort_time) {
            formatclock = "dd/MM/yyyy";
            ptbr = new SimpleDateFormat(formatclock);
        }

        try {
            Date time = bd.parse(data);
            data = ptbr.format(time);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Grants any permission when the stored user's profile id is 2; otherwise the permission name
     * must appear in the user's perms list. Reads the stored JSON directly, without the redirects
     * of get_usuario.
     */
    public static boolean tem_permissao(String p, Context context) {
        String json = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(context.getString(R.string.usuario_key), "");
        Usuario us = gson.fromJson(json, Usuario.class);

        return us.getId_perfil() == 2 || us.getPerms().contains(p);
    }

    /**
     * Returns true when email does NOT match the email pattern, so a true result means the format
     * is invalid.
     */
    public static boolean validateEmailFormat(String email) {
        Pattern padrao = Patterns.EMAIL_ADDRESS;

        Matcher matcher = padrao.matcher(email);//aplicando a comparação
        return !matcher.matches();
    }

    /**
     * Returns true if any stored Modulo has id_modulo equal to mod, stopping at the first match.
     * An absent module list yields false.
     */
    public static boolean tem_modulo(Context context, int mod) {
        String json = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(context.getString(R.string.modulo_key), "");
        if (json.isEmpty()) {
            return false;
        }
        // TypeToken carries the generic List<Modulo> type that a plain class literal cannot
        // express, so Gson builds Modulo objects rather than generic maps.
        List<Modulo> mods = new Gson().fromJson(json, new TypeToken<List<Modulo>>(){}.getType());

        Boolean tem = false;

        for (Modulo m : mods) {
            if (m.getId_modulo() == mod) {
                tem = true;
                break;
            }
        }

        return tem;
    }

    public static void modulo_nao_contratado(Context context, View view) {
        Snackbar.make(view, context.getString(R.string.modulo_nao_contratado), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Looks up the message for a numeric server response code within the operation named by local.
     * An unknown operation or code returns the empty string. For example, ("login", 5) gives
     * login_senha_incorreta, while ("cadastrar", 5) and ("concluir_os", 5) both give estourou_uso.
     */
    public static String retornaString(int resposta, String local, Context context) {
        String msg = "";

        switch (local) {
            case "login":
                // Login codes span 1 to 6, and code 2 is a server error rather than a failed
                // credential check.
                switch (resposta) {
                    case 4:
                        msg = context.getString(R.string.login_servico_desativado);
                        break;
                    case 6:
                        msg = context.getString(R.string.login_email_naocadastrado);
                        break;
                    case 5:
                        msg = context.getString(R.string.login_senha_incorreta);
                        break;
                    case 3:
                        msg = context.getString(R.string.login_usuario_inativo);
                        break;
                    case 1:
                        msg = context.getString(R.string.login_usuario_entrou);
                        break;
                    case 2:
                        msg = context.getString(R.string.erro_servidor);
                        break;
                }
                break;
            case "concluir_reprogramar":
                switch (resposta) {
                    case 1:
                        msg = context.getString(R.string.concluir_reprogramar_sucesso);
                        break;
                    case 2:
                        msg = context.getString(R.string.erro_servidor);
                        break;
                }
                break;
            case "enviar_etapas":
                switch (resposta) {
                    case 1:
                        msg = context.getString(R.string.enviar_etapas_sucesso);
                        break;
                    case 2:
                        msg = context.getString(R.string.enviar_etapas_erro);
                        break;
                }
                break;
            case "finalizar_itens":
                switch (resposta) {
                    case 1:
                        msg = context.getString(R.string.itens_concluidos);
                        break;
                    case 2:
                        msg = context.getString(R.string.erro_servidor);
                        break;
                }
                break;
            case "redefinir_senha":
                switch (resposta) {
                    case 1:
                        msg = context.getString(R.string.redefinirsenha_sucesso);
                        break;
                    case 2:
                        msg = context.getString(R.string.redefinirsenha_erro);
                        break;
                }
                break;
            case "editar_usuario":
                switch (resposta) {
                    case 1:
                        msg = context.getString(R.string.editarusuario_sucesso);
                        break;
                    case 2:
                        msg = context.getString(R.string.editarusuario_erro);
                        break;
                    case 3:
                        msg = context.getString(R.string.editarusuario_errologin);
                        break;
                    case 4:
                        msg = context.getString(R.string.editarusuario_erroemail);
                        break;
                }
                break;
            case "cadastrar_usuario":
                switch (resposta) {
                    case 1:
                        msg = context.getString(R.string.cadastrarusuario_sucesso);
                        break;
                    case 2:
                        msg = context.getString(R.string.cadastrarusuario_erro);
                        break;
                    case 3:
                        msg = context.getString(R.string.cadastrarusuario_errologin);
                        break;
                    case 4:
                        msg = context.getString(R.string.cadastrarusuario_erroemail);
                        break;
                }
                break;
            // editar_cliente and editar reuse the user-editing success and error texts.
            case "editar_cliente":
                switch (resposta) {
                    case 1:
                        msg = context.getString(R.string.editarusuario_sucesso);
                        break;
                    case 2:
                        msg = context.getString(R.string.editarusuario_erro);
                        break;
                }
                break;
            // For a generic create, 3 means the record already exists and 4 maps to
            // horimetro_ja_vinculado.
            case "cadastrar":
                switch (resposta) {
                    case 1:
                        msg = context.getString(R.string.sucesso);
                        break;
                    case 2:
                        msg = context.getString(R.string.erro);
                        break;
                    case 3:
                        msg = context.getString(R.string.ja_existe_dado);
                        break;
                    case 4:
                        msg = context.getString(R.string.horimetro_ja_vinculado);
                        break;
                    case 5:
                        msg = context.getString(R.string.estourou_uso);
                        break;
                }
                break;
            case "editar":
                switch (resposta) {
                    case 1:
                        msg = context.getString(R.string.editarusuario_sucesso);
                        break;
                    case 2:
                        msg = context.getString(R.string.editarusuario_erro);
                        break;
                    case 3:
                        msg = context.getString(R.string.ja_existe_dado);
                        break;
                }
                break;
            case "concluir_os":
                switch (resposta) {
                    case 1:
                        msg = context.getString(R.string.concluir_os_sucesso);
                        break;
                    case 2:
                        msg = context.getString(R.string.concluir_os_erro);
                        break;
                    case 5:
                        msg = context.getString(R.string.estourou_uso);
                        break;
                }
                break;
            case "aprovar_ss":
                switch (resposta) {
                    case 1:
                        msg = context.getString(R.string.aprova_ss_sucesso);
                        break;
                    case 2:
                        msg = context.getString(R.string.aprova_ss_erro);
                        break;
                    case 5:
                        msg = context.getString(R.string.estourou_uso);
                        break;
                }
                break;
            case "reprovar_ss":
                switch (resposta) {
                    case 1:
                        msg = context.getString(R.string.reprova_ss_sucesso);
                        break;
                    case 2:
                        msg = context.getString(R.string.reprova_ss_erro);
                        break;
                }
                break;
            // A failed deletion reports the generic server error string.
            case "excluir":
                switch (resposta) {
                    case 1:
                        msg = context.getString(R.string.item_excluido);
                        break;
                    case 2:
                        msg = context.getString(R.string.erro_servidor);
                        break;
                }
                break;
        }

        return msg;
    }
}
