/*
 * Robolectric tests for the department list and form, driven through the shared screen helpers in
 * Telas. A record is created from the list's add button, found by search, edited from its row and
 * deleted. The form's refusals are checked: required fields, a code already used (both on create
 * and on edit) and deleting a department that a sector still points to. The list's paging and
 * partial-text search are also checked.
 */
package com.example.androidstarter.departamento;

import static com.example.androidstarter.Telas.*;
import static org.junit.Assert.*;

import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DepartamentoTest {

    @Test
    public void criaEditaExcluiPelaLista() {
        Sessao.admin();
        String cod = Sessao.unico("D");
        ListaDepartamentoActivity lista = abrir(ListaDepartamentoActivity.class, null);
        clicar(lista, R.id.fb_add);
        // seguir picks up the activity started by the previous click, here the new-record form.
        DepartamentoActivity form = seguir(lista, DepartamentoActivity.class);
        digitar(form, R.id.et_codigo, cod);
        // "&" and, later, "%" and "+" check that the saved text survives the form encoding
        // unchanged.
        digitar(form, R.id.et_descricao, "Depto & teste");
        clicar(form, R.id.btn_salvar);
        assertEquals("Cadastro de Departamento salvo com sucesso", toast());
        assertTrue(form.isFinishing());

        // Searching by the unique code must return exactly the one new row.
        buscar(lista, cod);
        assertEquals(1, linhas(lista));
        linha(lista, 0).performClick();
        DepartamentoActivity edit = seguir(lista, DepartamentoActivity.class);
        assertEquals(cod, texto(edit, R.id.et_codigo));
        assertEquals("Depto & teste", texto(edit, R.id.et_descricao));
        digitar(edit, R.id.et_descricao, "Depto 50% + alterado");
        clicar(edit, R.id.btn_salvar);
        assertTrue(edit.isFinishing());

        buscar(lista, "Depto 50% + alterado");
        // A list row reads "Código: <code> | Descrição: <description>".
        assertEquals("Código: " + cod + " | Descrição: Depto 50% + alterado", textoLinha(lista, 0));
        excluir(lista, 0);
        assertEquals("Registro de Departamento excluído", toast());
        assertEquals(0, linhas(lista));
    }

    @Test
    public void camposObrigatoriosCodigoRepetidoEmUso() throws Exception {
        Sessao.admin();
        DepartamentoActivity form = abrir(DepartamentoActivity.class, null);
        clicar(form, R.id.btn_salvar);
        assertEquals("O campo Código é obrigatório", erro(form, R.id.et_codigo).toString());
        assertEquals("O campo Descrição é obrigatório", erro(form, R.id.et_descricao).toString());
        assertFalse(form.isFinishing());

        String a = Sessao.unico("DA"), b = Sessao.unico("DB");
        // Two departments are created directly on the server. Code a is then reused both by a new
        // form and by editing b, and both attempts are refused while the form stays open.
        Sessao.servidor("/cadastrar_departamento", "POST", "codigo=" + a + "&descricao=Primeiro");
        Sessao.servidor("/cadastrar_departamento", "POST", "codigo=" + b + "&descricao=Segundo");
        digitar(form, R.id.et_codigo, a);
        digitar(form, R.id.et_descricao, "Repetido");
        clicar(form, R.id.btn_salvar);
        assertEquals("Já existe um registro de Departamento com esses dados", toast());
        assertFalse(form.isFinishing());

        ListaDepartamentoActivity lista = abrir(ListaDepartamentoActivity.class, null);
        buscar(lista, b);
        linha(lista, 0).performClick();
        DepartamentoActivity edit = seguir(lista, DepartamentoActivity.class);
        digitar(edit, R.id.et_codigo, a);
        clicar(edit, R.id.btn_salvar);
        assertEquals("Já existe um registro de Departamento com esses dados", toast());
        assertFalse(edit.isFinishing());

        String usado = Sessao.unico("DU");
        // The department's id is taken from the create reply so that a sector can be registered
        // under it.
        int id = Sessao.servidor("/cadastrar_departamento", "POST", "codigo=" + usado + "&descricao=Em uso").getInt("id");
        Sessao.servidor("/cadastrar_setor", "POST", "codigo=" + Sessao.unico("SU") + "&descricao=Usa&id_departamento=" + id);
        buscar(lista, usado);
        excluir(lista, 0); // a sector still uses it
        // The delete fails with the generic server message, and the row is still there after a
        // fresh search.
        assertEquals("Erro no servidor, tente novamente", toast());
        buscar(lista, usado);
        assertEquals(1, linhas(lista));
    }

    @Test
    public void buscaEPaginas() throws Exception {
        Sessao.admin();
        String pre = Sessao.unico("P");
        for (int i = 0; i < 12; i++)
            Sessao.servidor("/cadastrar_departamento", "POST", "codigo=" + pre + "-" + i + "&descricao=Pagina");
        ListaDepartamentoActivity lista = abrir(ListaDepartamentoActivity.class, null);
        paginas(lista, pre);
        // Index 11 holds "-11", so these rows come in code order.
        assertTrue(textoLinha(lista, 11).startsWith("Código: " + pre + "-11"));

        buscar(lista, pre + "-1");
        // The search matches by contained text, so "-1" finds -1, -10 and -11.
        assertEquals(3, linhas(lista)); // -1, -10, -11
    }
}
