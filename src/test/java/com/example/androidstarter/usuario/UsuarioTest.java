/*
 * Tests the user management screens, ListaUsuarioActivity and the UsuarioActivity form, through
 * the Telas helpers. One test creates a user with password, permissions, employee and department,
 * edits and deletes it, checking the stored result by logging in as that user. Another checks that
 * the administrator's own record is locked and that a manager with gerenciar_usuarios can neither
 * edit nor delete it. The third walks the form's checks and the list's paging; password fields
 * show only on creation, and an edit keeps the password, as the later login proves.
 */
package com.example.androidstarter.usuario;

import static com.example.androidstarter.Telas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;

import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;
import com.example.androidstarter.querys.QueryDepartamentoActivity;
import com.example.androidstarter.querys.QueryFuncionarioActivity;
import com.example.androidstarter.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsuarioTest {

    /**
     * The fourteen permission checkboxes, all expected checked and disabled on the administrator's
     * own record.
     */
    private static final int[] PERMS = {R.id.aprova_reprova_ss, R.id.concluir_os, R.id.gerenciar_departamentos,
            R.id.gerenciar_setores, R.id.gerenciar_centro, R.id.gerenciar_ativos, R.id.gerenciar_maodeobras, R.id.gerenciar_os,
            R.id.gerenciar_ss, R.id.gerenciar_usuarios, R.id.gerenciar_preventivas, R.id.gerenciar_checklist, R.id.rel_horas, R.id.rel_qtdos};

    private static boolean marcado(UsuarioActivity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    @Test
    public void criaComSenhaEPermissoesEditaExclui() {
        Sessao.admin();
        // The tag is lower-cased and the address holds a +, which must survive form encoding and
        // the list search.
        String email = Sessao.unico("u").toLowerCase() + "+obra@teste.com";
        ListaUsuarioActivity lista = abrir(ListaUsuarioActivity.class, null);
        clicar(lista, R.id.fb_add);
        UsuarioActivity form = seguir(lista, UsuarioActivity.class);
        assertEquals(View.VISIBLE, form.findViewById(R.id.til_senha).getVisibility());
        digitar(form, R.id.et_nome, "Novo Usuário");
        digitar(form, R.id.et_email, email);
        digitar(form, R.id.et_telefone, "11987654321");
        // Eleven digits are masked as (11) 98765-4321 while typed.
        assertEquals("(11) 98765-4321", texto(form, R.id.et_telefone));
        digitar(form, R.id.et_senha, "s3nha123");
        digitar(form, R.id.et_confsenha, "s3nha123");
        clicar(form, R.id.gerenciar_centro);
        clicar(form, R.id.rel_horas);
        // Employee M001 and department ADM are picked through their query screens.
        escolher(form, R.id.et_funcionario, QueryFuncionarioActivity.class, "M001");
        escolher(form, R.id.et_departamento, QueryDepartamentoActivity.class, "ADM");
        form = deitar(form); // turning the device keeps what was picked
        clicar(form, R.id.btn_salvar);
        assertEquals("Usuário cadastrado com sucesso", snack(form));

        buscar(lista, email);
        // Rows show name and e-mail in this format.
        assertEquals("Nome: Novo Usuário | E-mail: " + email, textoLinha(lista, 0));
        linha(lista, 0).performClick();
        UsuarioActivity edit = seguir(lista, UsuarioActivity.class);
        // Neither password field is shown when editing.
        assertEquals(View.GONE, edit.findViewById(R.id.til_senha).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.til_confsenha).getVisibility());
        assertEquals("(11) 98765-4321", texto(edit, R.id.et_telefone));
        assertEquals("M001 - João Silva", texto(edit, R.id.et_funcionario));
        assertEquals("ADM - Administração", texto(edit, R.id.et_departamento));
        assertTrue(marcado(edit, R.id.gerenciar_centro) && marcado(edit, R.id.rel_horas));
        assertFalse(marcado(edit, R.id.gerenciar_usuarios));
        digitar(edit, R.id.et_nome, "Usuário Alterado");
        // Unticking rel_horas and clearing the employee leave gerenciar_centro as the only
        // permission and employee id 0, as checked after the next login.
        clicar(edit, R.id.rel_horas);
        clicar(edit, R.id.btn_funcionario);
        clicar(edit, R.id.btn_salvar);
        assertEquals("Dados atualizados com sucesso", snack(edit));

        Sessao.entrar(email, "s3nha123"); // the password and permissions were kept
        com.example.androidstarter.models.Usuario u = Utils.get_usuario(edit);
        assertEquals("Usuário Alterado", u.getNome());
        // The gerenciar_centro box is stored as gerenciar_centros, each permission ending in a
        // semicolon.
        assertEquals("gerenciar_centros;", u.getPerms());
        assertEquals(0, u.getId_funcionario());
        assertEquals("ADM", u.getDept_cod());

        Sessao.admin();
        lista = abrir(ListaUsuarioActivity.class, null);
        buscar(lista, email);
        // Deleting shows a toast and leaves no row for this address.
        excluir(lista, 0);
        assertEquals("Registro de Usuário excluído", toast());
        assertEquals(0, linhas(lista));
    }

    @Test
    public void administradorTravadoENaoEditavelPorOutros() throws Exception {
        Sessao.admin();
        ListaUsuarioActivity lista = abrir(ListaUsuarioActivity.class, null);
        buscar(lista, "admin@exemplo.com");
        linha(lista, 0).performClick();
        UsuarioActivity eu = seguir(lista, UsuarioActivity.class);
        for (int id : PERMS) {
            // Every permission box is ticked and locked on the administrator's own record, as is
            // the active switch below.
            assertTrue(marcado(eu, id));
            assertFalse(eu.findViewById(id).isEnabled());
        }
        assertFalse(eu.findViewById(R.id.switch_ativo).isEnabled());

        String email = Sessao.unico("g").toLowerCase() + "@teste.com";
        // A manager holding only gerenciar_usuarios; %3B is the encoded semicolon that ends the
        // permission.
        Sessao.servidor("/usuarios/cadastrar_usuario", "POST", "nome=Gerente&email=" + email + "&senha=g1&perms=gerenciar_usuarios%3B");
        Sessao.entrar(email, "g1");
        lista = abrir(ListaUsuarioActivity.class, null);
        buscar(lista, "admin@exemplo.com");
        // Clears recorded starts so the final assertNull shows that neither tap nor long press
        // opened the form.
        esquecer(lista);
        linha(lista, 0).performClick();
        // A tap on the administrator's row is refused with a snackbar instead of opening it.
        assertEquals("Este usuário não pode ser editado", snack(lista));
        pressionar(linha(lista, 0)); // its release must not also run the tap
        assertEquals("Este usuário não pode ser excluído", snack(lista));
        assertNull(shadowOf(lista).getNextStartedActivity());
    }

    @Test
    public void camposSenhaEmailEmUsoEPaginas() throws Exception {
        Sessao.admin();
        UsuarioActivity form = abrir(UsuarioActivity.class, null);
        digitar(form, R.id.et_email, "sem-arroba");
        clicar(form, R.id.btn_salvar);
        // One click reports both errors: empty name and an address with no at sign.
        assertEquals("O campo Nome é obrigatório", erro(form, R.id.et_nome).toString());
        assertEquals("E-mail inválido", erro(form, R.id.et_email).toString());
        digitar(form, R.id.et_nome, "Fulano");
        digitar(form, R.id.et_email, "user@exemplo.com");
        clicar(form, R.id.btn_salvar);
        // Once name and e-mail pass, a new user must have a password.
        assertEquals("O campo Senha é obrigatório", erro(form, R.id.et_senha).toString());
        digitar(form, R.id.et_senha, "a");
        digitar(form, R.id.et_confsenha, "b");
        clicar(form, R.id.btn_salvar);
        // Different password and confirmation are reported in a snackbar.
        assertEquals("As senhas não conferem", snack(form));
        digitar(form, R.id.et_confsenha, "a");
        clicar(form, R.id.btn_salvar);
        // The local checks now pass and the server refuses the address as already registered.
        assertEquals("Este e-mail já está cadastrado", snack(form));

        String pre = Sessao.unico("pu").toLowerCase();
        // Twelve users under one tag, more than one page, for paginas to page through.
        for (int i = 0; i < 12; i++)
            Sessao.servidor("/usuarios/cadastrar_usuario", "POST", "nome=" + pre + "-" + i + "&email=" + pre + i + "@teste.com&senha=x");
        ListaUsuarioActivity lista = abrir(ListaUsuarioActivity.class, null);
        paginas(lista, pre);
        linha(lista, 0).performClick();
        UsuarioActivity edit = seguir(lista, UsuarioActivity.class);
        digitar(edit, R.id.et_email, "user@exemplo.com");
        clicar(edit, R.id.btn_salvar);
        // Editing to a taken address gets a different message from the creation case.
        assertEquals("Este e-mail já está em uso", snack(edit));
    }
}
