package com.example.androidstarter.checklist;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;
import com.example.androidstarter.models.Checklist;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Helpers for the checklist and report tests: direct calls to the server as the logged user, rows of a list. */
public final class Checks {
    public static String agora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Creates a pending checklist of the given assets, items "Item A CODE" and "Item B CODE", and returns it as the list reads it. */
    public static Checklist criar(String codigo, int periodicidade, int... ativos) throws Exception {
        StringBuilder b = new StringBuilder("id_cliente=1&codigo=" + codigo + "&descricao=Teste " + codigo
                + "&periodicidade=" + periodicidade + "&id_funcionario=1&dt_abertura=" + agora() + "&dt_programada=" + agora());
        for (int i = 0; i < ativos.length; i++) b.append("&ativos[").append(i).append("][id_ativo]=").append(ativos[i]);
        b.append("&itens[0][descricao]=Item A " + codigo + "&itens[1][descricao]=Item B " + codigo);
        assertEquals(1, Sessao.servidor("/cadastrar_checklist", "POST", b.toString()).getInt("status"));
        return busca(codigo, "P");
    }

    /** The checklist of that code and status, as get_checklists answers it (null when none). */
    public static Checklist busca(String codigo, String status) throws Exception {
        JSONObject o = Sessao.servidor("/get_checklists?page=0&id_cliente=1&status=" + status + "&condicao=" + codigo, "GET", "");
        JSONArray a = o.getJSONArray("data");
        return a.length() == 0 ? null : new Gson().fromJson(a.getJSONObject(0).toString(), Checklist.class);
    }

    /** The activity's RecyclerView, laid out so its rows exist. */
    public static RecyclerView rv(Activity a) {
        Sessao.idle();
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        return rv;
    }

    public static android.view.View row(Activity a, int pos) {
        return rv(a).findViewHolderForAdapterPosition(pos).itemView;
    }
}
