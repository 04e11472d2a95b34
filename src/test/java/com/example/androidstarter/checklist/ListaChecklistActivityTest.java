/*
 * Robolectric tests for the checklist list screen. pesquisa types a filter and taps search, and
 * fimDaLista scrolls to the bottom to load the next page. Together they check pages of ten, the
 * situation spinner, which buttons a row shows to an administrator and to an ordinary user, and
 * deletion behind a confirmation dialog.
 */
package com.example.androidstarter.checklist;

import static com.example.androidstarter.checklist.Checks.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;
import com.example.androidstarter.models.Checklist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListaChecklistActivityTest {

    static ListaChecklistActivity abre() {
        return Robolectric.buildActivity(ListaChecklistActivity.class).setup().get();
    }

    /**
     * Sessao.idle() runs after the search tap so that the list is read after the reply has been
     * applied.
     */
    static void pesquisa(ListaChecklistActivity a, String texto) {
        ((EditText) a.findViewById(R.id.filtro)).setText(texto);
        a.findViewById(R.id.btn_buscar).performClick();
        Sessao.idle();
    }

    /** Stops a scroll at the bottom of the list, as the user does to get the next page. */
    static void fimDaLista(ListaChecklistActivity a) {
        RecyclerView rv = rv(a);
        // A one-pixel smooth scroll, stopped at once, leaves the list at rest. That is the point
        // where the screen is expected to fetch its next page.
        rv.smoothScrollBy(0, 1);
        rv.stopScroll();
        Sessao.idle();
    }

    static String codigo(ListaChecklistActivity a, int pos) {
        // The returned text includes the "Código: " prefix, as the assertions show.
        return ((TextView) row(a, pos).findViewById(R.id.item_codTextView)).getText().toString();
    }

    @Test
    public void listaPorSituacaoComBuscaEPaginas() throws Exception {
        Sessao.admin();
        String p = Sessao.unico("LST");
        // Eleven checklists are created, each concluded with a set next date. The pending search
        // then has 11 results, which is one page more than the 10 shown at first.
        for (int i = 0; i < 11; i++) {
            Checklist c = criar(p + "-" + i, 7, 1);
            // concluding keeps the row as concluded and reprograms a pending copy of it
            assertEquals(1, Sessao.servidor("/concluir_checklist", "POST", "id=" + c.getId() + "&dt_conclusao=" + agora()
                    + "&dt_programada=2027-01-10 08:00:00").getInt("status"));
        }
        ListaChecklistActivity a = abre();
        pesquisa(a, p);
        assertEquals(10, rv(a).getAdapter().getItemCount());
        // The newest code is listed first: "-10" at index 0 and "-0" at index 10.
        assertEquals("Código: " + p + "-10", codigo(a, 0));
        View r = row(a, 0);
        // The row shows the programmed date 2027-01-10 08:00:00 as 10/01/2027.
        assertTrue(((TextView) r.findViewById(R.id.item_nomeTextView)).getText().toString().contains("programado para 10/01/2027"));
        assertEquals(View.VISIBLE, r.findViewById(R.id.editarbtn).getVisibility());
        assertEquals(View.VISIBLE, r.findViewById(R.id.excluirbtn).getVisibility());
        fimDaLista(a);
        assertEquals(11, rv(a).getAdapter().getItemCount());
        assertEquals("Código: " + p + "-0", codigo(a, 10));
        // The third page is empty, so the count stays at 11 and no further page is appended.
        fimDaLista(a); // past the last page: paging ends
        assertEquals(11, rv(a).getAdapter().getItemCount());

        ((Spinner) a.findViewById(R.id.spinner_situacao)).setSelection(1);
        Sessao.idle();
        assertEquals(10, rv(a).getAdapter().getItemCount());
        fimDaLista(a);
        assertEquals(11, rv(a).getAdapter().getItemCount());
        r = row(a, 0);
        assertEquals(View.GONE, r.findViewById(R.id.editarbtn).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.excluirbtn).getVisibility());
        assertEquals(View.VISIBLE, r.findViewById(R.id.exebtn).getVisibility());
    }

    @Test
    public void soQuemGerenciaChecklistsCriaEditaEExclui() throws Exception {
        Sessao.admin();
        String codigo = Sessao.unico("PRM");
        Checklist c = criar(codigo, 3, 1);
        String descricao = "Óleo + graxa " + codigo;
        assertEquals(1, Sessao.servidor("/editar_checklist", "POST", "id=" + c.getId() + "&codigo=" + codigo + "&descricao="
                + Uri.encode(descricao) + "&periodicidade=3&ativos[0][id_ativo]=1&itens[0][descricao]=Item").getInt("status"));
        ListaChecklistActivity a = abre();
        assertEquals(View.VISIBLE, a.findViewById(R.id.fb_add).getVisibility());
        a.findViewById(R.id.fb_add).performClick();
        assertEquals(ChecklistActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The search uses the description exactly as typed, accents and "+" included, and must
        // match only this checklist.
        pesquisa(a, descricao); // searched as typed
        assertEquals(1, rv(a).getAdapter().getItemCount());
        row(a, 0).findViewById(R.id.editarbtn).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(ChecklistActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries the checklist itself as the "model" extra, and its id must
        // match.
        assertEquals(c.getId(), ((Checklist) edit.getParcelableExtra("model")).getId());

        // After signing in as a non-administrator account, the add, edit and delete controls are
        // hidden. The execute button still opens ExeCheckAtivoActivity with the checklist.
        Sessao.entrar("user@exemplo.com", "user123");
        a = abre();
        assertEquals(View.GONE, a.findViewById(R.id.fb_add).getVisibility());
        pesquisa(a, codigo);
        View r = row(a, 0);
        assertEquals(View.GONE, r.findViewById(R.id.editarbtn).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.excluirbtn).getVisibility());
        r.findViewById(R.id.exebtn).performClick();
        Intent exe = shadowOf(a).getNextStartedActivity();
        assertEquals(ExeCheckAtivoActivity.class.getName(), exe.getComponent().getClassName());
        assertEquals(c.getId(), ((Checklist) exe.getParcelableExtra("model")).getId());
    }

    @Test
    public void excluiDepoisDeConfirmar() throws Exception {
        Sessao.admin();
        String codigo = Sessao.unico("DEL");
        criar(codigo, 1, 2);
        ListaChecklistActivity a = abre();
        pesquisa(a, codigo);
        row(a, 0).findViewById(R.id.excluirbtn).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja excluir este registro de Checklist?", shadowOf(d).getMessage().toString());
        // NEGATIVE only closes the dialog, and the checklist is still found afterwards.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(busca(codigo, "P"));

        row(a, 0).findViewById(R.id.excluirbtn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmed delete the server record is gone and the row is removed from the
        // list.
        Sessao.idle();
        assertEquals("Registro de Checklist excluído", ShadowToast.getTextOfLatestToast());
        assertNull(busca(codigo, "P"));
        assertEquals(0, rv(a).getAdapter().getItemCount());
    }
}
