/*
 * Lets the logged-in user change their name and email. onCreateView prefills both fields from the
 * stored user, resets MainActivity's static logoutCount and home values, and on save validates the
 * fields before calling salvarDados. salvarDados posts the changes to editar_usuario while a
 * progress dialog is shown. Only a status of 1 writes the updated user back as JSON under
 * usuario_key in the default SharedPreferences. The resulting message is always shown in a
 * snackbar.
 */
package com.example.androidstarter.ui.dados;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.example.androidstarter.MainActivity;
import com.example.androidstarter.R;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class DadosFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dados, container, false);
        // Resets this static state in MainActivity each time this screen's view is created.
        MainActivity.logoutCount = 0;
        MainActivity.home = false;
        final EditText et_nome = root.findViewById(R.id.et_nome);

        final EditText et_email = root.findViewById(R.id.et_email);

        Button salvar = root.findViewById(R.id.btn_salvar);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        final Gson gson = new Gson();
        // When no user is stored this is null and both fields stay empty.
        final Usuario usuario = Utils.get_usuario(getContext());

        // set UI from data saved in SharedPreferences
        if (usuario != null) {
            et_email.setText(usuario.getEmail());
            et_nome.setText(usuario.getNome());
        }

        salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String nome = et_nome.getText().toString();
                String email = et_email.getText().toString();

                // Both fields are always checked, so every failing field shows its error at the
                // same time.
                Boolean valid = true;

                // An empty email gets the campo_vazio message; otherwise a true result from
                // Utils.validateEmailFormat marks it with email_invalido.
                if (et_email.getText().toString().isEmpty()) {
                    String msg_error = String.format(DadosFragment.this.getString(R.string.campo_vazio), getString(R.string.email));
                    et_email.setError(msg_error);
                    valid = false;
                } else if (Utils.validateEmailFormat(et_email.getText().toString())) {
                    et_email.setError(DadosFragment.this.getString(R.string.email_invalido));
                    valid = false;
                }

                if (et_nome.getText().toString().isEmpty()) {
                    String msg_error = String.format(DadosFragment.this.getString(R.string.campo_vazio), getString(R.string.nome));
                    et_nome.setError(msg_error);
                    valid = false;
                }

                if (valid) {
                    // The pref, usuario and gson captured when the view was created are reused for
                    // every save.
                    salvarDados(nome, email, pref, usuario, gson);
                }
            }
        });

        return root;
    }

    public void salvarDados(final String nome, final String email, SharedPreferences pref, Usuario usuario, final Gson gson) {
        final SharedPreferences.Editor editor = pref.edit();
        final ProgressDialog progressDoalog = new ProgressDialog(getContext());
        // Non-cancelable so the user cannot act while the request runs; the finally block
        // dismisses it whether the request succeeds or throws.
        progressDoalog.setCancelable(false);
        progressDoalog.setMessage(getResources().getString(R.string.AGUARDE));
        progressDoalog.show();
        RetrieveHttp retrieveHttp = new RetrieveHttp();
        JSONObject resgistro = null;

        // cod starts at 2, so a failed request or failed parse never counts as success.
        // Preferences stay untouched and the snackbar says erro_servidor.
        int cod = 2;
        String msg = getString(R.string.erro_servidor);
        String id_funcionario = "";

        // An id_funcionario of 0 is left out of the request entirely.
        if (usuario.getId_funcionario() != 0) {
            id_funcionario = "&id_funcionario=" + usuario.getId_funcionario();
        }

        try {
            resgistro = retrieveHttp.execute(getString(R.string.servidor_key) + "/usuarios/editar_usuario",
                    "POST",
                    "id=" + usuario.getId() + "&email=" + Uri.encode(email) + "&nome=" + Uri.encode(nome)
                            + "&id_perfil=" + usuario.getId_perfil()
                            + id_funcionario, usuario.getAuth_token()).get();
            System.out.println(resgistro);
            cod = (int) resgistro.get("status");
            // The message text comes from the status through Utils.retornaString with the
            // editar_usuario key.
            msg = Utils.retornaString(cod, "editar_usuario", getContext());
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            progressDoalog.dismiss();
        }

        // Only status 1 updates the in-memory user and saves it. commit() writes synchronously, so
        // the new JSON is stored before the snackbar appears.
        if (cod == 1) {
            usuario.setEmail(email);
            usuario.setNome(nome);
            String json_usuario = gson.toJson(usuario);
            // Salvar o usuário
            editor.putString(getString(R.string.usuario_key), json_usuario).commit();
        }
        // Shown for every outcome, anchored to this fragment's root view.
        Snackbar snackbar = Snackbar.make(getView(), msg, Snackbar.LENGTH_LONG);
        snackbar.show();
    }
}
