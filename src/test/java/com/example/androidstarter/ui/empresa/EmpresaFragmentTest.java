/*
 * Tests the company screen opened from MainActivity's nav_empresa item. An administrator of a
 * newly signed-up account loads the company, edits and saves it, and opening the item again shows
 * the saved values. Empty fields and a number too large for an int are refused with errors on each
 * field, an ordinary user sees every field disabled and no buttons, and a rejected load shows the
 * server error and returns to HomeFragment. texto reads field text and snack reads the snackbar,
 * returning null when none is shown.
 */
package com.example.androidstarter.ui.empresa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.androidstarter.MainActivity;
import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;
import com.example.androidstarter.cliente.ClienteActivityTest;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.ui.home.HomeFragment;
import com.example.androidstarter.utils.Utils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmpresaFragmentTest {
    /**
     * The editable fields, in the same order as the label strings in emptyFieldsAreRefused, so
     * index i pairs a field with the label in its error.
     */
    static final int[] CAMPOS = {R.id.et_descricao, R.id.et_bairro, R.id.et_cnpj, R.id.et_email, R.id.et_endereco,
            R.id.et_cidade, R.id.et_estado, R.id.et_pais, R.id.et_cep, R.id.et_nome, R.id.et_numero, R.id.et_telefone};

    static MainActivity empresa(String email, String senha) {
        Sessao.entrar(email, senha);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(m).clickMenuItem(R.id.nav_empresa);
        Sessao.idle();
        return m;
    }

    static String texto(MainActivity m, int id) {
        return ((TextView) m.findViewById(id)).getText().toString();
    }

    static String snack(MainActivity m) {
        TextView t = m.findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void administratorLoadsEditsAndSavesHisCompany() {
        String email = ClienteActivityTest.novaConta();
        MainActivity m = empresa(email, "senha123");
        String cnpj = texto(m, R.id.et_cnpj);
        // The CNPJ comes back formatted with dots, slash and dash.
        assertTrue(cnpj, cnpj.matches("\\d{2}\\.\\d{3}\\.\\d{3}/\\d{4}-\\d{2}"));
        // novaConta seeds the description, e-mail, number 42 and postal code checked here.
        assertEquals("Empresa " + email, texto(m, R.id.et_descricao));
        assertEquals(email, texto(m, R.id.et_email));
        assertEquals("42", texto(m, R.id.et_numero));
        assertEquals("13000-000", texto(m, R.id.et_cep));

        ((EditText) m.findViewById(R.id.et_descricao)).setText("Silva & Filhos");
        ((EditText) m.findViewById(R.id.et_cidade)).setText("Sorocaba");
        ((EditText) m.findViewById(R.id.et_numero)).setText("77");
        m.findViewById(R.id.btn_atualizar).performClick();
        Sessao.idle();
        assertEquals(m.getString(R.string.editarusuario_sucesso), snack(m));

        // Opening the item again reloads from the server, so the edits must have been stored; the
        // CNPJ, not edited, stays the same.
        shadowOf(m).clickMenuItem(R.id.nav_empresa);
        Sessao.idle();
        assertEquals("Silva & Filhos", texto(m, R.id.et_descricao));
        assertEquals("Sorocaba", texto(m, R.id.et_cidade));
        assertEquals("77", texto(m, R.id.et_numero));
        assertEquals(cnpj, texto(m, R.id.et_cnpj));
    }

    @Test
    public void emptyFieldsAreRefused() {
        MainActivity m = empresa(ClienteActivityTest.novaConta(), "senha123");
        // All twelve fields cleared must each get an error and nothing is sent, so no snackbar
        // appears.
        for (int id : CAMPOS) ((EditText) m.findViewById(id)).setText("");
        m.findViewById(R.id.btn_atualizar).performClick();
        Sessao.idle();
        int[] nomes = {R.string.descricao, R.string.bairro, R.string.CNPJ, R.string.email, R.string.endereco, R.string.cidade,
                R.string.estado, R.string.pais, R.string.cep, R.string.nome_responsavel, R.string.numero, R.string.telefone};
        for (int i = 0; i < CAMPOS.length; i++)
            assertEquals(String.format(m.getString(R.string.campo_vazio), m.getString(nomes[i])),
                    ((EditText) m.findViewById(CAMPOS[i])).getError().toString());
        assertNull(snack(m));

        ((EditText) m.findViewById(R.id.et_numero)).setText("12345678901"); // more than an int holds
        // Eleven digits cannot be parsed as an int; the error is checked right after the click,
        // without idling.
        m.findViewById(R.id.btn_atualizar).performClick();
        assertEquals("Número inválido", ((EditText) m.findViewById(R.id.et_numero)).getError().toString());
    }

    @Test
    public void ordinaryUserSeesTheCompanyReadOnly() {
        MainActivity m = empresa("user@exemplo.com", "user123");
        // This account belongs to the seeded company and sees its own description and CNPJ.
        assertEquals("Indústria Exemplo Ltda", texto(m, R.id.et_descricao));
        assertEquals("12.345.678/0001-90", texto(m, R.id.et_cnpj));
        // Read-only: every field disabled and both buttons gone.
        for (int id : CAMPOS) assertFalse(m.findViewById(id).isEnabled());
        assertEquals(View.GONE, m.findViewById(R.id.btn_atualizar).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.btn_cancelar).getVisibility());
    }

    @Test
    public void failedLoadShowsTheErrorAndGoesHome() {
        Sessao.entrar(ClienteActivityTest.novaConta(), "senha123");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Usuario u = Utils.get_usuario(m);
        // An invalid token makes the server refuse the company load.
        u.setAuth_token("expirado");
        // commit writes synchronously, so the changed token is stored before the menu click reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(m).edit().putString(m.getString(R.string.usuario_key), new Gson().toJson(u)).commit();
        shadowOf(m).clickMenuItem(R.id.nav_empresa);
        Sessao.idle();
        assertEquals(m.getString(R.string.erro_servidor), snack(m));
        // After the failed load the container holds HomeFragment again.
        assertTrue(m.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
    }
}
