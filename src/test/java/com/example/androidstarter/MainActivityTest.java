/*
 * Checks MainActivity's start-up gate, its menu navigation and its back-to-logout rule under
 * Robolectric, reading the shown fragment from R.id.container through shown.
 */
package com.example.androidstarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;

import com.example.androidstarter.ui.dados.DadosFragment;
import com.example.androidstarter.ui.empresa.EmpresaFragment;
import com.example.androidstarter.ui.home.HomeFragment;
import com.example.androidstarter.ui.redefinir.RedefinirFragment;
import com.example.androidstarter.ui.sobre.SobreFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherWithoutStoredUserOpensLogin() {
        // Robolectric gives each test a fresh application, so no user is stored and the launcher
        // is expected to have started LoginActivity and be finishing.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void menuReachesEachScreenBackReturnsHomeAndASecondBackLogsOut() {
        Sessao.admin();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pops the intent the login left in the started-activity record, so the check at logout
        // sees LoginActivity's intent.
        shadowOf(m).getNextStartedActivity();
        // Fragment transactions are committed asynchronously; idling the main looper applies them
        // before shown is read.
        Sessao.idle();
        assertTrue(shown(m) instanceof HomeFragment);

        // A MenuBuilder filled through onCreateOptionsMenu gives real items for
        // onOptionsItemSelected to receive.
        Menu menu = new MenuBuilder(m);
        m.onCreateOptionsMenu(menu);
        int[] itens = {R.id.nav_empresa, R.id.nav_dados, R.id.nav_redefinir, R.id.nav_sobre};
        Class<?>[] telas = {EmpresaFragment.class, DadosFragment.class, RedefinirFragment.class, SobreFragment.class};
        for (int i = 0; i < itens.length; i++) {
            m.onOptionsItemSelected(menu.findItem(itens[i]));
            Sessao.idle();
            assertEquals(telas[i], shown(m).getClass());
            m.onBackPressed();
            Sessao.idle();
            assertTrue(shown(m) instanceof HomeFragment);
        }

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(m);
        // The HomeFragment built by the last back resets logoutCount, so this first back only
        // raises it to 1 and keeps the session.
        m.onBackPressed();
        assertFalse(m.isFinishing());
        assertTrue(p.contains(m.getString(R.string.usuario_key)));
        // The second back takes logoutCount past 1, so sair removes both keys and opens
        // LoginActivity.
        m.onBackPressed();
        assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertTrue(m.isFinishing());
        assertFalse(p.contains(m.getString(R.string.usuario_key)) || p.contains(m.getString(R.string.modulo_key)));
    }

    static androidx.fragment.app.Fragment shown(MainActivity m) {
        return m.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
