/*
 * Tests the asset picker's QR-code path. ler presses the scan button, checks that the barcode
 * scanner was started for a result, and answers in the scanner's place with a canceled result or a
 * SCAN_RESULT code. The test opens the picker from the SS form, passes it through a cancel, an
 * unknown code and a known one, then hands the result back to check the form's field.
 */
package com.example.androidstarter.querys;

import static com.example.androidstarter.Telas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;
import com.example.androidstarter.ss.SsActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Picking an asset by its QR code: the scanner's answer is handed back as the scanner would. */
@RunWith(RobolectricTestRunner.class)
public class QueryAtivoLeitorTest {

    /** Presses the scanner button and answers the scan with `codigo` (null = cancelled). */
    private static void ler(QueryAtivoActivity q, String codigo) {
        // The scan must start CaptureActivity with IntentIntegrator.REQUEST_CODE, since
        // receiveResult below answers that exact Intent.
        clicar(q, R.id.fb_add);
        ShadowActivity.IntentForResult scan = shadowOf(q).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        // A canceled result carries no data Intent, matching what the scanner returns when the
        // user backs out.
        if (codigo == null) shadowOf(q).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        else shadowOf(q).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", codigo));
        Sessao.idle();
    }

    @Test
    public void codigoLidoDevolveOAtivo() {
        Sessao.admin();
        SsActivity ss = abrir(SsActivity.class, null);
        clicar(ss, R.id.et_ativo);
        Intent started = shadowOf(ss).getNextStartedActivityForResult().intent;
        QueryAtivoActivity q = abrir(QueryAtivoActivity.class, started);

        ler(q, null);
        assertEquals("Leitura cancelada", toast());
        // The unique suffix makes sure no asset has this code. The picker shows a toast and must
        // stay open.
        ler(q, "NAO-EXISTE-" + Sessao.unico("Q"));
        assertEquals("Ativo não encontrado", toast());
        assertFalse(q.isFinishing());

        ler(q, "A002");
        assertTrue(q.isFinishing());
        Intent r = shadowOf(q).getResultIntent();
        assertEquals("ativo", r.getStringExtra(q.getString(R.string.type_query)));
        assertEquals(2, r.getIntExtra(q.getString(R.string.id_query), 0));
        // devolver passes the picker's result back to the form that started it, which then shows
        // "code - description".
        devolver(ss, started, q);
        assertEquals("A002 - Bomba hidráulica", texto(ss, R.id.et_ativo));
    }
}
