/*
 * Tests the checklist form and its two child lists, assets and items, under Robolectric. Each
 * child screen is built from the intent the parent actually sent, and its result is handed back by
 * hand as the system would after the child finishes. The saved checklist is then read from the
 * server through busca, ativos and itens and compared field by field. The tests cover three cases.
 * One creates a checklist with a picked employee, date, assets and items and a rotation before
 * saving. Another refuses saves with missing fields, an out-of-range period or empty lists. The
 * last edits a pending checklist whose lists reload from the server.
 */
package com.example.androidstarter.checklist;

import static com.example.androidstarter.checklist.Checks.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;
import com.example.androidstarter.Telas;
import com.example.androidstarter.models.Checklist;
import com.example.androidstarter.querys.QueryAtivoActivity;
import com.example.androidstarter.querys.QueryFuncionarioActivity;
import com.example.androidstarter.utils.Utils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ChecklistActivityTest {

    /**
     * Sets the text directly, with no key events.
     */
    static void digita(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    /**
     * Works for any TextView, including fields filled by pickers.
     */
    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Presses OK on the newest alert dialog, then calls Sessao.idle before any check reads what
     * the click caused.
     */
    static void confirma() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sessao.idle();
    }

    /** Types into the dialog ListaItensCheckActivity opens for a new or edited item and confirms it. */
    static void item(String descricao) {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(descricao);
        confirma();
    }

    /** Starts the child screen the button opens and returns it built from that very intent. */
    static <T extends Activity> T abreFilha(Activity a, int botao, Class<T> tela) {
        a.findViewById(botao).performClick();
        // peek leaves the intent queued, so devolve can later take it with getNextStartedActivity
        // and pass it to receiveResult.
        Intent i = shadowOf(a).peekNextStartedActivity();
        // Fails early if the button opened a different screen.
        assertEquals(tela.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(tela, i).setup().get();
    }

    /** Hands the child's result to the parent as the system does after the child finishes. */
    static void devolve(Activity pai, Activity filha) {
        // The child must have finished itself, through fb_done or a pick, before its result is
        // handed over.
        assertTrue(filha.isFinishing());
        // Takes the intent abreFilha peeked and delivers the child's result code and data to the
        // parent.
        shadowOf(pai).receiveResult(shadowOf(pai).getNextStartedActivity(), shadowOf(filha).getResultCode(), shadowOf(filha).getResultIntent());
        Sessao.idle();
    }

    /**
     * Joins the checklist's asset codes with single spaces; for example, A002 and A003 give "A002
     * A003".
     */
    static String ativos(int id) throws Exception {
        JSONArray a = Sessao.servidor("/get_ativoscheck?id_checklist=" + id, "GET", "").getJSONArray("data");
        StringBuilder s = new StringBuilder();
        // The trim drops the trailing space, and no assets give an empty string.
        for (int i = 0; i < a.length(); i++) s.append(a.getJSONObject(i).getString("codigo")).append(' ');
        return s.toString().trim();
    }

    /**
     * Each item description is followed by |, so items X and Y give "X|Y|" and no items give an
     * empty string.
     */
    static String itens(int id) throws Exception {
        JSONArray a = Sessao.servidor("/get_itenscheck?id_checklist=" + id, "GET", "").getJSONArray("data");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.length(); i++) s.append(a.getJSONObject(i).getString("descricao")).append('|');
        return s.toString();
    }

    /**
     * Formats a day as the form shows it; for example, 15 January 2027 becomes 15/01/2027.
     */
    static String dia(Calendar c) {
        return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
    }

    @Test
    public void criaChecklistComAtivosEItens() throws Exception {
        Sessao.admin();
        String codigo = Sessao.unico("NEW");
        ActivityController<ChecklistActivity> cc = Robolectric.buildActivity(ChecklistActivity.class).setup();
        ChecklistActivity a = cc.get();
        digita(a, R.id.et_codigo, codigo);
        digita(a, R.id.et_descricao, "Inspeção de bomba & filtro");
        // A period of 7 sets the programmed date to today plus 7 days, which the next assertion
        // computes.
        digita(a, R.id.et_periodicidade, "7");
        Calendar prog = Calendar.getInstance();
        prog.add(Calendar.DATE, 7);
        assertEquals(dia(prog), texto(a, R.id.et_data_execucao));
        a.findViewById(R.id.et_data_execucao).performClick(); // or the date picked
        DatePickerDialog dp = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // updateDate takes a zero-based month, so 0 is January and the field shows 15/01/2027.
        dp.updateDate(2027, 0, 15);
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sessao.idle();
        assertEquals("15/01/2027", texto(a, R.id.et_data_execucao));
        a.findViewById(R.id.et_funcionario).performClick();
        // The employee picker is not run; its result comes straight back with the extras the form
        // reads: type, id and display text.
        Intent q = shadowOf(a).getNextStartedActivity();
        assertEquals(QueryFuncionarioActivity.class.getName(), q.getComponent().getClassName());
        shadowOf(a).receiveResult(q, Activity.RESULT_OK, new Intent().putExtra("type_query", "funcionario")
                .putExtra("id_query", 2).putExtra("dsc_query", "M002 - Maria Souza"));
        assertEquals("M002 - Maria Souza", texto(a, R.id.et_funcionario));

        // assets: A001 tapped in the picker, A003 scanned, A001 removed again by a long press
        ListaAtivoCheckActivity la = abreFilha(a, R.id.btn_ativos, ListaAtivoCheckActivity.class);
        // The asset picker opens from the child list, not from the form.
        QueryAtivoActivity qa = abreFilha(la, R.id.fb_add, QueryAtivoActivity.class);
        row(qa, 0).performClick();
        devolve(la, qa);
        qa = abreFilha(la, R.id.fb_add, QueryAtivoActivity.class);
        // what the picker does with a scanned code (zxing's IntentIntegrator can't load in this build)
        qa.carregaAtivo("A003");
        devolve(la, qa);
        // Both picks are in the list, with the scanned one second.
        assertEquals(2, rv(la).getAdapter().getItemCount());
        assertEquals("Código: A003", ((TextView) row(la, 1).findViewById(R.id.item_codTextView)).getText().toString());
        // A long press asks for confirmation before it removes the first asset.
        row(la, 0).performLongClick();
        confirma();
        assertEquals(1, rv(la).getAdapter().getItemCount());
        // fb_done finishes the list and returns its contents to the form.
        la.findViewById(R.id.fb_done).performClick();
        devolve(a, la);

        // items: three added, the second edited, the third removed
        ListaItensCheckActivity li = abreFilha(a, R.id.btn_itens, ListaItensCheckActivity.class);
        // Each add opens a text dialog that item fills and confirms.
        for (String d : new String[]{"Óleo 50% + graxa", "Pressão", "Ruído"}) {
            li.findViewById(R.id.fb_add).performClick();
            item(d);
        }
        // Tapping a row opens the edit dialog, whose text item replaces.
        row(li, 1).performClick();
        item("Pressão ok");
        Telas.pressionar(row(li, 2)); // its release must not also open the edit dialog
        assertEquals("Deseja excluir este registro de Item do checklist?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirma();
        li.findViewById(R.id.fb_done).performClick();
        devolve(a, li);

        a = Sessao.deitar(cc); // turning the device keeps what was picked
        a.findViewById(R.id.btn_salvar).performClick();
        assertEquals("Cadastro de Checklist salvo com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // The saved checklist is looked up by its code with status P.
        Checklist c = busca(codigo, "P");
        assertEquals("Inspeção de bomba & filtro", c.getDescricao());
        assertEquals(7, c.getPeriodicidade());
        assertEquals(2, c.getId_funcionario());
        // The date comes back in database form and is converted to dd/MM/yyyy for the comparison.
        assertEquals("15/01/2027", Utils.dataBD_PTBR(c.getDt_programada(), true));
        // Only A003 is left after the long press, and the edited second item stands in its place
        // while the third is gone.
        assertEquals("A003", ativos(c.getId()));
        assertEquals("Óleo 50% + graxa|Pressão ok|", itens(c.getId()));
    }

    @Test
    public void semAtivosOuItensNaoSalva() throws Exception {
        Sessao.admin();
        String codigo = Sessao.unico("VAZ");
        ChecklistActivity a = Robolectric.buildActivity(ChecklistActivity.class).setup().get();
        // An empty save flags code, description and period at once.
        a.findViewById(R.id.btn_salvar).performClick();
        assertNotNull(((EditText) a.findViewById(R.id.et_codigo)).getError());
        assertNotNull(((EditText) a.findViewById(R.id.et_descricao)).getError());
        assertNotNull(((EditText) a.findViewById(R.id.et_periodicidade)).getError());
        digita(a, R.id.et_codigo, codigo);
        digita(a, R.id.et_descricao, "Sem listas");
        digita(a, R.id.et_periodicidade, "12345678901"); // more than an int holds
        a.findViewById(R.id.btn_salvar).performClick();
        assertEquals("Número inválido", ((EditText) a.findViewById(R.id.et_periodicidade)).getError().toString());
        digita(a, R.id.et_periodicidade, "1");
        a.findViewById(R.id.btn_salvar).performClick();
        // Both list checks run on the same save, so both toasts appear.
        assertTrue(ShadowToast.showedToast("Adicione ao menos um ativo"));
        assertTrue(ShadowToast.showedToast("Adicione ao menos um item"));
        assertFalse(a.isFinishing());
        // Nothing reached the server.
        assertNull(busca(codigo, "P"));
    }

    @Test
    public void editaChecklistPendente() throws Exception {
        Sessao.admin();
        String codigo = Sessao.unico("EDT");
        // Created on the server with asset ids 1 and 2, a period of 5 and two items.
        Checklist c = criar(codigo, 5, 1, 2);
        // Passing the model opens the form in edit mode.
        ChecklistActivity a = Robolectric.buildActivity(ChecklistActivity.class, new Intent().putExtra("model", c)).setup().get();
        assertEquals("5", texto(a, R.id.et_periodicidade));
        assertEquals("João Silva", texto(a, R.id.et_funcionario));
        digita(a, R.id.et_descricao, "Inspeção revista & ampliada");
        digita(a, R.id.et_periodicidade, "10");
        Calendar prog = Calendar.getInstance();
        // The expected date is the opening date plus the new period of 10 days, not today plus 10.
        prog.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(c.getDt_abertura()));
        prog.add(Calendar.DATE, 10);
        assertEquals(dia(prog), texto(a, R.id.et_data_execucao));

        // every asset and item removed, then the lists opened again: they come back from the server
        ListaAtivoCheckActivity la = abreFilha(a, R.id.btn_ativos, ListaAtivoCheckActivity.class);
        for (int k = 0; k < 2; k++) {
            row(la, 0).performLongClick();
            confirma();
        }
        la.findViewById(R.id.fb_done).performClick();
        devolve(a, la);
        a.onBackPressed(); // changed lists: leaving is blocked
        assertFalse(a.isFinishing());
        la = abreFilha(a, R.id.btn_ativos, ListaAtivoCheckActivity.class);
        assertEquals(2, rv(la).getAdapter().getItemCount());
        // This time only the first asset is removed, so A002 is saved.
        row(la, 0).performLongClick();
        confirma();
        la.findViewById(R.id.fb_done).performClick();
        devolve(a, la);
        ListaItensCheckActivity li = abreFilha(a, R.id.btn_itens, ListaItensCheckActivity.class);
        for (int k = 0; k < 2; k++) {
            row(li, 0).performLongClick();
            confirma();
        }
        li.findViewById(R.id.fb_done).performClick();
        devolve(a, li);
        li = abreFilha(a, R.id.btn_itens, ListaItensCheckActivity.class);
        // Both server items are back, and a third one is added after them.
        assertEquals(2, rv(li).getAdapter().getItemCount());
        li.findViewById(R.id.fb_add).performClick();
        item("Item C: óleo + filtro");
        li.findViewById(R.id.fb_done).performClick();
        devolve(a, li);

        a.findViewById(R.id.btn_salvar).performClick();
        // An update shows a different message from a create.
        assertEquals("Dados atualizados com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        c = busca(codigo, "P");
        assertEquals("Inspeção revista & ampliada", c.getDescricao());
        assertEquals(10, c.getPeriodicidade());
        assertEquals(dia(prog), Utils.dataBD_PTBR(c.getDt_programada(), true));
        assertEquals("A002", ativos(c.getId()));
        // The two server-created items keep their order ahead of the new one.
        assertEquals("Item A " + codigo + "|Item B " + codigo + "|Item C: óleo + filtro|", itens(c.getId()));
    }
}
