package com.example.androidstarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Helpers for the register and picker tests: open screens, type, read lists, pick, call the server. */
public final class Telas {
    private static final Map<Activity, ActivityController<?>> controles = new HashMap<>();

    public static <T extends Activity> T abrir(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controles.put(c.get(), c);
        Sessao.idle();
        return c.get();
    }

    /** Turns the device on its side while a (opened by abrir) is shown; returns the activity then shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T deitar(T a) {
        return Sessao.deitar((ActivityController<T>) controles.remove(a));
    }

    /** Opens the activity the caller started last (asserting its class). */
    public static <T extends Activity> T seguir(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return abrir(cls, i);
    }

    /** Forgets the activities started so far (the record is shared by all activities). */
    public static void esquecer(Activity a) {
        while (shadowOf(a).getNextStartedActivity() != null) ;
    }

    public static void digitar(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static CharSequence erro(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getError();
    }

    public static void clicar(Activity a, int id) {
        a.findViewById(id).performClick();
        Sessao.idle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Text of the Snackbar shown last, or null. */
    public static String snack(Activity a) {
        Sessao.idle();
        return snack(a.getWindow().getDecorView());
    }

    private static String snack(View v) {
        String last = v.getId() == com.google.android.material.R.id.snackbar_text ? ((TextView) v).getText().toString() : null;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                String t = snack(((android.view.ViewGroup) v).getChildAt(i));
                if (t != null) last = t;
            }
        return last;
    }

    /** Types the filter and presses search. */
    public static RecyclerView buscar(Activity a, String filtro) {
        digitar(a, R.id.filtro, filtro);
        clicar(a, R.id.btn_buscar);
        return lista(a);
    }

    /** Scrolls the list to its last row and lets the scroll come to rest (loads the next page at the bottom). */
    public static void rolar(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        rv.requestLayout(); // back to the screen's own size
        Sessao.idle();
        rv.smoothScrollToPosition(rv.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Searching `pre` (12 rows match) shows the first 10; scrolling to the bottom loads the other 2. */
    public static void paginas(Activity lista, String pre) {
        buscar(lista, pre);
        assertEquals(10, linhas(lista));
        rolar(lista);
        assertEquals(12, linhas(lista));
    }

    public static RecyclerView lista(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    /** Row i of the list (laid out), or fails. */
    public static View linha(Activity a, int i) {
        RecyclerView rv = lista(a);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
        assertNotNull("no row " + i, h);
        return h.itemView;
    }

    public static String textoLinha(Activity a, int i) {
        View v = linha(a, i);
        return ((TextView) v.findViewById(R.id.item_codTextView)).getText() + " | "
                + ((TextView) v.findViewById(R.id.item_nomeTextView)).getText();
    }

    /** Number of rows the list adapter holds. */
    public static int linhas(Activity a) {
        RecyclerView.Adapter<?> ad = lista(a).getAdapter();
        return ad == null ? 0 : ad.getItemCount();
    }

    /**
     * Clicks the field that opens a picker, opens the picker, searches `texto` when the picker has a
     * search box, clicks the first row showing `texto` and hands the result back to the caller.
     */
    public static <T extends Activity> T escolher(Activity caller, int field, Class<T> picker, String texto) {
        clicar(caller, field);
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(picker.getName(), started.getComponent().getClassName());
        T p = abrir(picker, started);
        if (p.findViewById(R.id.ll_pesquisa).getVisibility() == View.VISIBLE) buscar(p, texto);
        int i = 0;
        while (!textoLinha(p, i).contains(texto)) i++;
        linha(p, i).performClick();
        Sessao.idle();
        assertTrue(p.isFinishing());
        devolver(caller, started, p);
        return p;
    }

    /** Hands the picker's result to the caller, as the system would. */
    public static void devolver(Activity caller, Intent started, Activity picker) {
        shadowOf(caller).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Sessao.idle();
    }

    /** Presses v as a finger does: down, held past the long-press timeout, then up. */
    public static void pressionar(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        Sessao.idle();
    }

    /** Long-presses row i (its release must not also click it) and answers the confirmation with yes. */
    public static void excluir(Activity a, int i) {
        esquecer(a);
        pressionar(linha(a, i));
        assertNull("the long press also clicked the row", shadowOf(a).getNextStartedActivity());
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("no confirmation", d);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sessao.idle();
    }
}
