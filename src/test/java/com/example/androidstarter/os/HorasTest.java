/*
 * Robolectric tests of labour hours on work orders (OS): starting and stopping the timed service
 * from the OS details screen, entering hours by hand in LancarHorasTrab, refusals of invalid or
 * overlapping entries, and the per-OS history list. Each test logs in through Sessao, seeds its
 * data over the server API with the Api helpers under a unique description so rows from other runs
 * don't match, then drives the activities and checks toasts, icons, button visibility and the
 * server's /historico_os answer. The static helpers below open the hours form the way the details
 * screen does and fill it through its pickers and dialogs.
 */
package com.example.androidstarter.os;

import static com.example.androidstarter.os.Api.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;
import com.example.androidstarter.models.Os;
import com.example.androidstarter.querys.QueryFuncionarioActivity;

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
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HorasTest {

    /**
     * Reads the service button's state from the drawable resource its image was created from: the
     * play arrow before a service starts, the stop icon while one runs.
     */
    static int icone(Activity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.btn_servico)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Current local time in the same yyyy-MM-dd HH:mm:ss layout the tests send as dt_inicio and
     * dt_fim, with a 24-hour clock.
     */
    static String agora() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    /**
     * All hour entries stored for the OS, read straight from the server, so assertions don't
     * depend on what any screen shows.
     */
    static JSONArray historico(int idOs) throws Exception {
        return call("GET", "/historico_os?id_os=" + idOs, "").getJSONArray("data");
    }

    /** Opens LancarHorasTrab from the OS details, as the hours button does. */
    static ActivityController<LancarHorasTrab> lancar(Os os) {
        // The list activity is built only as a context for OsTest.detalhes to make the details
        // intent.
        Activity base = Robolectric.buildActivity(ListaOssActivity.class).setup().get();
        OsDetailsActivity det = OsTest.detalhes(base, os);
        det.findViewById(R.id.btn_horas).performClick();
        // The intent the details screen really started is checked for its target and then used to
        // build the form, so the form gets the details screen's own extras.
        Intent it = shadowOf(det).getNextStartedActivity();
        assertEquals(LancarHorasTrab.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(LancarHorasTrab.class, it).setup();
    }

    /** Fills the form: labour through its picker, date, start and end through their dialogs. */
    static void preencher(LancarHorasTrab a, int mo, Calendar dia, int h1, int m1, int h2, int m2, String desc) {
        // The labour picker answers with the given id and a fixed label; escolher also asserts
        // that the field opened QueryFuncionarioActivity.
        escolher(a, R.id.et_funcionario, QueryFuncionarioActivity.class, "funcionario", mo, "MO - teste", null);
        a.findViewById(R.id.et_data).performClick();
        // Calendar.MONTH is already 0-based, as escolherData expects; a day in March passes 2.
        escolherData(dia.get(Calendar.YEAR), dia.get(Calendar.MONTH), dia.get(Calendar.DAY_OF_MONTH));
        // Each field click must come before its escolherHora, because that helper acts on the most
        // recently opened dialog.
        a.findViewById(R.id.et_hrInicio).performClick();
        escolherHora(h1, m1);
        a.findViewById(R.id.et_hrFim).performClick();
        escolherHora(h2, m2);
        ((EditText) a.findViewById(R.id.et_descricao)).setText(desc);
    }

    /**
     * Today shifted by n days (-1 yesterday, 1 tomorrow); the time of day stays the current one,
     * and callers use only the date fields.
     */
    static Calendar dias(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, n);
        return c;
    }

    /**
     * A running service for the logged user takes over the list screen until it is stopped.
     */
    @Test
    public void servicoEmAndamentoAbreDiretoOsDetalhes() throws Exception {
        Sessao.admin();
        int mo = novaMaodeobra();
        String d = Sessao.unico("and");
        int os = novaOs(d, "");
        // Admin creates the labour and the OS, then the test logs in as a new user linked to that
        // labour, and the open entry (tipo=I, start only) is posted with his token.
        entrarComo("gerenciar_os;concluir_os;", mo);
        post("/add_horas", "id_os=" + os + "&id_maodeobra=" + mo + "&dt_inicio=" + agora() + "&tipo=I");

        // With his service in progress, opening the list starts the details of that OS and
        // finishes the list instead of showing it.
        ListaOssActivity lista = Robolectric.buildActivity(ListaOssActivity.class).setup().get();
        Intent it = shadowOf(lista).getNextStartedActivity();
        assertEquals(OsDetailsActivity.class.getName(), it.getComponent().getClassName());
        assertTrue(lista.isFinishing());
        OsDetailsActivity det = Robolectric.buildActivity(OsDetailsActivity.class, it).setup().get();
        assertTrue(resumo(det.findViewById(R.id.resumeos_wrapper)).contains("Descrição: " + d));
        // While the service runs only the stop button remains; edit, conclude, cancel and manual
        // hours are hidden even though the user holds gerenciar_os and concluir_os.
        assertEquals(R.drawable.baseline_stop_white_48dp, icone(det));
        for (int id : new int[]{R.id.btn_editar, R.id.btn_concluir, R.id.btn_cancelar, R.id.btn_horas})
            assertEquals(View.GONE, det.findViewById(id).getVisibility());

        det.findViewById(R.id.btn_servico).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Sessao.idle();
        assertEquals(View.VISIBLE, det.findViewById(R.id.btn_horas).getVisibility());
        // Intents started so far are cleared; a fresh list must then not redirect, since the entry
        // now has an end, and it shows rows again.
        shadowOf(det).clearNextStartedActivities();
        lista = Robolectric.buildActivity(ListaOssActivity.class).setup().get();
        assertNull(shadowOf(lista).getNextStartedActivity());
        assertFalse(lista.isFinishing());
        assertTrue(rows(lista.findViewById(R.id.recyclerView)).size() > 0);
    }

    @Test
    public void iniciarEPararServicoERepeticao() throws Exception {
        Sessao.admin();
        int mo = novaMaodeobra();
        String d = Sessao.unico("srv");
        // Two OS let the second start collide with the first, which is still running for the same
        // labour.
        int id = novaOs(d + "-a", "");
        novaOs(d + "-b", "");
        entrarComo("concluir_os;", mo);
        Activity base = Robolectric.buildActivity(ListaOssActivity.class).setup().get();
        // os() searches by description and takes the first pending (P) row.
        Os os = os(d + "-a", "P");

        OsDetailsActivity a = OsTest.detalhes(base, os);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_servico).getVisibility());
        assertEquals(R.drawable.baseline_play_arrow_white_48dp, icone(a));
        a.findViewById(R.id.btn_servico).performClick();
        Sessao.idle();
        assertEquals("Serviço da OS iniciado", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.baseline_stop_white_48dp, icone(a));
        assertEquals(View.GONE, a.findViewById(R.id.btn_concluir).getVisibility());

        OsDetailsActivity b = OsTest.detalhes(base, os(d + "-b", "P"));
        b.findViewById(R.id.btn_servico).performClick();
        Sessao.idle();
        // The refusal names the running OS by its code and ends with (em andamento); the start
        // time in between comes from the clock and is not checked.
        String msg = ShadowToast.getTextOfLatestToast();
        assertTrue(msg, msg.startsWith("Lançamento de horas repetido: OS " + os.getCodigo() + ": ") && msg.endsWith("(em andamento)"));
        assertEquals(R.drawable.baseline_play_arrow_white_48dp, icone(b));

        a.findViewById(R.id.btn_servico).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // The stop dialog's view is a LinearLayout whose first child is the description field; the
        // text holds & to check it reaches the server whole rather than split as a form separator.
        EditText in = (EditText) ((LinearLayout) shadowOf(dlg).getView()).getChildAt(0);
        in.setText("troca do rolamento & graxa");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Sessao.idle();
        assertEquals("Serviço finalizado", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.baseline_play_arrow_white_48dp, icone(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_concluir).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_editar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_cancelar).getVisibility());
        // Exactly one entry is stored, now with both the typed description and an end time.
        JSONArray h = historico(id);
        assertEquals(1, h.length());
        assertEquals("troca do rolamento & graxa", h.getJSONObject(0).getString("descricao"));
        assertFalse(h.getJSONObject(0).isNull("dt_fim"));
    }

    @Test
    public void lancarHorasAMaoApareceNoHistorico() throws Exception {
        Sessao.admin();
        int mo = novaMaodeobra();
        String d = Sessao.unico("man");
        novaOs(d, "");
        Os os = os(d, "P");
        ActivityController<LancarHorasTrab> c = lancar(os);
        LancarHorasTrab a = c.get();
        // The header shows the code of the OS handed over by the details screen.
        assertEquals("OS: " + os.getCodigo(), ((TextView) a.findViewById(R.id.tv_os)).getText().toString());
        Calendar ontem = dias(-1);
        // Yesterday 08:05 to 09:30 is in the past and starts before it ends, so it passes both
        // local checks.
        preencher(a, mo, ontem, 8, 5, 9, 30, "ajuste da correia & graxa");
        a = Sessao.deitar(c); // turning the device keeps what was picked
        a.findViewById(R.id.btn_salvar).performClick();
        Sessao.idle();
        assertEquals("Horas lançadas com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        // The history is opened through the details screen's history button so its intent carries
        // the real extras.
        OsDetailsActivity det = OsTest.detalhes(Robolectric.buildActivity(ListaOssActivity.class).setup().get(), os);
        det.findViewById(R.id.btn_historico).performClick();
        Intent it = shadowOf(det).getNextStartedActivity();
        HistoricoOs hist = Robolectric.buildActivity(HistoricoOs.class, it).setup().get();
        List<String> l = rows(hist.findViewById(R.id.recyclerView));
        assertEquals(1, l.size());
        // Times come back as dd/MM/yyyy with seconds added; picking 8:05 shows 08:05:00.
        String dia = new SimpleDateFormat("dd/MM/yyyy").format(ontem.getTime());
        assertTrue(l.get(0), l.get(0).contains("Data inicial: " + dia + " 08:05:00\nData final: " + dia + " 09:30:00\nDescrição: ajuste da correia & graxa"));
    }

    @Test
    public void lancamentoRecusadoSemCamposInvertidoFuturoOuRepetido() throws Exception {
        Sessao.admin();
        int mo = novaMaodeobra();
        String d = Sessao.unico("reg");
        int id = novaOs(d, "");
        Os os = os(d, "P");
        LancarHorasTrab a = lancar(os).get();
        // Saving an empty form flags each of the four required fields with an error that starts
        // with O campo.
        a.findViewById(R.id.btn_salvar).performClick();
        for (int f : new int[]{R.id.et_funcionario, R.id.et_data, R.id.et_hrInicio, R.id.et_hrFim})
            assertTrue(((EditText) a.findViewById(f)).getError().toString().startsWith("O campo "));

        // 10:00 to 09:00 on a past day is refused locally because the start is after the end.
        preencher(a, mo, dias(-1), 10, 0, 9, 0, "invertido");
        a.findViewById(R.id.btn_salvar).performClick();
        assertEquals("A hora de início deve ser anterior à hora de fim", ShadowToast.getTextOfLatestToast());
        // A future day with valid hours is refused too; the empty history below shows neither
        // attempt was stored.
        preencher(a, mo, dias(1), 8, 0, 9, 0, "futuro");
        a.findViewById(R.id.btn_salvar).performClick();
        assertEquals("Não é possível lançar horas no futuro", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals(0, historico(id).length());

        String ontem = new SimpleDateFormat("yyyy-MM-dd").format(dias(-1).getTime());
        // A manual 07:00 to 09:00 entry is stored directly for the same labour and day.
        post("/add_horas", "id_os=" + id + "&id_maodeobra=" + mo + "&dt_inicio=" + ontem + " 07:00:00&dt_fim=" + ontem + " 09:00:00&tipo=M");
        // 08:00 to 10:00 overlaps it, so the save is refused with the stored entry's range in
        // server layout and the form stays open with still one entry.
        preencher(a, mo, dias(-1), 8, 0, 10, 0, "sobreposto");
        a.findViewById(R.id.btn_salvar).performClick();
        Sessao.idle();
        assertEquals("Lançamento de horas repetido: OS " + os.getCodigo() + ": " + ontem + " 07:00:00 a " + ontem + " 09:00:00",
                ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals(1, historico(id).length());
    }

    @Test
    public void historicoListaAsHorasDaOsEAtualizaAoVoltar() throws Exception {
        Sessao.admin();
        int m1 = novaMaodeobra(), m2 = novaMaodeobra();
        String d = Sessao.unico("his");
        int id = novaOs(d, "");
        Calendar c = dias(-1);
        String ontem = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()), dia = new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
        // Entries are posted in reverse time order and for different labour, so the history is
        // checked to list them by start time, not by insertion.
        post("/add_horas", "id_os=" + id + "&id_maodeobra=" + m2 + "&dt_inicio=" + ontem + " 10:00:00&dt_fim=" + ontem + " 11:00:00&tipo=M&descricao=segundo");
        post("/add_horas", "id_os=" + id + "&id_maodeobra=" + m1 + "&dt_inicio=" + ontem + " 08:00:00&dt_fim=" + ontem + " 09:00:00&tipo=M&descricao=primeiro");
        Activity base = Robolectric.buildActivity(ListaOssActivity.class).setup().get();
        // HistoricoOs opened with an OS model hides its search bar and add button.
        ActivityController<HistoricoOs> hc = Robolectric.buildActivity(HistoricoOs.class,
                new Intent(base, HistoricoOs.class).putExtra(base.getString(R.string.model), os(d, "P"))).setup();
        HistoricoOs h = hc.get();
        assertEquals(View.GONE, h.findViewById(R.id.ll_pesquisa).getVisibility());
        assertEquals(View.GONE, h.findViewById(R.id.fb_add).getVisibility());
        List<String> l = rows(h.findViewById(R.id.recyclerView));
        assertEquals(2, l.size());
        // The regex accepts any unique labour code; each row is the code text and the name text
        // joined by " | ".
        assertTrue(l.get(0), l.get(0).matches("Funcionário: MO\\S+ - Nome MO\\S+ \\| Lançamento de horas\nData inicial: " + dia
                + " 08:00:00\nData final: " + dia + " 09:00:00\nDescrição: primeiro"));
        assertTrue(l.get(1), l.get(1).endsWith(dia + " 11:00:00\nDescrição: segundo"));

        // A new entry is posted behind the open screen; pausing and resuming it makes the list
        // show the third row.
        post("/add_horas", "id_os=" + id + "&id_maodeobra=" + m1 + "&dt_inicio=" + ontem + " 12:00:00&dt_fim=" + ontem + " 13:00:00&tipo=M&descricao=terceiro");
        hc.pause().resume();
        l = rows(h.findViewById(R.id.recyclerView));
        assertEquals(3, l.size());
        assertTrue(l.get(2), l.get(2).endsWith("Descrição: terceiro"));
    }
}
