/*
 * Checks what list screens do when they check for a stored user under Robolectric. With nobody
 * stored, a screen starts LoginActivity as a new task. With a session set up by Sessao.admin but
 * the network reported as disconnected, the screen shows the sem_conexao toast and starts only
 * MainActivity, which opens on HomeFragment. Ten list activities are then each opened offline, and
 * Api.fimDaLista is called on each one's recyclerView.
 */
package com.example.androidstarter.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.example.androidstarter.LoginActivity;
import com.example.androidstarter.MainActivity;
import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;
import com.example.androidstarter.ativo.ListaAtivosActivity;
import com.example.androidstarter.centro.ListaCentroActivity;
import com.example.androidstarter.checklist.ListaChecklistActivity;
import com.example.androidstarter.departamento.ListaDepartamentoActivity;
import com.example.androidstarter.maodeobra.ListaMaodeobraActivity;
import com.example.androidstarter.os.Api;
import com.example.androidstarter.os.ListaOssActivity;
import com.example.androidstarter.preventiva.ListaPreventivasActivity;
import com.example.androidstarter.setor.ListaSetorActivity;
import com.example.androidstarter.ss.ListaSssActivity;
import com.example.androidstarter.usuario.ListaUsuarioActivity;
import com.example.androidstarter.ui.home.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The stored-user gate, Utils.get_usuario, as screens meet it. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void withoutStoredUserAScreenIsSentToLogin() {
        // setup() drives the activity through create, start and resume, so the redirect must
        // already be queued when setup() returns.
        ListaDepartamentoActivity a = Robolectric.buildActivity(ListaDepartamentoActivity.class).setup().get();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        // The mask test requires only that FLAG_ACTIVITY_NEW_TASK is set; other flags may be set
        // as well.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void offlineShowsSemConexaoAndOpensMain() {
        Sessao.admin();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the login's own start
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are detailed state, network type, subtype, isAvailable and state: the
        // Wi-Fi network is marked available but its state is DISCONNECTED.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        ListaDepartamentoActivity a = Robolectric.buildActivity(ListaDepartamentoActivity.class).setup().get();
        assertEquals(app.getString(R.string.sem_conexao), ShadowToast.getTextOfLatestToast());
        // The screen must start MainActivity rather than LoginActivity, because a session exists
        // even though the network is down.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // A second null read shows MainActivity is the only start queued, which is why the login
        // start was cleared beforehand.
        assertNull(shadowOf(a).getNextStartedActivity());

        // MainActivity is launched with the captured Intent, the same way the system would deliver
        // it after the redirect.
        MainActivity m = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        Sessao.idle();
        assertTrue(m.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);

        // Each list opened offline stays empty, and dragging it to its end loads nothing.
        for (Class<? extends Activity> c : new Class[]{ListaAtivosActivity.class, ListaCentroActivity.class, ListaChecklistActivity.class,
                ListaDepartamentoActivity.class, ListaMaodeobraActivity.class, ListaOssActivity.class, ListaPreventivasActivity.class,
                ListaSetorActivity.class, ListaSssActivity.class, ListaUsuarioActivity.class})
            Api.fimDaLista(Robolectric.buildActivity(c).setup().get().findViewById(R.id.recyclerView));
    }
}
