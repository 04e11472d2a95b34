/*
 * Tests for the worked-hours report. Filters are filled by answering each picker's request in its
 * place, and dates are set through the DatePickerDialog the field opens. The tests then compare
 * the total, the rows and the toast after a search. The data is the fixed December period on the
 * server, where the two entries of 01:30:00 and 02:15:00 add up to a total of 0003:45:00. The
 * second test switches between filters one at a time and clears each one, which shows that the
 * dates alone do not count as a filter.
 */
package com.example.androidstarter.rel;

import static com.example.androidstarter.checklist.Checks.row;
import static com.example.androidstarter.checklist.Checks.rv;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;
import com.example.androidstarter.querys.QueryAtivoActivity;
import com.example.androidstarter.querys.QueryDepartamentoActivity;
import com.example.androidstarter.querys.QueryFuncionarioActivity;
import com.example.androidstarter.querys.QuerySetorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RelHorasTrabActivityTest {

    static String texto(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Taps the date field and sets the day in the picker it opens (month 0-based). */
    static void data(Activity a, int campo, int ano, int mes, int dia) {
        // DatePickerDialog months start at 0, so month 11 is shown as 12 in the field's dd/MM/yyyy
        // text.
        a.findViewById(campo).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.updateDate(ano, mes, dia);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sessao.idle();
    }

    /** Taps the filter field, checks the picker it starts and answers as that picker does. */
    static void escolhe(Activity a, int campo, Class<?> seletor, String tipo, int id, String dsc) {
        a.findViewById(campo).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(seletor.getName(), i.getComponent().getClassName());
        // Answers with the extras a picker returns, then checks that the field shows the
        // description it was given.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("type_query", tipo).putExtra("id_query", id).putExtra("dsc_query", dsc));
        assertEquals(dsc, texto(a.findViewById(campo)));
    }

    /**
     * Returns the latest toast after the search, which the tests compare with the expected
     * message.
     */
    static String busca(Activity a) {
        a.findViewById(R.id.btn_buscar).performClick();
        Sessao.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listaHorasDoAtivoNoPeriodoComTotal() {
        Sessao.admin();
        ActivityController<RelHorasTrabActivity> c = Robolectric.buildActivity(RelHorasTrabActivity.class).setup();
        RelHorasTrabActivity a = c.get();
        escolhe(a, R.id.et_ativo, QueryAtivoActivity.class, "ativo", 2, "A002 - Bomba hidráulica");
        data(a, R.id.et_dtinicial, 2026, 11, 4);
        data(a, R.id.et_dtfinal, 2026, 11, 5);
        a = Sessao.deitar(c); // turning the device keeps the filters
        assertEquals("04/12/2026", texto(a.findViewById(R.id.et_dtinicial)));
        assertEquals("Horas trabalhadas encontradas", busca(a));
        // The total 0003:45:00 is the sum of the two rows below, 01:30:00 + 02:15:00, with the
        // hours padded to four digits.
        assertEquals("Horas trabalhadas: 0003:45:00", texto(a.findViewById(R.id.tv_horas)));
        assertEquals(2, rv(a).getAdapter().getItemCount());
        assertEquals("OS: 3", texto(row(a, 0).findViewById(R.id.item_codTextView)));
        String r = texto(row(a, 0).findViewById(R.id.item_nomeTextView));
        assertTrue(r, r.contains("Data inicial: 04/12/2026 10:30:00\nData final: 04/12/2026 12:00:00\nHoras trabalhadas: 01:30:00\nFuncionário: M001 - João Silva"));
        assertTrue(texto(row(a, 1).findViewById(R.id.item_nomeTextView)).contains("Horas trabalhadas: 02:15:00"));
        // A successful search folds the filter panel.
        assertEquals(View.GONE, a.findViewById(R.id.ll_pesquisa).getVisibility());
    }

    @Test
    public void cadaFiltroVemDoSeuSeletorEPodeSerLimpo() {
        Sessao.admin();
        RelHorasTrabActivity a = Robolectric.buildActivity(RelHorasTrabActivity.class).setup().get();
        // With no filter chosen the search refuses, even before any dates are set.
        assertEquals("Selecione ao menos um dos filtros", busca(a));
        data(a, R.id.et_dtinicial, 2026, 11, 4);
        data(a, R.id.et_dtfinal, 2026, 11, 5);

        escolhe(a, R.id.et_funcionario, QueryFuncionarioActivity.class, "funcionario", 2, "M002 - Maria Souza");
        busca(a);
        // Employee M002 matches only the 02:15:00 entry. Department PRO below matches both, giving
        // 0003:45:00 again.
        assertEquals("Horas trabalhadas: 0002:15:00", texto(a.findViewById(R.id.tv_horas)));
        // btn_toogle reopens the panel, and each btn_ filter button clears its field so the next
        // filter is tested alone.
        a.findViewById(R.id.btn_toogle).performClick(); // the panel folded after the search opens again
        a.findViewById(R.id.btn_funcionario).performClick();
        assertEquals("", texto(a.findViewById(R.id.et_funcionario)));

        escolhe(a, R.id.et_departamento, QueryDepartamentoActivity.class, "departamento", 2, "PRO - Produção");
        busca(a);
        assertEquals("Horas trabalhadas: 0003:45:00", texto(a.findViewById(R.id.tv_horas)));
        a.findViewById(R.id.btn_toogle).performClick();
        a.findViewById(R.id.btn_departamento).performClick();

        escolhe(a, R.id.et_setor, QuerySetorActivity.class, "setor", 1, "MEC - Mecânica");
        // Sector MEC has no entries in the period, so the total drops to zero and the list is
        // empty.
        assertEquals("Nenhuma hora trabalhada encontrada", busca(a));
        assertEquals("Horas trabalhadas: 0000:00:00", texto(a.findViewById(R.id.tv_horas)));
        assertEquals(0, rv(a).getAdapter().getItemCount());
        a.findViewById(R.id.btn_setor).performClick();
        escolhe(a, R.id.et_ativo, QueryAtivoActivity.class, "ativo", 2, "A002 - Bomba hidráulica");
        a.findViewById(R.id.btn_ativo).performClick();
        // With every picker field cleared, the two dates alone still give the "choose a filter"
        // toast.
        assertEquals("Selecione ao menos um dos filtros", busca(a));
    }
}
