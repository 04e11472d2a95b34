/*
 * Tests for the work-order summary report, which shows five counts for a date range. conta runs
 * the search and parses the five values in the order of VALORES. Because the server holds other
 * data, the first test creates orders and a service request and checks how much each count rises,
 * not its absolute value. The second sets an old period through the date pickers, checks that it
 * outlasts a turn of the device, and checks that a start date after the end date is rejected.
 */
package com.example.androidstarter.rel;

import static com.example.androidstarter.rel.RelHorasTrabActivityTest.data;
import static com.example.androidstarter.rel.RelHorasTrabActivityTest.texto;
import static org.junit.Assert.*;

import android.app.Activity;

import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RelOsActivityTest {

    /**
     * The order here defines the index of each count returned by conta.
     */
    static final int[] VALORES = {R.id.item_nomeTextView1, R.id.item_nomeTextView2, R.id.item_nomeTextView3,
            R.id.item_nomeTextView4, R.id.item_nomeTextView5};

    /** Searches and reads the five counts shown. */
    static int[] conta(Activity a) {
        a.findViewById(R.id.btn_buscar).performClick();
        Sessao.idle();
        int[] v = new int[5];
        // Integer.parseInt throws if a field shows anything that is not a whole number, which
        // fails the test.
        for (int k = 0; k < 5; k++) v[k] = Integer.parseInt(texto(a.findViewById(VALORES[k])));
        return v;
    }

    static int novaOs(String descricao, String extra) throws Exception {
        // Creates an order with fixed client, requester, asset and type ids, followed by any extra
        // fields. It checks for status 1 and returns the new id.
        JSONObject o = Sessao.servidor("/oss/cadastrar_os", "POST", "id_cliente=1&id_solicitante=1&id_ativo=3&id_tipo_os=1&os_descricao=" + descricao + extra);
        assertEquals(1, o.getInt("status"));
        return o.getInt("id");
    }

    @Test
    public void contagensDoPeriodoAcompanhamOsDados() throws Exception {
        Sessao.admin();
        RelOsActivity a = Robolectric.buildActivity(RelOsActivity.class).setup().get();
        Calendar c = Calendar.getInstance();
        // The start date defaults to today.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(c.getTime()), texto(a.findViewById(R.id.et_dtinicial)));
        c.add(Calendar.DATE, 1); // the range ends tomorrow
        // Scheduled for tomorrow at 10:00, which is inside a range that ends tomorrow.
        String prog = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + " 10:00:00";
        int[] antes = conta(a);
        assertEquals("OSs abertas", texto(a.findViewById(R.id.item_codTextView1)));
        assertEquals("Consulta realizada", ShadowToast.getTextOfLatestToast());

        String d = Sessao.unico("REL");
        novaOs(d + " pendente", "&dt_programada=" + prog);
        int concluida = novaOs(d + " concluida", "");
        assertEquals(1, Sessao.servidor("/oss/concluir_os", "POST", "id=" + concluida).getInt("status"));
        assertEquals(1, Sessao.servidor("/sss/cadastrar_ss", "POST", "id_cliente=1&id_solicitante=1&id_ativo=3&ss_descricao=" + d).getInt("status"));
        int[] depois = conta(a);
        // Two orders are opened, one pending and one concluded. The SS adds one, the conclusion
        // adds one and the tomorrow schedule adds one.
        int[] esperado = {2, 1, 1, 1, 1}; // opened, pending, SS opened, concluded, scheduled
        for (int k = 0; k < 5; k++) assertEquals("count " + (k + 1), antes[k] + esperado[k], depois[k]);
    }

    @Test
    public void periodoEscolhidoNosSeletoresDeData() throws Exception {
        Sessao.admin();
        ActivityController<RelOsActivity> c = Robolectric.buildActivity(RelOsActivity.class).setup();
        RelOsActivity a = c.get();
        // Month index 2 is March, so the period is the whole of March in that year.
        data(a, R.id.et_dtinicial, 1987, 2, 1);
        data(a, R.id.et_dtfinal, 1987, 2, 31);
        a = Sessao.deitar(c); // turning the device keeps the period
        assertEquals("31/03/1987", texto(a.findViewById(R.id.et_dtfinal)));
        int[] antes = conta(a);
        // Opened and concluded in March but scheduled in April, so only the opened and concluded
        // counts rise and the scheduled count stays the same.
        int id = novaOs(Sessao.unico("R87"), "&dt_abertura=1987-03-10 08:00:00&dt_programada=1987-04-02 08:00:00");
        assertEquals(1, Sessao.servidor("/oss/concluir_os", "POST", "id=" + id + "&dt_conclusao=1987-03-11 17:00:00").getInt("status"));
        assertArrayEquals(new int[]{antes[0] + 1, antes[1], antes[2], antes[3] + 1, antes[4]}, conta(a));

        // Month index 3 sets the start to April 1, after the March 31 end date.
        data(a, R.id.et_dtinicial, 1987, 3, 1); // after the final date
        conta(a);
        assertEquals("Período inválido", ShadowToast.getTextOfLatestToast());
    }
}
