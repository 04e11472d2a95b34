/*
 * Tests the account data screen opened from MainActivity's nav_dados item, where the logged-in
 * user changes name and e-mail. dados opens the screen, salvar fills and submits it, erro reads a
 * field error and guardado reads the user the app keeps in shared preferences. salvar returns the
 * snackbar text, or null when none appears, which is how a refusal caught before any request shows
 * up. A saved address is proven by logging in with it, and a refused one by the stored user
 * staying unchanged.
 */
package com.example.androidstarter.ui.dados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.example.androidstarter.LoginActivity;
import com.example.androidstarter.MainActivity;
import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;
import com.example.androidstarter.cliente.ClienteActivityTest;
import com.example.androidstarter.models.Usuario;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each test signs up its own client and edits that client's administrator. */
@RunWith(RobolectricTestRunner.class)
public class DadosFragmentTest {

    static MainActivity dados(String email) {
        // Every account in these tests uses password senha123; idling after the menu click lets
        // the screen's start-up work finish before fields are read.
        Sessao.entrar(email, "senha123");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(m).clickMenuItem(R.id.nav_dados);
        Sessao.idle();
        return m;
    }

    static Usuario guardado(MainActivity m) {
        // Parses the user JSON stored in default shared preferences under usuario_key, the copy a
        // successful save updates.
        return new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(m)
                .getString(m.getString(R.string.usuario_key), ""), Usuario.class);
    }

    static String salvar(MainActivity m, String nome, String email) {
        ((EditText) m.findViewById(R.id.et_nome)).setText(nome);
        ((EditText) m.findViewById(R.id.et_email)).setText(email);
        m.findViewById(R.id.btn_salvar).performClick();
        Sessao.idle();
        TextView t = m.findViewById(com.google.android.material.R.id.snackbar_text);
        // Null when no snackbar is on screen.
        return t == null ? null : t.getText().toString();
    }

    static String erro(MainActivity m, int id) {
        CharSequence e = ((EditText) m.findViewById(id)).getError();
        // Null when the field carries no error.
        return e == null ? null : e.toString();
    }

    @Test
    public void nameAndEmailAreSavedAndTheStoredUserUpdated() {
        String email = ClienteActivityTest.novaConta();
        MainActivity m = dados(email);
        assertEquals(email, ((EditText) m.findViewById(R.id.et_email)).getText().toString());
        // novaConta creates the account with the name Dono Novo, which the screen loads.
        assertEquals("Dono Novo", ((EditText) m.findViewById(R.id.et_nome)).getText().toString());

        String novo = "trocado" + ClienteActivityTest.unico() + "@teste.com";
        // The & in the name and a fresh address check that both reach the server and the stored
        // user intact.
        assertEquals(m.getString(R.string.editarusuario_sucesso), salvar(m, "Nome & Trocado", novo));
        assertEquals(novo, guardado(m).getEmail());
        assertEquals("Nome & Trocado", guardado(m).getNome());

        // Logging in with the new address reaches MainActivity, so the server holds it, and the
        // stored name is kept.
        LoginActivity l = Sessao.entrar(novo, "senha123");
        assertEquals(MainActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Nome & Trocado", guardado(m).getNome());
    }

    @Test
    public void emptyBadOrTakenEmailIsRefused() {
        String email = ClienteActivityTest.novaConta();
        MainActivity m = dados(email);
        // Empty fields are refused before any request: no snackbar, and an error on each field.
        assertNull(salvar(m, "", ""));
        assertEquals(String.format(m.getString(R.string.campo_vazio), m.getString(R.string.email)), erro(m, R.id.et_email));
        assertEquals(String.format(m.getString(R.string.campo_vazio), m.getString(R.string.nome)), erro(m, R.id.et_nome));

        // An address with no at sign is refused by the same local check.
        assertNull(salvar(m, "Outro Nome", "sem-arroba"));
        assertEquals(m.getString(R.string.email_invalido), erro(m, R.id.et_email));

        // A taken address passes the local checks but the server refuses it, and the stored user
        // is left as it was.
        assertEquals(m.getString(R.string.editarusuario_erroemail), salvar(m, "Outro Nome", "admin@exemplo.com"));
        assertEquals(email, guardado(m).getEmail());
        assertEquals("Dono Novo", guardado(m).getNome());
    }
}
