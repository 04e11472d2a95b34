/*
 * Drives LoginActivity end to end through Sessao.entrar, which types both fields, taps enter and
 * runs the queued main-looper work. Each test then checks field errors, the toast, the started
 * activity and the stored preferences. The tests that get past validation send real requests to
 * the server under R.string.servidor_key and expect it to know the accounts used here.
 */
package com.example.androidstarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.utils.Utils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void emptyLoginIsRefusedWithFieldErrors() {
        // Both fields empty: each gets its own empty-field error and, since valida fails, no
        // request is made and no activity starts.
        LoginActivity a = Sessao.entrar("", "");
        assertEquals(String.format(a.getString(R.string.campo_vazio), a.getString(R.string.email)),
                ((EditText) a.findViewById(R.id.et_email)).getError().toString());
        assertEquals(String.format(a.getString(R.string.campo_vazio), a.getString(R.string.senha)),
                ((EditText) a.findViewById(R.id.et_senha)).getError().toString());
        assertNull(shadowOf(a).getNextStartedActivity());

        // A value with no @ passes the empty check, so the e-mail field gets the invalid-format
        // error instead.
        a = Sessao.entrar("admin.exemplo.com", "admin123");
        assertEquals(a.getString(R.string.email_invalido), ((EditText) a.findViewById(R.id.et_email)).getError().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void administratorGetsInWithUserAndModulesStored() {
        LoginActivity a = Sessao.entrar("admin@exemplo.com", "admin123");
        assertEquals(a.getString(R.string.login_usuario_entrou), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
        // Gson reads the stored data object back as Usuario, so its keys must match Usuario's
        // field names.
        Usuario u = new Gson().fromJson(p.getString(a.getString(R.string.usuario_key), ""), Usuario.class);
        assertEquals("admin@exemplo.com", u.getEmail());
        assertEquals(2, u.getId_perfil());
        assertNotNull(u.getAuth_token());
        // tem_modulo reads the stored modulos array; 1 and 3 must be present and 9 absent.
        assertTrue(Utils.tem_modulo(a, 1) && Utils.tem_modulo(a, 3));
        assertFalse(Utils.tem_modulo(a, 9));
    }

    @Test
    public void eachRefusalShowsItsOwnMessageAndStaysOnLogin() {
        String[][] casos = {
                {"admin@exemplo.com", "errada"}, {"ninguem@exemplo.com", "x"},
                {"inativo@exemplo.com", "inativo123"}, {"desativado@exemplo.com", "desativado123"}};
        // Same order as casos: each refusal case pairs with the message expected for it.
        int[] mensagens = {R.string.login_senha_incorreta, R.string.login_email_naocadastrado,
                R.string.login_usuario_inativo, R.string.login_servico_desativado};
        for (int i = 0; i < casos.length; i++) {
            LoginActivity a = Sessao.entrar(casos[i][0], casos[i][1]);
            assertEquals(a.getString(mensagens[i]), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(a).getNextStartedActivity());
            assertFalse(a.isFinishing());
            // The default empty string comes back only when no user was stored.
            assertEquals("", PreferenceManager.getDefaultSharedPreferences(a).getString(a.getString(R.string.usuario_key), ""));
        }
    }
}
