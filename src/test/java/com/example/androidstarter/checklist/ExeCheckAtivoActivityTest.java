/*
 * Robolectric tests for the two checklist execution screens: the asset list and the per-asset
 * items screen. Setup and checks go through Sessao.servidor requests. criarComItens posts a
 * form-encoded checklist and abre opens the asset screen with it as the "model" extra. executa
 * taps an asset row and builds the items screen from the intent that tap started, and responde
 * answers one item's conformity dialog. The tests cover answering items and raising a work order
 * for a non-conforming one, recycled rows not showing another row's tint, and concluding and
 * reprogramming a checklist once its assets are checked.
 */
package com.example.androidstarter.checklist;

import static com.example.androidstarter.checklist.Checks.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;
import com.example.androidstarter.models.Checklist;
import com.example.androidstarter.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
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
public class ExeCheckAtivoActivityTest {

    /**
     * setup() takes the activity through create, start and resume. The controller is returned
     * rather than the activity so that a test can later pause and resume it to simulate coming
     * back from the items screen.
     */
    static ActivityController<ExeCheckAtivoActivity> abre(Checklist c) {
        return Robolectric.buildActivity(ExeCheckAtivoActivity.class, new Intent().putExtra("model", c)).setup();
    }

    /**
     * Reads the message view that the Material library puts into a shown snackbar. Sessao.idle()
     * is called first so that the read follows whatever the preceding tap queued.
     */
    static String snackbar(Activity a) {
        Sessao.idle();
        return ((TextView) a.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /**
     * botao picks the answer. In the first test, POSITIVE on row 0 and NEGATIVE on row 1 end up
     * stored as statuses "C" and "N". The message check makes sure the dialog being answered is
     * the conformity question and not some other dialog left over from earlier.
     */
    static void responde(ExeCheckItemActivity e, int pos, int botao) {
        row(e, pos).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("O item está conforme?", shadowOf(d).getMessage().toString());
        d.getButton(botao).performClick();
        Sessao.idle();
    }

    /** A pending checklist of A001 and A003 with these items, sent encoded as the checklist form sends them. */
    static Checklist criarComItens(String codigo, String... itens) throws Exception {
        // The checklist gets assets with ids 1 and 3 and a period of 7. Item texts are passed
        // through Uri.encode because the body is form-encoded. Unencoded, the "&" in "Óleo 50% +
        // graxa & filtro" would start a new parameter, and the "+" would be read as a space.
        StringBuilder b = new StringBuilder("codigo=" + codigo + "&descricao=Teste&periodicidade=7&ativos[0][id_ativo]=1&ativos[1][id_ativo]=3");
        for (int i = 0; i < itens.length; i++) b.append("&itens[").append(i).append("][descricao]=").append(Uri.encode(itens[i]));
        // Status 1 is the success answer that every server call in these tests asserts. The
        // returned checklist is the pending ("P") one found by its unique code.
        assertEquals(1, Sessao.servidor("/cadastrar_checklist", "POST", b.toString()).getInt("status"));
        return busca(codigo, "P");
    }

    /** Opens the asset at pos as its row tap does. */
    static ExeCheckItemActivity executa(ExeCheckAtivoActivity a, int pos) {
        // The started intent is only captured here, not run. The items screen is then built from
        // that same intent, so it gets whatever extras the row tap put in it.
        row(a, pos).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ExeCheckItemActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(ExeCheckItemActivity.class, i).setup().get();
    }

    @Test
    public void executaAtivoMarcandoItensEGerandoOs() throws Exception {
        Sessao.admin();
        String codigo = Sessao.unico("EXE");
        String itemB = "Óleo 50% + graxa & filtro " + codigo;
        Checklist c = criarComItens(codigo, "Item A", itemB);
        ActivityController<ExeCheckAtivoActivity> ctl = abre(c);
        ExeCheckAtivoActivity a = ctl.get();
        // The save button stays hidden while an asset is still unchecked. The third test shows it
        // visible once the answers are in place.
        assertEquals(View.GONE, a.findViewById(R.id.btn_salvar).getVisibility());
        // Two rows, one for each asset posted in criarComItens: ids 1 and 3.
        assertEquals(2, rv(a).getAdapter().getItemCount());

        ExeCheckItemActivity e = executa(a, 0);
        // Row 0 is asset id 1, and its items screen title is the asset code and description joined
        // by " - ".
        assertEquals("A001 - COMPRESSOR DE AR", ((TextView) e.findViewById(R.id.tv_title)).getText().toString());
        // Saving with unanswered items is refused with a snackbar, and the screen stays open.
        e.findViewById(R.id.btn_salvar).performClick();
        assertEquals("Ainda há itens não verificados", snackbar(e));
        assertFalse(e.isFinishing());
        responde(e, 0, DialogInterface.BUTTON_POSITIVE);
        responde(e, 1, DialogInterface.BUTTON_NEGATIVE);
        // A NEGATIVE answer is followed by a second dialog that offers to raise a work order for
        // that item.
        AlertDialog os = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja gerar uma OS para este item?", shadowOf(os).getMessage().toString());
        os.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sessao.idle();
        assertEquals("Cadastro de OS salvo com sucesso", ShadowToast.getTextOfLatestToast());
        // The work-order search is filtered by the unique code, which is part of item B's text, so
        // index 0 is the order just raised.
        JSONObject o = Sessao.servidor("/oss/get_oss?page=0&id_cliente=1&condicao=" + codigo, "GET", "").getJSONArray("data").getJSONObject(0);
        // The order carries the item text unchanged, including "%", "+" and "&", with type 3,
        // asset A001 and situation "P".
        assertEquals(itemB, o.getString("os_descricao"));
        assertEquals(3, o.getInt("id_tipo_os"));
        assertEquals("A001", o.getString("ativ_codi"));
        assertEquals("P", o.getString("situacao"));
        e.findViewById(R.id.btn_salvar).performClick();
        assertEquals("Itens concluídos com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(e.isFinishing());
        // Answers are stored per checklist and per asset, in item order. Index 1 keeps the encoded
        // item text intact.
        JSONArray r = Sessao.servidor("/get_itenscheckativo?id_checklist=" + c.getId() + "&id_ativo=1", "GET", "").getJSONArray("data");
        assertEquals("C", r.getJSONObject(0).getString("status"));
        assertEquals("N", r.getJSONObject(1).getString("status"));
        assertEquals(itemB, r.getJSONObject(1).getString("descricao"));

        // Pausing and resuming lets the asset list reload, so that A001 now shows as checked.
        ctl.pause().resume(); // back from the items screen
        row(a, 0).performClick();
        // A checked row must not start the items screen. The assertion accepts either no started
        // intent or an intent for some other screen.
        Intent i = shadowOf(a).getNextStartedActivity(); // the latest start, if any, is not the items screen
        assertFalse(i != null && i.getComponent().getClassName().equals(ExeCheckItemActivity.class.getName()));
        assertEquals("Este ativo já foi checado", snackbar(a));
        assertEquals(View.GONE, a.findViewById(R.id.btn_salvar).getVisibility()); // A003 still to do
    }

    @Test
    public void linhaReaproveitadaNaoMostraRespostaDeOutroItem() throws Exception {
        Sessao.admin();
        // Thirty items are more than the screen lays out at once, so scrolling has to reuse row
        // views.
        String[] itens = new String[30];
        for (int i = 0; i < itens.length; i++) itens[i] = "Item " + i;
        ExeCheckItemActivity e = executa(abre(criarComItens(Sessao.unico("ROL"), itens)).get(), 0);
        RecyclerView rv = e.findViewById(R.id.recyclerView); // as the screen lays it out: a few rows at a time
        for (int i = 0; i < 2; i++) {
            // Only rows 0 and 1 are answered (conforming). Every row from 2 on must still show no
            // tint after its view has been reused.
            rv.findViewHolderForAdapterPosition(i).itemView.performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Sessao.idle();
        }
        semCorDepoisDe(rv, 2);

        // the checklist's assets reuse their rows the same way: two checked, then the list scrolled
        String cod = Sessao.unico("ROA");
        // A checklist with one item and 30 new assets, each created through cadastrar_ativo and
        // added by the "id" it returns. This gives the asset list the same need to reuse rows.
        StringBuilder b = new StringBuilder("codigo=" + cod + "&descricao=Teste&periodicidade=7&itens[0][descricao]=Item");
        for (int i = 0; i < 30; i++)
            b.append("&ativos[").append(i).append("][id_ativo]=").append(Sessao.servidor("/ativos/cadastrar_ativo", "POST",
                    "codigo=" + Sessao.unico("R") + "&descricao=Rolo&ativo=S").getInt("id"));
        assertEquals(1, Sessao.servidor("/cadastrar_checklist", "POST", b.toString()).getInt("status"));
        ActivityController<ExeCheckAtivoActivity> ctl = abre(busca(cod, "P"));
        // The first two assets are each opened, their single item is marked conforming, and the
        // answers are saved.
        for (int i = 0; i < 2; i++) {
            e = executa(ctl.get(), i);
            responde(e, 0, DialogInterface.BUTTON_POSITIVE);
            e.findViewById(R.id.btn_salvar).performClick();
        }
        // Resume reloads the asset list. idle then lets its new layout settle before the scroll
        // check.
        ctl.pause().resume();
        Sessao.idle(); // laid out again as the screen does
        semCorDepoisDe(ctl.get().findViewById(R.id.recyclerView), 2);
    }

    /** Scrolls as a finger does (rows leaving at the top are reused below); rows from n on show no tint. */
    static void semCorDepoisDe(RecyclerView rv, int n) {
        // Twenty steps of 100 px cover 2000 px of scrolling. After each step every attached row is
        // checked, so each reused view is seen at its new position. Rows below n are skipped
        // because they are the answered rows, which may legitimately be tinted.
        for (int k = 0; k < 20; k++) {
            rv.scrollBy(0, 100);
            for (int q = 0; q < rv.getChildCount(); q++) {
                RecyclerView.ViewHolder h = rv.getChildViewHolder(rv.getChildAt(q));
                if (h.getAdapterPosition() >= n)
                    assertNull("row " + h.getAdapterPosition(), ((ImageView) h.itemView.findViewById(R.id.item_imageView)).getColorFilter());
            }
        }
    }

    @Test
    public void concluiEReprogramaQuandoTodosOsAtivosForamChecados() throws Exception {
        Sessao.admin();
        String codigo = Sessao.unico("CON");
        // Period 3 is asserted on the reprogrammed copy below.
        Checklist c = criar(codigo, 3, 2);
        // Answers for asset id 2 are posted directly, item A as "C" and item B as "N", so the
        // screen opens with nothing left to check.
        assertEquals(1, Sessao.servidor("/send_itenscheck", "POST", "id_checklist=" + c.getId() + "&id_ativo=2&itens[0][descricao]=Item A "
                + codigo + "&itens[0][status]=C&itens[1][descricao]=Item B " + codigo + "&itens[1][status]=N").getInt("status"));
        ExeCheckAtivoActivity a = abre(c).get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_salvar).getVisibility());
        // Concluding shows a toast and closes the screen.
        a.findViewById(R.id.btn_salvar).performClick();
        assertEquals("Checklist concluído e reprogramado", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // The expected next date is today plus the period. For example, concluding on 10/03 with a
        // period of 3 gives 13/03, compared in dd/MM/yyyy form.
        Calendar prox = Calendar.getInstance();
        prox.add(Calendar.DATE, 3);
        SimpleDateFormat dia = new SimpleDateFormat("dd/MM/yyyy");
        // The concluded checklist keeps the original id, while the new pending copy gets a
        // different id.
        Checklist feito = busca(codigo, "C"), novo = busca(codigo, "P");
        assertEquals(c.getId(), feito.getId());
        assertNotEquals(c.getId(), novo.getId());
        assertEquals(dia.format(prox.getTime()), Utils.dataBD_PTBR(novo.getDt_programada(), true));
        assertEquals(3, novo.getPeriodicidade());

        // the concluded checklist only shows its answers
        a = abre(feito).get();
        // A concluded checklist is read-only: no save on the asset list, and no save on the items
        // screen.
        assertEquals(View.GONE, a.findViewById(R.id.btn_salvar).getVisibility());
        ExeCheckItemActivity e = executa(a, 0);
        assertEquals(View.GONE, e.findViewById(R.id.btn_salvar).getVisibility());
        assertEquals(2, rv(e).getAdapter().getItemCount());
        // The tap must open no dialog. This is checked by the latest dialog still being the same
        // object as before the tap.
        Object antes = ShadowAlertDialog.getLatestAlertDialog();
        row(e, 1).performClick();
        assertSame(antes, ShadowAlertDialog.getLatestAlertDialog()); // no question asked
    }
}
