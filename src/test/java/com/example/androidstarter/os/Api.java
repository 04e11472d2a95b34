package com.example.androidstarter.os;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;
import com.example.androidstarter.models.Os;
import com.example.androidstarter.models.Ss;
import com.example.androidstarter.models.Usuario;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Test helpers for the SS / OS / hours / preventive tests: requests as the logged user, records, rows. */
public final class Api {
    public static Usuario usuario() {
        Context c = RuntimeEnvironment.getApplication();
        String json = PreferenceManager.getDefaultSharedPreferences(c).getString(c.getString(R.string.usuario_key), "");
        return new Gson().fromJson(json, Usuario.class);
    }

    /** Request to the server with the logged user's token. */
    public static JSONObject call(String method, String path, String body) throws Exception {
        return Sessao.servidor(path, method, body);
    }

    /** POST that must succeed; answers the new id. */
    public static int post(String path, String body) throws Exception {
        JSONObject o = call("POST", path, body);
        assertEquals(o.toString(), 1, o.getInt("status"));
        return o.optInt("id");
    }

    public static int novaOs(String desc, String extra) throws Exception {
        return post("/oss/cadastrar_os", "id_ativo=1&id_tipo_os=1&os_descricao=" + desc + extra);
    }

    public static int novaMaodeobra() throws Exception {
        String c = Sessao.unico("MO");
        return post("/maodeobras/cadastrar_maodeobra", "codigo=" + c + "&nome=Nome " + c + "&funcao=Tec&area_executante=Man&ativo=S");
    }

    /** As admin, creates a user with these perms linked to the labour id (0 = none) and logs in as him. */
    public static void entrarComo(String perms, int idFuncionario) throws Exception {
        Sessao.admin();
        String email = Sessao.unico("u") + "@teste.com";
        post("/usuarios/cadastrar_usuario", "email=" + email + "&nome=Teste&telefone=1&senha=senha123&ativo=S&perms=" + perms
                + (idFuncionario != 0 ? "&id_funcionario=" + idFuncionario : ""));
        Sessao.entrar(email, "senha123");
    }

    /** First row of get_oss / get_sss for the search text in that situation, or null. */
    public static Os os(String condicao, String situacao) throws Exception {
        JSONArray a = call("GET", "/oss/get_oss?page=0&situacao=" + situacao + "&condicao=" + condicao, "").optJSONArray("data");
        return a == null || a.length() == 0 ? null : new Gson().fromJson(a.get(0).toString(), Os.class);
    }

    public static Ss ss(String condicao, String situacao) throws Exception {
        JSONArray a = call("GET", "/sss/get_sss?page=0&situacao=" + situacao + "&condicao=" + condicao, "").optJSONArray("data");
        return a == null || a.length() == 0 ? null : new Gson().fromJson(a.get(0).toString(), Ss.class);
    }

    /** Lays the list out and answers each row's code + name text. */
    public static List<String> rows(RecyclerView rv) {
        Sessao.idle();
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 20000);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = rv.findViewHolderForAdapterPosition(i).itemView;
            l.add(((TextView) v.findViewById(R.id.item_codTextView)).getText() + " | " + ((TextView) v.findViewById(R.id.item_nomeTextView)).getText());
        }
        return l;
    }

    /** The user flings the laid-out list at its end: scrolling stops at the bottom (next page). */
    public static void fimDaLista(RecyclerView rv) {
        rv.smoothScrollBy(0, 500);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    /** Picks the date in the date dialog just opened and taps OK (month 0-based). */
    public static void escolherData(int ano, int mes, int dia) {
        android.app.DatePickerDialog d = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.updateDate(ano, mes, dia);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Sessao.idle();
    }

    /** Picks the time in the time dialog just opened and taps OK. */
    public static void escolherHora(int h, int m) {
        android.app.TimePickerDialog d = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.updateTime(h, m);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Sessao.idle();
    }

    /** Taps the field, checks the picker it opens and answers as that picker would. */
    public static void escolher(Activity a, int campo, Class<?> picker, String tipo, int id, String dsc, Integer periodicidade) {
        a.findViewById(campo).performClick();
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(picker.getName(), req.getComponent().getClassName());
        Intent r = new Intent().putExtra(a.getString(R.string.type_query), tipo)
                .putExtra(a.getString(R.string.id_query), id).putExtra(a.getString(R.string.dsc_query), dsc);
        if (periodicidade != null) r.putExtra(a.getString(R.string.periodicidade_query), (int) periodicidade);
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, r);
    }

    /** Taps "sim" on the latest dialog. */
    public static void sim() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Sessao.idle();
    }

    public static String dialogo() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Key/value rows of a details wrapper, "Key: value" each. */
    public static List<String> resumo(LinearLayout wrapper) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < wrapper.getChildCount(); i++) {
            View v = wrapper.getChildAt(i);
            l.add(((TextView) v.findViewById(R.id.key)).getText() + " " + ((TextView) v.findViewById(R.id.value)).getText());
        }
        return l;
    }
}
