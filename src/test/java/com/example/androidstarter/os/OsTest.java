/*
 * Robolectric tests of work orders (OS): the list filtered by situation with search and paging,
 * creating a preventive OS from a plan, required-field and plan-limit refusals, the details screen
 * with share and edit, concluding and cancelling, buttons by permission, and checklist steps.
 * Tests seed data over the server API under a unique text, open activities with intents the way
 * the app would, and compare screens with server reads through Api.os. detalhes builds the details
 * screen straight from an OS model and is also used by HorasTest; plano creates a preventive plan
 * with its steps.
 */
package com.example.androidstarter.os;

import static com.example.androidstarter.os.Api.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;
import com.example.androidstarter.models.Os;
import com.example.androidstarter.querys.QueryAtivoActivity;
import com.example.androidstarter.querys.QueryFuncionarioActivity;
import com.example.androidstarter.querys.QueryPreventivaActivity;
import com.example.androidstarter.querys.QueryTipoOsActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OsTest {

    /**
     * Builds the details screen as the list would, with the OS in the model extra; each call gives
     * a new, fully set-up activity, so state after a change is read through a new call.
     */
    static OsDetailsActivity detalhes(Activity from, Os os) {
        Intent it = new Intent(from, OsDetailsActivity.class).putExtra(from.getString(R.string.model), os);
        return Robolectric.buildActivity(OsDetailsActivity.class, it).setup().get();
    }

    static int visivel(Activity a, int id) { return a.findViewById(id).getVisibility(); }

    /**
     * Steps become indexed form fields: plano("X", 15, "A", "B") posts codigo=X&descricao=Plano
     * X&periodicidade=15&etapas[0][descricao]=A&etapas[1][descricao]=B and answers the new plan
     * id.
     */
    static int plano(String codigo, int periodicidade, String... etapas) throws Exception {
        StringBuilder b = new StringBuilder("codigo=" + codigo + "&descricao=Plano " + codigo + "&periodicidade=" + periodicidade);
        for (int i = 0; i < etapas.length; i++) b.append("&etapas[" + i + "][descricao]=" + etapas[i]);
        return post("/preventivas/cadastrar_preventiva", b.toString());
    }

    @Test
    public void listaPorSituacaoComBuscaEPaginas() throws Exception {
        Sessao.admin();
        String t = Sessao.unico("los");
        // Eleven pending OS fill more than one page of 10; one concluded and one cancelled give
        // each other situation exactly one match for this text.
        for (int i = 0; i < 11; i++) novaOs(t + "-" + i, "");
        post("/oss/concluir_os", "id=" + novaOs(t + "-c", "") + "&dt_conclusao=2026-12-01 10:00:00");
        call("GET", "/cancelar_os?id=" + novaOs(t + "-x", "&id_funcionario=2"), "");
        // The list shows the newest first, so the -10 OS leads page one and the -0 OS ends page
        // two.
        String ultima = "OS: " + os(t + "-10", "P").getCodigo() + " |", primeira = "OS: " + os(t + "-0", "P").getCodigo() + " |";

        ListaOssActivity a = Robolectric.buildActivity(ListaOssActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        assertEquals(View.VISIBLE, visivel(a, R.id.fb_add));
        ((EditText) a.findViewById(R.id.filtro)).setText(t);
        a.findViewById(R.id.btn_buscar).performClick();
        List<String> l = rows(rv);
        // The first page holds 10 rows; flinging to the end loads the next page and adds the 11th.
        assertEquals(10, l.size());
        // Rows also name type and asset, from the id_tipo_os=1 and id_ativo=1 that novaOs sends.
        assertTrue(l.get(0), l.get(0).startsWith(ultima) && l.get(0).contains("CORRETIVA - ativo A001 - COMPRESSOR DE AR"));
        fimDaLista(rv);
        l = rows(rv);
        assertEquals(11, l.size());
        assertTrue(l.get(10).startsWith(primeira));

        ((Spinner) a.findViewById(R.id.spinner_situacao)).setSelection(1);
        // Spinner position 1 lists concluded OS and position 2 cancelled ones; the search text
        // still applies, so each shows one row.
        l = rows(rv);
        assertEquals(1, l.size());
        assertTrue(l.get(0), l.get(0).contains("Concluída em 01/12/2026"));
        ((Spinner) a.findViewById(R.id.spinner_situacao)).setSelection(2);
        l = rows(rv);
        assertEquals(1, l.size());
        assertTrue(l.get(0), l.get(0).contains("responsável: MARIA SOUZA"));
    }

    @Test
    public void criarOsPreventivaComPlanoEData() throws Exception {
        Sessao.admin();
        String cod = Sessao.unico("PC");
        // A plan with periodicity 15 and two steps.
        int prv = plano(cod, 15, "Passo um", "Passo dois");
        ListaOssActivity lista = Robolectric.buildActivity(ListaOssActivity.class).setup().get();
        lista.findViewById(R.id.fb_add).performClick();
        Intent it = shadowOf(lista).getNextStartedActivity();
        assertEquals(OsActivity.class.getName(), it.getComponent().getClassName());

        ActivityController<OsActivity> oc = Robolectric.buildActivity(OsActivity.class, it).setup();
        OsActivity a = oc.get();
        escolher(a, R.id.et_ativo, QueryAtivoActivity.class, "ativo", 1, "A001 - Compressor de ar", null);
        escolher(a, R.id.et_funcionario, QueryFuncionarioActivity.class, "funcionario", 1, "M001 - João Silva", null);
        // The plan section appears only once the type is set to Preventiva (id 2).
        assertEquals(View.GONE, visivel(a, R.id.ll_preventiva));
        escolher(a, R.id.et_tipoos, QueryTipoOsActivity.class, "tipo_os", 2, "Preventiva", null);
        assertEquals(View.VISIBLE, visivel(a, R.id.ll_preventiva));
        String d = Sessao.unico("nova os ");
        ((EditText) a.findViewById(R.id.et_osdescricao)).setText(d);
        a.findViewById(R.id.btn_salvar).performClick();
        // With type Preventiva the plan becomes required, and the save leaves the form open.
        assertEquals("O campo Preventiva é obrigatório", ((EditText) a.findViewById(R.id.et_preventiva)).getError().toString());
        assertFalse(a.isFinishing());

        // Choosing a plan with periodicidade 15 fills the execution date with today plus 15 days;
        // picked on the 10th of a 31-day month it shows the 25th.
        escolher(a, R.id.et_preventiva, QueryPreventivaActivity.class, "preventiva", prv, cod + " - Plano", 15);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 15);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(c.getTime()), ((EditText) a.findViewById(R.id.et_data_execucao)).getText().toString());
        a = Sessao.deitar(oc);
        a.findViewById(R.id.btn_salvar).performClick();
        Sessao.idle();
        assertEquals("Cadastro de OS salvo com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        // Spaces are sent as %20 because os() puts the text straight into the query string.
        Os os = os(d.replace(" ", "%20"), "P");
        assertEquals(d, os.getOs_descricao());
        assertEquals(2, os.getId_tipo_os());
        assertEquals(prv, os.getId_preventiva());
        assertEquals("M001", os.getFunc_codigo());
        // The scheduled date keeps the computed day, and the OS gets one step per plan step, 2
        // here.
        assertTrue(os.getDt_programada().startsWith(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime())));
        assertEquals(2, call("GET", "/etapas/get_etapas_os?id_os=" + os.getId(), "").getJSONArray("data").length());
    }

    @Test
    public void osSemCamposOuAcimaDoLimiteNaoSalva() throws Exception {
        Sessao.admin();
        OsActivity a = Robolectric.buildActivity(OsActivity.class).setup().get();
        a.findViewById(R.id.btn_salvar).performClick();
        // All three required fields are flagged in one save.
        assertEquals("O campo Ativo é obrigatório", ((EditText) a.findViewById(R.id.et_ativo)).getError().toString());
        assertEquals("O campo Tipo de OS é obrigatório", ((EditText) a.findViewById(R.id.et_tipoos)).getError().toString());
        assertEquals("O campo Descrição é obrigatório", ((EditText) a.findViewById(R.id.et_osdescricao)).getError().toString());
        assertFalse(a.isFinishing());

        // An account already at its plan's usage limit gets the server's refusal in a dialog, and
        // the form stays open.
        Sessao.entrar("limite@exemplo.com", "limite123");
        a = Robolectric.buildActivity(OsActivity.class).setup().get();
        escolher(a, R.id.et_ativo, QueryAtivoActivity.class, "ativo", 5, "L001 - Máquina", null);
        escolher(a, R.id.et_tipoos, QueryTipoOsActivity.class, "tipo_os", 1, "Corretiva", null);
        ((EditText) a.findViewById(R.id.et_osdescricao)).setText("além do limite");
        a.findViewById(R.id.btn_salvar).performClick();
        Sessao.idle();
        assertEquals("OS: limite de uso do plano atingido", dialogo());
        assertFalse(a.isFinishing());
    }

    @Test
    public void detalhesCompartilharEEditar() throws Exception {
        Sessao.admin();
        String d = Sessao.unico("det");
        // The OS gets a labour and a scheduled time so the details show both.
        novaOs(d, "&id_funcionario=1&dt_programada=2030-03-04 08:00:00");
        ListaOssActivity lista = Robolectric.buildActivity(ListaOssActivity.class).setup().get();
        ((EditText) lista.findViewById(R.id.filtro)).setText(d);
        lista.findViewById(R.id.btn_buscar).performClick();
        RecyclerView rv = lista.findViewById(R.id.recyclerView);
        // rows() lays the list out so the first view holder exists before it is clicked.
        rows(rv);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        OsDetailsActivity det = Robolectric.buildActivity(OsDetailsActivity.class, shadowOf(lista).getNextStartedActivity()).setup().get();
        Os os = os(d, "P");
        List<String> r = resumo(det.findViewById(R.id.resumeos_wrapper));
        // The first summary row is the OS code; the others are label: value rows for requester,
        // labour, asset, sector, type and scheduled date.
        assertEquals("OS: " + os.getCodigo(), r.get(0));
        assertTrue(r.toString(), r.contains("Descrição: " + d) && r.contains("Solicitante: Administrador")
                && r.contains("Funcionário: M001 - João Silva") && r.contains("Ativo: A001 - Compressor de ar")
                && r.contains("Setor: MEC - Mecânica") && r.contains("Tipo de OS: Corretiva")
                && r.contains("Data programada: 04/03/2030"));

        // The share button starts a chooser wrapping a send intent with the code as subject and
        // the summary lines as text.
        det.findViewById(R.id.button).performClick();
        Intent ch = shadowOf(det).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, ch.getAction());
        Intent send = ch.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("OS: " + os.getCodigo(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Descrição: " + d + "\nSolicitante: Administrador\n"));

        det.findViewById(R.id.btn_editar).performClick();
        // One edit intent builds two separate forms: a is saved later, while semPlano checks that
        // switching a plan-less OS to Preventiva requires a plan.
        Intent ed = shadowOf(det).getNextStartedActivityForResult().intent;
        OsActivity a = Robolectric.buildActivity(OsActivity.class, ed).setup().get();
        assertEquals(d, ((EditText) a.findViewById(R.id.et_osdescricao)).getText().toString());
        OsActivity semPlano = Robolectric.buildActivity(OsActivity.class, ed).setup().get();
        assertEquals("", ((EditText) semPlano.findViewById(R.id.et_preventiva)).getText().toString());
        escolher(semPlano, R.id.et_tipoos, QueryTipoOsActivity.class, "tipo_os", 2, "Preventiva", null);
        semPlano.findViewById(R.id.btn_salvar).performClick();
        assertEquals("O campo Preventiva é obrigatório", ((EditText) semPlano.findViewById(R.id.et_preventiva)).getError().toString());
        assertFalse(semPlano.isFinishing());
        ((EditText) a.findViewById(R.id.et_osdescricao)).setText(d + " editada");
        a.findViewById(R.id.btn_salvar).performClick();
        Sessao.idle();
        // The form's result is handed back to the details screen, which shows the new description
        // and then finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        shadowOf(det).receiveResult(ed, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        assertTrue(resumo(det.findViewById(R.id.resumeos_wrapper)).contains("Descrição: " + d + " editada"));
        assertTrue(det.isFinishing());
        // Editing the description keeps the id, labour and scheduled date.
        Os depois = os(d + "%20editada", "P");
        assertEquals(os.getId(), depois.getId());
        assertEquals("M001", depois.getFunc_codigo());
        assertTrue(depois.getDt_programada().startsWith("2030-03-04"));
    }

    @Test
    public void concluirECancelarTiramOsBotoes() throws Exception {
        Sessao.admin();
        String d = Sessao.unico("fim");
        novaOs(d + "-c", "");
        novaOs(d + "-x", "");
        Activity base = Robolectric.buildActivity(ListaOssActivity.class).setup().get();
        int[] botoes = {R.id.btn_editar, R.id.btn_concluir, R.id.btn_servico, R.id.btn_cancelar};

        Os os = os(d + "-c", "P");
        OsDetailsActivity det = detalhes(base, os);
        // Concluding asks for confirmation, then reports success in a second dialog; confirming
        // that closes the details.
        det.findViewById(R.id.btn_concluir).performClick();
        assertEquals("Deseja concluir a OS " + os.getCodigo() + "?", dialogo());
        sim();
        assertEquals("OS " + os.getCodigo() + " concluída com sucesso", dialogo());
        sim();
        assertTrue(det.isFinishing());
        // Reopened with the concluded (C) row, none of the four action buttons shows, and a
        // conclusion date is listed.
        det = detalhes(base, os(d + "-c", "C"));
        for (int id : botoes) assertEquals(View.GONE, visivel(det, id));
        assertTrue(resumo(det.findViewById(R.id.resumeos_wrapper)).toString().contains("Data de conclusão: "));

        os = os(d + "-x", "P");
        det = detalhes(base, os);
        // Cancelling follows the same two-dialog flow, and the cancelled (X) row shows no action
        // buttons either.
        det.findViewById(R.id.btn_cancelar).performClick();
        sim();
        assertEquals("OS " + os.getCodigo() + " cancelada", dialogo());
        sim();
        assertTrue(det.isFinishing());
        det = detalhes(base, os(d + "-x", "X"));
        for (int id : botoes) assertEquals(View.GONE, visivel(det, id));
    }

    @Test
    public void botoesConformePermissao() throws Exception {
        Sessao.admin();
        String d = Sessao.unico("perm");
        novaOs(d, "");
        // With gerenciar_ss and rel_horas only, add and every OS action are hidden but the hours
        // button is visible.
        entrarComo("gerenciar_ss;rel_horas;", 0);
        ListaOssActivity lista = Robolectric.buildActivity(ListaOssActivity.class).setup().get();
        assertEquals(View.GONE, visivel(lista, R.id.fb_add));
        OsDetailsActivity det = detalhes(lista, os(d, "P"));
        for (int id : new int[]{R.id.btn_editar, R.id.btn_concluir, R.id.btn_servico, R.id.btn_cancelar})
            assertEquals(View.GONE, visivel(det, id));
        assertEquals(View.VISIBLE, visivel(det, R.id.btn_horas));

        // Each entrarComo logs in as a new user: concluir_os alone shows conclude, gerenciar_os
        // shows edit and cancel but not conclude.
        entrarComo("concluir_os;", 0);
        det = detalhes(lista, os(d, "P"));
        assertEquals(View.VISIBLE, visivel(det, R.id.btn_concluir));
        assertEquals(View.GONE, visivel(det, R.id.btn_editar));
        assertEquals(View.GONE, visivel(det, R.id.btn_cancelar));

        entrarComo("gerenciar_os;", 0);
        det = detalhes(lista, os(d, "P"));
        assertEquals(View.GONE, visivel(det, R.id.btn_concluir));
        assertEquals(View.VISIBLE, visivel(det, R.id.btn_editar));
        assertEquals(View.VISIBLE, visivel(det, R.id.btn_cancelar));
    }

    @Test
    public void etapasMarcadasSaoEnviadasEVoltamTravadas() throws Exception {
        Sessao.admin();
        String cod = Sessao.unico("ET");
        int prv = plano(cod, 30, "Etapa A", "Etapa B", "Etapa C");
        String d = Sessao.unico("etapas");
        // novaOs appends these fields after its own, making the OS preventive and linked to the
        // plan.
        novaOs(d, "&id_tipo_os=2&id_preventiva=" + prv);
        Activity base = Robolectric.buildActivity(ListaOssActivity.class).setup().get();
        Os os = os(d, "P");
        OsDetailsActivity det = detalhes(base, os);
        // The details list one unchecked box per plan step, in plan order.
        assertEquals("Etapas", ((TextView) det.findViewById(R.id.EtapaTitle)).getText().toString());
        LinearLayout w = det.findViewById(R.id.etapas_wrapper);
        assertEquals(3, w.getChildCount());
        CheckBox[] cb = new CheckBox[3];
        for (int i = 0; i < 3; i++) {
            cb[i] = w.getChildAt(i).findViewById(R.id.checkBox);
            assertEquals("Etapa " + (char) ('A' + i), cb[i].getText().toString());
            assertFalse(cb[i].isChecked());
        }
        // After ticking steps the send button is visible; confirming sends them and a snackbar
        // reports success.
        cb[0].performClick();
        cb[2].performClick();
        assertEquals(View.VISIBLE, visivel(det, R.id.btn_envio));
        det.findViewById(R.id.btn_envio).performClick();
        sim();
        assertEquals("Etapas enviadas com sucesso",
                ((TextView) det.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());

        // Ticked steps are stored with situacao S; the unticked one stays null.
        JSONArray e = call("GET", "/etapas/get_etapas_os?id_os=" + os.getId(), "").getJSONArray("data");
        assertEquals("S", e.getJSONObject(0).optString("situacao"));
        assertTrue(e.getJSONObject(1).isNull("situacao"));
        assertEquals("S", e.getJSONObject(2).optString("situacao"));
        // A fresh details screen shows stored steps ticked and no longer clickable, while the open
        // step can still be toggled.
        det = detalhes(base, os);
        w = det.findViewById(R.id.etapas_wrapper);
        for (int i = 0; i < 3; i++) {
            CheckBox c = w.getChildAt(i).findViewById(R.id.checkBox);
            assertEquals(i != 1, c.isChecked());
            assertEquals(i == 1, c.isClickable());
        }

        // Once concluded, the steps are still listed but the send button is gone.
        post("/oss/concluir_os", "id=" + os.getId() + "&dt_conclusao=2026-12-01 10:00:00");
        det = detalhes(base, os(d, "C"));
        assertEquals(3, ((LinearLayout) det.findViewById(R.id.etapas_wrapper)).getChildCount());
        assertEquals(View.GONE, visivel(det, R.id.btn_envio));
    }
}
