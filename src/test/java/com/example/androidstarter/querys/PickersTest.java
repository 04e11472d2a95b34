/*
 * Tests for the query pickers that other screens open to choose a record. They use the Telas
 * helpers to open a picker, search it, tap a row and read the field or result Intent that gets
 * filled. The assertions depend on records the server already holds, such as asset A002, employee
 * M002 and plan PRV01. They also check that inactive records never appear, and that filter text
 * with '&', '+' and '%' still finds a match.
 */
package com.example.androidstarter.querys;

import static com.example.androidstarter.Telas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;
import com.example.androidstarter.os.Api;
import com.example.androidstarter.os.OsActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Pickers hand their choice back under type_query/id_query/dsc_query (and the extras the caller reads).
 * Department, sector, cost-centre, horímetro and labour pickers are run from the register forms' tests.
 */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    @Test
    public void osRecebeAtivoFuncionarioTipoEPreventiva() {
        Sessao.admin();
        OsActivity os = abrir(OsActivity.class, null);
        // escolher takes the field, the picker class it must start and the text to search for.
        escolher(os, R.id.et_ativo, QueryAtivoActivity.class, "A002");
        assertEquals("A002 - Bomba hidráulica", texto(os, R.id.et_ativo));
        escolher(os, R.id.et_funcionario, QueryFuncionarioActivity.class, "M002");
        assertEquals("M002 - Maria Souza", texto(os, R.id.et_funcionario));
        escolher(os, R.id.et_tipoos, QueryTipoOsActivity.class, "Preventiva");
        assertEquals("Preventiva", texto(os, R.id.et_tipoos));
        // Choosing the "Preventiva" order type makes the preventive-plan row visible so it can be
        // filled in next.
        assertEquals(View.VISIBLE, os.findViewById(R.id.ll_preventiva).getVisibility());
        escolher(os, R.id.et_preventiva, QueryPreventivaActivity.class, "PRV01");
        assertEquals("PRV01 - Lubrificação do compressor", texto(os, R.id.et_preventiva));
        // The expected date is computed at run time as today plus 30 days, in dd/MM/yyyy, because
        // the form derives it from the current day and the chosen plan.
        Calendar em30 = Calendar.getInstance();
        em30.add(Calendar.DAY_OF_MONTH, 30); // the preventive's periodicidade
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR")).format(em30.getTime()),
                texto(os, R.id.et_data_execucao));
    }

    @Test
    public void solicitanteDevolveOUsuario() {
        Sessao.admin();
        // Opened directly with an empty Intent, so the result is read from the picker itself and
        // not handed back to a caller.
        QuerySolicitanteActivity q = abrir(QuerySolicitanteActivity.class, new Intent());
        buscar(q, "Usuário Comum");
        linha(q, 0).performClick();
        assertTrue(q.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(q).getResultCode());
        Intent r = shadowOf(q).getResultIntent();
        assertEquals("solicitante", r.getStringExtra(q.getString(R.string.type_query)));
        assertEquals(2, r.getIntExtra(q.getString(R.string.id_query), 0));
        assertEquals("Usuário Comum", r.getStringExtra(q.getString(R.string.dsc_query)));
    }

    @Test
    public void pickersSoMostramAtivos() {
        Sessao.admin();
        // Each of these three names belongs to an inactive record and must give zero rows. The
        // active compressor must give one row, which shows the search itself works in that picker.
        assertEquals(0, linhas(buscarEm(QueryAtivoActivity.class, "Gerador antigo")));
        assertEquals(0, linhas(buscarEm(QueryFuncionarioActivity.class, "Pedro Lima")));
        assertEquals(0, linhas(buscarEm(QuerySolicitanteActivity.class, "Usuário Inativo")));
        assertEquals(1, linhas(buscarEm(QueryAtivoActivity.class, "Compressor de ar")));
    }

    @Test
    public void filtroComEComercialEMaisAchaORegistro() throws Exception {
        Sessao.admin();
        // The description mixes an accented letter, '%', '+' and '&' with a unique suffix. It is
        // encoded once for the form bodies and decoded back to the plain text typed into each
        // picker.
        String d = Uri.encode("Óleo 50% + graxa & filtro " + Sessao.unico(""));
        Sessao.servidor("/cadastrar_departamento", "POST", "codigo=" + Sessao.unico("D") + "&descricao=" + d);
        Sessao.servidor("/maodeobras/cadastrar_maodeobra", "POST", "codigo=" + Sessao.unico("M") + "&nome=" + d);
        Sessao.servidor("/preventivas/cadastrar_preventiva", "POST", "codigo=" + Sessao.unico("P") + "&descricao=" + d + "&periodicidade=30");
        // The picker's simple name is the assertion message, so a failure says which picker found
        // nothing.
        for (Class<? extends Activity> c : new Class[]{QueryDepartamentoActivity.class, QueryFuncionarioActivity.class, QueryPreventivaActivity.class})
            assertEquals(c.getSimpleName(), 1, linhas(buscarEm(c, Uri.decode(d))));
    }

    @Test
    public void semUsuarioGuardadoArrastarAListaNaoCarrega() {
        // No Sessao.admin() runs in this test. Each picker is opened with an empty Intent and its
        // list is passed to Api.fimDaLista.
        for (Class<? extends Activity> c : new Class[]{QueryAtivoActivity.class, QueryCentroActivity.class, QueryDepartamentoActivity.class,
                QueryFuncionarioActivity.class, QueryHorimetroActivity.class, QueryPreventivaActivity.class, QuerySetorActivity.class,
                QuerySolicitanteActivity.class, QueryTipoOsActivity.class})
            Api.fimDaLista(abrir(c, new Intent()).findViewById(R.id.recyclerView));
    }

    /**
     * Opens the picker with an empty Intent, searches it and returns it so callers can count the
     * rows.
     */
    private static Activity buscarEm(Class<? extends Activity> picker, String texto) {
        Activity a = abrir(picker, new Intent());
        buscar(a, texto);
        return a;
    }
}
