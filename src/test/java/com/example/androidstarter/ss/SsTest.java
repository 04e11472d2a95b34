/*
 * Drives the SS screens under Robolectric against the backend that post, ss and os reach:
 * ListaSssActivity lists, searches and pages, SsActivity creates and edits, and SsDetailsActivity
 * shows, approves and rejects. Every test first logs in through Sessao, and most seed their own
 * records with post under a tag from Sessao.unico, then read them back with ss or os to check what
 * the server stored. Screens are chained by taking the Intent one activity starts and building the
 * next activity from it, or by building SsDetailsActivity straight from comModelo. Dialogs are
 * answered with sim and read with dialogo, and Sessao.idle lets a save's work finish before its
 * outcome is checked.
 */
package com.example.androidstarter.ss;

import static com.example.androidstarter.os.Api.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;
import com.example.androidstarter.models.Ss;
import com.example.androidstarter.os.ListaOssActivity;
import com.example.androidstarter.querys.QueryAtivoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SsTest {

    /**
     * Builds an Intent to the given screen carrying the Ss as an extra under the key read from
     * R.string.model, so a test can open SsDetailsActivity on a chosen record without going
     * through the list.
     */
    static Intent comModelo(Activity from, Class<?> to, Ss ss) {
        return new Intent(from, to).putExtra(from.getString(R.string.model), ss);
    }

    @Test
    public void listaPorSituacaoComBuscaEPaginas() throws Exception {
        Sessao.admin();
        String t = Sessao.unico("lss");
        // Eleven records on asset 1, tagged t-0 to t-10, so one search fills a first page of ten
        // and leaves one row for the next page, as the asserts below show.
        for (int i = 0; i < 11; i++) post("/sss/cadastrar_ss", "id_ativo=1&ss_descricao=" + t + "-" + i);
        // The twelfth is on asset 2 and is approved at once, so the default situation filter
        // leaves it out and it is the only row under spinner position 1.
        int ap = post("/sss/cadastrar_ss", "id_ativo=2&ss_descricao=" + t + "-ap");
        post("/sss/aprova_reprova_ss", "id=" + ap + "&situacao=A&os_descricao=" + t + "-ap");

        // The list orders newest first, so t-10 opens it and t-0 ends it; each prefix ends in " |"
        // so that code 1 cannot also match the row for code 10.
        String ultima = "SS: " + ss(t + "-10", "X").getCodigo() + " |", primeira = "SS: " + ss(t + "-0", "X").getCodigo() + " |";

        ListaSssActivity a = Robolectric.buildActivity(ListaSssActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        assertEquals(View.VISIBLE, a.findViewById(R.id.fb_add).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.spinner_situacao).getVisibility());
        // Before any search the newest record heads the list.
        assertTrue(rows(rv).get(0).startsWith(ultima));

        ((EditText) a.findViewById(R.id.filtro)).setText(t);
        a.findViewById(R.id.btn_buscar).performClick();
        List<String> l = rows(rv);
        // t-ap also contains the tag, but being approved it stays outside the default filter, so
        // the total is eleven and the first page shows ten.
        assertEquals(10, l.size());
        assertTrue(l.get(0), l.get(0).startsWith(ultima) && l.get(0).contains("CORRETIVA - ativo A001 - COMPRESSOR DE AR"));
        // Scrolling to the end loads the next page, which appends the eleventh row, t-0.
        fimDaLista(rv);
        l = rows(rv);
        assertEquals(11, l.size());
        assertTrue(l.get(10).startsWith(primeira));

        ((Spinner) a.findViewById(R.id.spinner_situacao)).setSelection(1);
        // Position 1 shows only the approved t-ap, with asset A002 and its approval date; the
        // filter text t is still applied.
        l = rows(rv);
        assertEquals(1, l.size());
        assertTrue(l.get(0), l.get(0).contains("A002") && l.get(0).contains("Aprovada em "));
        ((Spinner) a.findViewById(R.id.spinner_situacao)).setSelection(2);
        // Position 2 matches none of this test's records.
        assertEquals(0, rows(rv).size());

        // The plus is encoded for the form body, where a raw + would arrive as a space; the
        // literal search for t-a+b must then find exactly that record.
        post("/sss/cadastrar_ss", "id_ativo=1&ss_descricao=" + Uri.encode(t + "-a+b"));
        ((Spinner) a.findViewById(R.id.spinner_situacao)).setSelection(0);
        ((EditText) a.findViewById(R.id.filtro)).setText(t + "-a+b");
        a.findViewById(R.id.btn_buscar).performClick();
        assertEquals(1, rows(rv).size());
    }

    @Test
    public void abrirSsComAtivoDescricaoEData() throws Exception {
        Sessao.admin();
        ListaSssActivity lista = Robolectric.buildActivity(ListaSssActivity.class).setup().get();
        lista.findViewById(R.id.fb_add).performClick();
        // The add button starts SsActivity; the shadow hands back that Intent so the form is built
        // as the app would open it.
        Intent it = shadowOf(lista).getNextStartedActivity();
        assertEquals(SsActivity.class.getName(), it.getComponent().getClassName());

        ActivityController<SsActivity> sc = Robolectric.buildActivity(SsActivity.class, it).setup();
        SsActivity a = sc.get();
        // The employee block is hidden on a new SS.
        assertEquals(View.GONE, a.findViewById(R.id.ll_funcionario).getVisibility());
        // Picks asset id 2, shown as "A002 - Bomba hidráulica", through the QueryAtivoActivity
        // result.
        escolher(a, R.id.et_ativo, QueryAtivoActivity.class, "ativo", 2, "A002 - Bomba hidráulica", null);
        // The & and the accented letter check that the description survives the request encoding
        // unchanged.
        String d = Sessao.unico("nova ss ") + " & óleo";
        ((EditText) a.findViewById(R.id.et_ssdescricao)).setText(d);
        a.findViewById(R.id.et_data_execucao).performClick();
        // The month argument is zero-based, so 4 gives May: 20/05/2030 in the field and 2030-05-20
        // on the server.
        escolherData(2030, 4, 20);
        assertEquals("20/05/2030", ((EditText) a.findViewById(R.id.et_data_execucao)).getText().toString());
        // deitar recreates the activity as on turning the device; the returned instance is the
        // live one, and the asset, text and date must survive for the stored values below to
        // match.
        a = Sessao.deitar(sc);
        a.findViewById(R.id.btn_salvar).performClick();
        Sessao.idle();

        assertEquals("Cadastro de SS salvo com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // The description holds & and spaces, so it is encoded before being used as the lookup
        // text.
        Ss ss = ss(Uri.encode(d), "X");
        assertEquals(d, ss.getSs_descricao());
        assertEquals(2, ss.getId_ativo());
        assertTrue(ss.getDt_programada(), ss.getDt_programada().startsWith("2030-05-20"));
        // The requester is the logged-in administrator, not a form field.
        assertEquals("Administrador", ss.getSoli_nome());
    }

    @Test
    public void ssSemCamposOuAcimaDoLimiteNaoSalvaNemAprova() throws Exception {
        Sessao.admin();
        SsActivity a = Robolectric.buildActivity(SsActivity.class).setup().get();
        // Saving with nothing filled sets both required-field errors and keeps the form open.
        a.findViewById(R.id.btn_salvar).performClick();
        assertEquals("O campo Ativo é obrigatório", ((EditText) a.findViewById(R.id.et_ativo)).getError().toString());
        assertEquals("O campo Descrição é obrigatório", ((EditText) a.findViewById(R.id.et_ssdescricao)).getError().toString());
        assertFalse(a.isFinishing());

        // This account is at its plan limit, so the save reaches the server and comes back with
        // the limit message in a dialog.
        Sessao.entrar("limite@exemplo.com", "limite123");
        a = Robolectric.buildActivity(SsActivity.class).setup().get();
        escolher(a, R.id.et_ativo, QueryAtivoActivity.class, "ativo", 5, "L001 - Máquina", null);
        ((EditText) a.findViewById(R.id.et_ssdescricao)).setText("além do limite");
        a.findViewById(R.id.btn_salvar).performClick();
        Sessao.idle();
        assertEquals("SS: limite de uso do plano atingido", dialogo());
        assertFalse(a.isFinishing());
        // Any existing SS, found with an empty lookup text, lets the same account try an approval,
        // which hits the OS limit instead.
        SsDetailsActivity det = Robolectric.buildActivity(SsDetailsActivity.class, comModelo(a, SsDetailsActivity.class, ss("", "X"))).setup().get();
        det.findViewById(R.id.btn_aprovar).performClick();
        sim();
        assertEquals("OS: limite de uso do plano atingido", dialogo());
    }

    @Test
    public void detalhesMostramCamposEEdicaoVoltaComMudancas() throws Exception {
        Sessao.admin();
        String d = Sessao.unico("det");
        // Seeded with employee 1 and a programmed date so the details screen has every field to
        // show.
        post("/sss/cadastrar_ss", "id_ativo=1&ss_descricao=" + d + "&id_funcionario=1&dt_programada=2030-01-02 08:00:00");
        ListaSssActivity lista = Robolectric.buildActivity(ListaSssActivity.class).setup().get();
        ((EditText) lista.findViewById(R.id.filtro)).setText(d);
        lista.findViewById(R.id.btn_buscar).performClick();
        RecyclerView rv = lista.findViewById(R.id.recyclerView);
        // The returned rows are not used; the call is made so the first row has a view holder to
        // click.
        rows(rv);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent it = shadowOf(lista).getNextStartedActivity();

        SsDetailsActivity det = Robolectric.buildActivity(SsDetailsActivity.class, it).setup().get();
        Ss ss = ss(d, "X");
        // The first summary line is the code; the rest are checked as a set, so their order does
        // not matter.
        List<String> r = resumo(det.findViewById(R.id.resumess_wrapper));
        assertEquals("SS: " + ss.getCodigo(), r.get(0));
        assertTrue(r.toString(), r.contains("Descrição: " + d) && r.contains("Solicitante: Administrador")
                && r.contains("Funcionário: M001 - João Silva") && r.contains("Ativo: A001 - Compressor de ar")
                && r.contains("Departamento: MAN - Manutenção") && r.contains("Tipo de OS: Corretiva")
                && r.contains("Data programada: 02/01/2030"));

        det.findViewById(R.id.btn_editar).performClick();
        // The edit form is started for a result, so its Intent comes from
        // getNextStartedActivityForResult.
        Intent ed = shadowOf(det).getNextStartedActivityForResult().intent;
        SsActivity a = Robolectric.buildActivity(SsActivity.class, ed).setup().get();
        assertEquals(d, ((EditText) a.findViewById(R.id.et_ssdescricao)).getText().toString());
        ((EditText) a.findViewById(R.id.et_ssdescricao)).setText(d + "-ed & B");
        a.findViewById(R.id.btn_salvar).performClick();
        Sessao.idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Passing SsActivity's result back to the details screen makes it show the new description
        // and finish.
        shadowOf(det).receiveResult(ed, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        assertTrue(resumo(det.findViewById(R.id.resumess_wrapper)).contains("Descrição: " + d + "-ed & B"));
        assertTrue(det.isFinishing());
        // Looked up by the text before " & B", the record keeps its id, employee and date, so the
        // edit changed it rather than adding another.
        Ss depois = ss(d + "-ed", "X");
        assertEquals(ss.getId(), depois.getId());
        assertEquals(d + "-ed & B", depois.getSs_descricao());
        assertEquals(1, depois.getId_funcionario());
        assertTrue(depois.getDt_programada().startsWith("2030-01-02"));
    }

    @Test
    public void aprovarGeraOsEReprovar() throws Exception {
        Sessao.admin();
        String d = Sessao.unico("apr");
        // Encoded because a raw & would split the form body; the -R record has nothing to encode.
        post("/sss/cadastrar_ss", "id_ativo=3&ss_descricao=" + Uri.encode(d + "-A & B"));
        post("/sss/cadastrar_ss", "id_ativo=3&ss_descricao=" + d + "-R");
        Activity base = Robolectric.buildActivity(ListaSssActivity.class).setup().get();

        Ss ss = ss(d + "-A", "X");
        SsDetailsActivity det = Robolectric.buildActivity(SsDetailsActivity.class, comModelo(base, SsDetailsActivity.class, ss)).setup().get();
        det.findViewById(R.id.btn_aprovar).performClick();
        // The first sim confirms the approval; the second closes the success dialog, which
        // finishes the details screen.
        sim();
        assertEquals("SS " + ss.getCodigo() + " aprovada com sucesso", dialogo());
        sim();
        assertTrue(det.isFinishing());
        // The SS has moved to situation A.
        assertNotNull(ss(d + "-A", "A"));
        ListaOssActivity oss = Robolectric.buildActivity(ListaOssActivity.class).setup().get();
        ((EditText) oss.findViewById(R.id.filtro)).setText(d + "-A");
        // Approval created exactly one OS, on the same asset A003, carrying the SS description
        // with its & intact, in situation P.
        oss.findViewById(R.id.btn_buscar).performClick();
        List<String> l = rows(oss.findViewById(R.id.recyclerView));
        assertEquals(1, l.size());
        assertTrue(l.get(0), l.get(0).contains("A003"));
        assertEquals(d + "-A & B", os(d + "-A", "P").getOs_descricao());

        ss = ss(d + "-R", "X");
        det = Robolectric.buildActivity(SsDetailsActivity.class, comModelo(base, SsDetailsActivity.class, ss)).setup().get();
        // Rejection needs one confirmation; the SS moves to R and no OS is created for it.
        det.findViewById(R.id.btn_reprovar).performClick();
        sim();
        assertEquals("SS " + ss.getCodigo() + " reprovada com sucesso", dialogo());
        assertNotNull(ss(d + "-R", "R"));
        assertNull(os(d + "-R", "P"));
    }

    @Test
    public void botoesConformePermissaoESituacao() throws Exception {
        Sessao.admin();
        String d = Sessao.unico("perm");
        post("/sss/cadastrar_ss", "id_ativo=1&ss_descricao=" + d);
        // One approved and one rejected record, found with an empty lookup text.
        Ss aprovada = ss("", "A"), reprovada = ss("", "R");
        Activity base = Robolectric.buildActivity(ListaSssActivity.class).setup().get();
        // Even for the administrator, edit, approve and reject are hidden once an SS is approved
        // or rejected.
        for (Ss s : new Ss[]{aprovada, reprovada}) {
            SsDetailsActivity det = Robolectric.buildActivity(SsDetailsActivity.class, comModelo(base, SsDetailsActivity.class, s)).setup().get();
            for (int id : new int[]{R.id.btn_editar, R.id.btn_aprovar, R.id.btn_reprovar})
                assertEquals(View.GONE, det.findViewById(id).getVisibility());
        }

        // A user with neither gerenciar_ss nor aprova_reprova_ss gets no add button and none of
        // the three actions on this test's record.
        entrarComo("gerenciar_os;rel_horas;", 0);
        ListaSssActivity lista = Robolectric.buildActivity(ListaSssActivity.class).setup().get();
        assertEquals(View.GONE, lista.findViewById(R.id.fb_add).getVisibility());
        SsDetailsActivity det = Robolectric.buildActivity(SsDetailsActivity.class, comModelo(lista, SsDetailsActivity.class, ss(d, "X"))).setup().get();
        for (int id : new int[]{R.id.btn_editar, R.id.btn_aprovar, R.id.btn_reprovar})
            assertEquals(View.GONE, det.findViewById(id).getVisibility());

        // aprova_reprova_ss alone shows all three actions, edit included.
        entrarComo("aprova_reprova_ss;", 0);
        det = Robolectric.buildActivity(SsDetailsActivity.class, comModelo(lista, SsDetailsActivity.class, ss(d, "X"))).setup().get();
        for (int id : new int[]{R.id.btn_editar, R.id.btn_aprovar, R.id.btn_reprovar})
            assertEquals(View.VISIBLE, det.findViewById(id).getVisibility());
    }
}
