/*
 * Tests the password change screen opened from MainActivity's nav_redefinir item. enviar fills
 * password and confirmation, submits and returns the snackbar text, or null when none appears. A
 * saved change is proven by logging in: the old password is refused with a toast and the new one
 * reaches MainActivity, while a refused change leaves the old password working.
 */
package com.example.androidstarter.ui.redefinir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.example.androidstarter.LoginActivity;
import com.example.androidstarter.MainActivity;
import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;
import com.example.androidstarter.Telas;
import com.example.androidstarter.cliente.ClienteActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Each test signs up its own client and changes that administrator's password. */
@RunWith(RobolectricTestRunner.class)
public class RedefinirFragmentTest {

    static MainActivity redefinir(String email) {
        // Every account here starts with password senha123.
        Sessao.entrar(email, "senha123");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(m).clickMenuItem(R.id.nav_redefinir);
        Sessao.idle();
        return m;
    }

    static String enviar(MainActivity m, String senha, String conf) {
        ((EditText) m.findViewById(R.id.et_senha)).setText(senha);
        ((EditText) m.findViewById(R.id.et_confsenha)).setText(conf);
        m.findViewById(R.id.btn_redefinir).performClick();
        Sessao.idle();
        TextView t = m.findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void newPasswordIsSavedAndThenLogsIn() {
        String email = ClienteActivityTest.novaConta();
        MainActivity m = redefinir(email);
        // The & and + in the new password check that it reaches the server intact.
        assertEquals(m.getString(R.string.redefinirsenha_sucesso), enviar(m, "nova&4+56", "nova&4+56"));

        Sessao.entrar(email, "senha123");
        // The old password no longer works.
        assertEquals(m.getString(R.string.login_senha_incorreta), ShadowToast.getTextOfLatestToast());
        Telas.esquecer(m); // MainActivity started by the first login
        LoginActivity l = Sessao.entrar(email, "nova&4+56");
        assertEquals(MainActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyOrDifferentPasswordsAreRefused() {
        String email = ClienteActivityTest.novaConta();
        MainActivity m = redefinir(email);
        // Empty fields are refused before any request: no snackbar and an error on the password
        // field.
        assertNull(enviar(m, "", ""));
        assertEquals(String.format(m.getString(R.string.campo_vazio), m.getString(R.string.senha)),
                ((EditText) m.findViewById(R.id.et_senha)).getError().toString());
        // A mismatch is reported in a snackbar rather than as a field error.
        assertEquals(m.getString(R.string.senhadiferente), enviar(m, "abc123", "abc124"));

        // Nothing changed on the server, so the old password still logs in.
        LoginActivity l = Sessao.entrar(email, "senha123");
        assertEquals(MainActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
    }
}
