/*
 * Robolectric tests for the company sign-up form ClienteActivity. abrir opens it the way a user
 * does, from the login screen's button. preencher fills every field with valid data, and unico
 * supplies a distinct value for e-mails. The tests cover a successful sign-up and login, refusal
 * of empty, malformed, mismatched and already-used data, and the CPF/CNPJ mask. unico, preencher
 * and novaConta are also used from other test classes.
 */
package com.example.androidstarter.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.example.androidstarter.LoginActivity;
import com.example.androidstarter.MainActivity;
import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClienteActivityTest {
    /**
     * A process-wide counter, so values from one run stay distinct even when System.nanoTime()
     * repeats.
     */
    private static int n;

    /** A unique e-mail and CNPJ digits for a new client. */
    public static String unico() {
        // For example, the first call gives "1x" followed by the current nanoTime digits.
        return ++n + "x" + System.nanoTime();
    }

    /** Opens the sign-up form from the login screen's button. */
    static ClienteActivity abrir() {
        // The form is reached through the login screen so that the test also checks that button's
        // target.
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        l.findViewById(R.id.btn_cadastrar).performClick();
        Intent i = shadowOf(l).getNextStartedActivity();
        assertEquals(ClienteActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(ClienteActivity.class, i).setup().get();
    }

    static void digitar(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    static String erro(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        // Returns null when the field has no error set, which lets the tests assert that a field
        // was accepted.
        return e == null ? null : e.toString();
    }

    /** Fills the whole form with the given e-mail; the password is "senha123". */
    static void preencher(ClienteActivity a, String email) {
        digitar(a, R.id.et_descricao, "Empresa " + email);
        // The last 14 digits of nanoTime, zero-padded. For example, 123 becomes "00000000000123",
        // a fresh 14-digit number that the PJ mask accepts.
        digitar(a, R.id.et_cnpj, String.format("%014d", System.nanoTime() % 100000000000000L));
        digitar(a, R.id.et_email, email);
        digitar(a, R.id.et_endereco, "Rua Um");
        digitar(a, R.id.et_numero, "42");
        digitar(a, R.id.et_bairro, "Centro");
        digitar(a, R.id.et_cidade, "Campinas");
        digitar(a, R.id.et_estado, "SP");
        digitar(a, R.id.et_pais, "Brasil");
        digitar(a, R.id.et_cep, "13000000");
        digitar(a, R.id.et_nome, "Dono Novo");
        digitar(a, R.id.et_telefone, "19987654321");
        digitar(a, R.id.et_senha, "senha123");
        digitar(a, R.id.et_confsenha, "senha123");
    }

    /** Signs up a new company through the form; returns its administrator's e-mail (password "senha123"). */
    public static String novaConta() {
        // Builds the form directly, without going through the login screen. The return to
        // LoginActivity is what confirms that the account was saved.
        ClienteActivity a = Robolectric.buildActivity(ClienteActivity.class).setup().get();
        String email = "adm" + unico() + "@teste.com";
        preencher(a, email);
        a.findViewById(R.id.btn_cadastrar).performClick();
        Sessao.idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        return email;
    }

    @Test
    public void completeFormIsSavedAndTheNewAdministratorLogsIn() throws Exception {
        ClienteActivity a = abrir();
        String email = "novo" + unico() + "@teste.com";
        preencher(a, email);
        // "&" in the address and "+", "&" in the password must reach the server intact. The login
        // and the stored address below prove it.
        digitar(a, R.id.et_endereco, "Rua Um & Dois");
        digitar(a, R.id.et_senha, "Senha+1&2");
        digitar(a, R.id.et_confsenha, "Senha+1&2");
        a.findViewById(R.id.btn_cadastrar).performClick();
        Sessao.idle();
        assertEquals(String.format(a.getString(R.string.sucesso), a.getString(R.string.usuario)), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        LoginActivity l = Sessao.entrar(email, "Senha+1&2");
        assertEquals(MainActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Rua Um & Dois", Sessao.servidor("/clientes/get_cliente", "GET", "").getJSONObject("data").getString("endereco"));
    }

    @Test
    public void emptyBadAndMismatchedFieldsAreRefused() {
        ClienteActivity a = abrir();
        // An empty submit marks each listed field with the campo_vazio message for its label.
        a.findViewById(R.id.btn_cadastrar).performClick();
        int[][] campos = {{R.id.et_descricao, R.string.descricao}, {R.id.et_bairro, R.string.bairro},
                {R.id.et_cnpj, R.string.CNPJ}, {R.id.et_email, R.string.email}, {R.id.et_endereco, R.string.endereco},
                {R.id.et_cidade, R.string.cidade}, {R.id.et_estado, R.string.estado}, {R.id.et_pais, R.string.pais},
                {R.id.et_cep, R.string.cep}, {R.id.et_nome, R.string.nome_responsavel}, {R.id.et_numero, R.string.numero},
                {R.id.et_telefone, R.string.telefone}, {R.id.et_senha, R.string.senha}};
        for (int[] c : campos)
            assertEquals(String.format(a.getString(R.string.campo_vazio), a.getString(c[1])), erro(a, c[0]));

        a = abrir();
        // The e-mail has no "@", the passwords differ, and the number is too large for an int.
        // Each problem is reported in its own way, while valid fields such as the description get
        // no error.
        preencher(a, "sem-arroba.com");
        digitar(a, R.id.et_confsenha, "outra");
        digitar(a, R.id.et_numero, "12345678901"); // more than an int holds
        a.findViewById(R.id.btn_cadastrar).performClick();
        Sessao.idle();
        assertEquals(a.getString(R.string.email_invalido), erro(a, R.id.et_email));
        assertEquals("Número inválido", erro(a, R.id.et_numero));
        assertEquals(a.getString(R.string.senhadiferente), ShadowToast.getTextOfLatestToast());
        assertNull(erro(a, R.id.et_descricao));
        // No screen is started while the form is invalid.
        assertNull(shadowOf(a).getNextStartedActivity());

        // preencher also restores the valid number and matching confirmation. The only problem
        // left is an e-mail that already belongs to an account, which is refused with a toast.
        preencher(a, "admin@exemplo.com");
        a.findViewById(R.id.btn_cadastrar).performClick();
        Sessao.idle();
        assertEquals(String.format(a.getString(R.string.ja_existe_dado), a.getString(R.string.usuario)), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void cpfCnpjMaskFollowsTheRadioButtons() {
        ClienteActivity a = abrir();
        EditText doc = a.findViewById(R.id.et_cnpj);
        // PJ is selected by default, so 14 digits are masked as a CNPJ. Switching to PF masks 11
        // digits as a CPF, and switching back restores the CNPJ mask.
        assertTrue(((RadioButton) a.findViewById(R.id.rb_pj)).isChecked());
        doc.setText("12345678000190");
        assertEquals("12.345.678/0001-90", doc.getText().toString());
        a.findViewById(R.id.rb_pf).performClick();
        doc.setText("12345678901");
        assertEquals("123.456.789-01", doc.getText().toString());
        a.findViewById(R.id.rb_pj).performClick();
        doc.setText("12345678000190");
        assertEquals("12.345.678/0001-90", doc.getText().toString());
    }
}
