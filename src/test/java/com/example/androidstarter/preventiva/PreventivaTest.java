/*
 * Robolectric tests for the preventive-plan screens. They cover the list's search and paging, the
 * form's required-field checks, adding, editing and removing steps before a save, and editing and
 * then deleting an existing plan. The helpers at the top drive the last dialog shown and the step
 * RecyclerView. After each save the tests read the plan and its steps back from the server through
 * call, so they check what was stored and not only what the screen shows. Every test that needs a
 * user calls Sessao.admin() first. Plan codes come from Sessao.unico, so each search matches only
 * the records that test created.
 */
package com.example.androidstarter.preventiva;

import static com.example.androidstarter.os.Api.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;
import com.example.androidstarter.Telas;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreventivaTest {

    /** Types the text into the open dialog (if it has a field) and taps "sim". */
    static void sim(String texto) {
        // Acts on whichever AlertDialog was shown last, so call it right after the tap that opens
        // the dialog. A null text skips the EditText cast and is used for confirmation dialogs
        // that have no input field.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (texto != null) ((EditText) shadowOf(d).getView()).setText(texto);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Sessao.idle();
    }

    /**
     * Lays the list out by hand at 1000 by 5000 pixels before asking for a holder, because
     * findViewHolderForAdapterPosition returns null for positions that have not been laid out. The
     * tall height leaves room for the short step lists used here.
     */
    static RecyclerView.ViewHolder etapa(PreventivaActivity a, int i) {
        RecyclerView rv = a.findViewById(R.id.etapa_recyclerView);
        Sessao.idle();
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        return rv.findViewHolderForAdapterPosition(i);
    }

    static List<String> etapas(PreventivaActivity a) {
        List<String> l = new ArrayList<>();
        // Takes the count from the adapter and then reads each row's name through etapa, which
        // lays the list out again for every position. The names come back in adapter order.
        int n = ((RecyclerView) a.findViewById(R.id.etapa_recyclerView)).getAdapter().getItemCount();
        for (int i = 0; i < n; i++) l.add(((TextView) etapa(a, i).itemView.findViewById(R.id.item_nomeTextView)).getText().toString());
        return l;
    }

    static void texto(PreventivaActivity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

    static JSONObject plano(String codigo) throws Exception {
        // Returns the first plan on page 0 whose filter matches the code. If nothing matches,
        // getJSONObject(0) throws a JSONException, which fails the test.
        return call("GET", "/preventivas/get_preventivas?page=0&condicao=" + codigo, "").getJSONArray("data").getJSONObject(0);
    }

    static List<String> etapasNoServidor(int id) throws Exception {
        // Collects each step's descricao in the order the server returns them.
        JSONArray a = call("GET", "/etapas/get_etapas?id_preventiva=" + id, "").optJSONArray("data");
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i).getString("descricao"));
        return l;
    }

    static ListaPreventivasActivity buscar(String t) {
        // Each call builds a new list activity, types the filter and taps search. It does not
        // wait, so callers read the rows afterwards through rows().
        ListaPreventivasActivity a = Robolectric.buildActivity(ListaPreventivasActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.filtro)).setText(t);
        a.findViewById(R.id.btn_buscar).performClick();
        return a;
    }

    @Test
    public void listaComBuscaEPaginas() throws Exception {
        // With no stored user the list stays empty, and dragging it to its end loads nothing.
        fimDaLista(Robolectric.buildActivity(ListaPreventivasActivity.class).setup().get().findViewById(R.id.recyclerView));
        Sessao.admin();
        String t = Sessao.unico("LP");
        // Eleven plans, coded t-0 to t-10, are one more than the ten rows the assertions below
        // expect on the first page.
        for (int i = 0; i < 11; i++) post("/preventivas/cadastrar_preventiva", "codigo=" + t + "-" + i + "&descricao=Plano " + i + "&periodicidade=7");
        ListaPreventivasActivity a = buscar(t);
        assertEquals(View.GONE, a.findViewById(R.id.spinner_situacao).getVisibility());
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        List<String> l = rows(rv);
        assertEquals(10, l.size());
        assertEquals(t + "-0 | Plano 0", l.get(0));
        // Dragging to the end loads the next page, which brings the eleventh plan, t-10, in as row
        // index 10.
        fimDaLista(rv);
        l = rows(rv);
        assertEquals(11, l.size());
        assertEquals(t + "-10 | Plano 10", l.get(10));
        // Uri.encode keeps the '+' literal in the form body, where a bare '+' would be read as a
        // space. Only this plan's code contains "+1", so the search below expects exactly one row.
        post("/preventivas/cadastrar_preventiva", "codigo=" + Uri.encode(t + "+1") + "&descricao=Plano&periodicidade=7");
        assertEquals(List.of(t + "+1 | Plano"), rows(buscar(t + "+1").findViewById(R.id.recyclerView)));
    }

    @Test
    public void criarComEtapasAdicionadasEditadasERemovidas() throws Exception {
        Sessao.admin();
        ListaPreventivasActivity lista = Robolectric.buildActivity(ListaPreventivasActivity.class).setup().get();
        lista.findViewById(R.id.fb_add).performClick();
        Intent it = shadowOf(lista).getNextStartedActivity();
        assertEquals(PreventivaActivity.class.getName(), it.getComponent().getClassName());
        ActivityController<PreventivaActivity> pc = Robolectric.buildActivity(PreventivaActivity.class, it).setup();
        PreventivaActivity a = pc.get();

        // Saving an empty form must set an error on all three required fields and leave the
        // activity open.
        a.findViewById(R.id.btn_salvar).performClick();
        assertEquals("O campo Código é obrigatório", ((EditText) a.findViewById(R.id.et_codigo)).getError().toString());
        assertEquals("O campo Descrição é obrigatório", ((EditText) a.findViewById(R.id.et_descricao)).getError().toString());
        assertEquals("O campo Periodicidade (dias) é obrigatório", ((EditText) a.findViewById(R.id.et_periodicidade)).getError().toString());
        assertFalse(a.isFinishing());

        String cod = Sessao.unico("NP");
        texto(a, R.id.et_codigo, cod);
        texto(a, R.id.et_periodicidade, "45");
        texto(a, R.id.et_descricao, "Revisão da prensa & guias");
        // Each tap on btn_add opens a dialog with a text field, and sim types the step name and
        // confirms. This leaves the steps Desligar, Lubrificar, Religar.
        for (String e : new String[]{"Desligar", "Lubrificar", "Religar"}) {
            a.findViewById(R.id.btn_add).performClick();
            sim(e);
        }
        // Tapping row 1 (Lubrificar) opens its edit dialog. The new text carries '=', '%' and '+'
        // to check that these characters survive form encoding on save.
        etapa(a, 1).itemView.performClick();
        sim("Lubrificar guias = 50% + graxa");
        // A long press on row 0 (Desligar) asks for confirmation, and sim(null) accepts it. That
        // leaves the two steps asserted after the turn.
        Telas.pressionar(etapa(a, 0).itemView);
        assertEquals("Deseja excluir este registro de Etapa?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        sim(null);
        // From here on the test must use the activity returned by Sessao.deitar. The step list is
        // asserted on it to show that the added, edited and removed steps outlast the turn.
        a = Sessao.deitar(pc);
        assertEquals(List.of("Lubrificar guias = 50% + graxa", "Religar"), etapas(a));
        a.findViewById(R.id.btn_salvar).performClick();
        Sessao.idle();
        assertEquals("Cadastro de Preventiva salvo com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        JSONObject p = plano(cod);
        assertEquals("Revisão da prensa & guias", p.getString("descricao"));
        assertEquals(45, p.getInt("periodicidade"));
        assertEquals(List.of("Lubrificar guias = 50% + graxa", "Religar"), etapasNoServidor(p.getInt("id")));
    }

    @Test
    public void editarComEtapasEExcluir() throws Exception {
        Sessao.admin();
        String cod = Sessao.unico("EP");
        // The plan is seeded with two steps through etapas[n][descricao] fields. The id that post
        // returns is used later to read the steps back.
        int id = post("/preventivas/cadastrar_preventiva", "codigo=" + cod + "&descricao=Plano antigo&periodicidade=10"
                + "&etapas[0][descricao]=Passo 1&etapas[1][descricao]=Passo 2");
        ListaPreventivasActivity lista = buscar(cod);
        RecyclerView rv = lista.findViewById(R.id.recyclerView);
        // rows(rv) runs before the holder lookup, and its returned list is not used.
        rows(rv);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        PreventivaActivity a = Robolectric.buildActivity(PreventivaActivity.class, shadowOf(lista).getNextStartedActivity()).setup().get();
        assertEquals(cod, ((EditText) a.findViewById(R.id.et_codigo)).getText().toString());
        assertEquals("10", ((EditText) a.findViewById(R.id.et_periodicidade)).getText().toString());
        assertEquals(List.of("Passo 1", "Passo 2"), etapas(a));

        texto(a, R.id.et_descricao, "Plano novo & revisado");
        // Passo 3 is added, then a long click on row 0 removes Passo 1, so the server should end
        // with Passo 2 and Passo 3.
        a.findViewById(R.id.btn_add).performClick();
        sim("Passo 3");
        etapa(a, 0).itemView.performLongClick();
        sim(null);
        a.findViewById(R.id.btn_salvar).performClick();
        Sessao.idle();
        assertEquals("Dados atualizados com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertEquals("Plano novo & revisado", plano(cod).getString("descricao"));
        assertEquals(List.of("Passo 2", "Passo 3"), etapasNoServidor(id));

        lista = buscar(cod);
        rv = lista.findViewById(R.id.recyclerView);
        assertEquals(cod + " | Plano novo & revisado", rows(rv).get(0));
        // The earlier row click had already started the form. Clearing the started activities lets
        // the null check show that the long press opens no screen.
        shadowOf(lista).clearNextStartedActivities();
        Telas.pressionar(rv.findViewHolderForAdapterPosition(0).itemView);
        assertNull(shadowOf(lista).getNextStartedActivity());
        sim(null);
        assertEquals("Registro de Preventiva excluído", ShadowToast.getTextOfLatestToast());
        // After the delete, the server filter returns no plans and the on-screen list is also
        // empty.
        assertEquals(0, call("GET", "/preventivas/get_preventivas?page=0&condicao=" + cod, "").getJSONArray("data").length());
        assertEquals(0, rows(rv).size());
    }
}
