/*
 * Tests for the sector screens, driven through the Telas helpers: opening, clicking, typing,
 * picking through the department picker, and following the Intent the list starts. The first test
 * creates a department on the server, creates a sector linked to it through the form, edits it,
 * finds it by the department code and deletes it. The second checks that the department is
 * required and that the sector list pages when it holds more records than the first page shows.
 */
package com.example.androidstarter.setor;

import static com.example.androidstarter.Telas.*;
import static org.junit.Assert.*;

import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;
import com.example.androidstarter.querys.QueryDepartamentoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetorTest {

    @Test
    public void criaComDepartamentoEditaExclui() throws Exception {
        Sessao.admin();
        String dep = Sessao.unico("SD"), cod = Sessao.unico("S");
        Sessao.servidor("/cadastrar_departamento", "POST", "codigo=" + dep + "&descricao=Depto do setor");
        ListaSetorActivity lista = abrir(ListaSetorActivity.class, null);
        clicar(lista, R.id.fb_add);
        SetorActivity form = seguir(lista, SetorActivity.class);
        digitar(form, R.id.et_codigo, cod);
        digitar(form, R.id.et_descricao, "Setor & teste");
        // The department is chosen through its picker by searching for its code. The field then
        // shows "code - description".
        escolher(form, R.id.et_departamento, QueryDepartamentoActivity.class, dep);
        assertEquals(dep + " - Depto do setor", texto(form, R.id.et_departamento));
        // deitar returns the recreated form, which must be used from here on.
        form = deitar(form); // turning the device keeps the department picked
        clicar(form, R.id.btn_salvar);
        assertEquals("Cadastro de Setor salvo com sucesso", toast());
        assertTrue(form.isFinishing());

        buscar(lista, cod);
        assertEquals(1, linhas(lista));
        linha(lista, 0).performClick();
        SetorActivity edit = seguir(lista, SetorActivity.class);
        assertEquals(dep + " - Depto do setor", texto(edit, R.id.et_departamento));
        assertEquals("Setor & teste", texto(edit, R.id.et_descricao));
        digitar(edit, R.id.et_descricao, "Setor 50% + alterado");
        clicar(edit, R.id.btn_salvar);
        assertTrue(edit.isFinishing());

        // Searching by the department code, not the sector code, still finds this sector.
        buscar(lista, dep); // the search also looks at the department
        assertEquals("Código: " + cod + " | Descrição: Setor 50% + alterado", textoLinha(lista, 0));
        linha(lista, 0).performClick();
        edit = seguir(lista, SetorActivity.class);
        assertEquals(dep + " - Depto do setor", texto(edit, R.id.et_departamento)); // kept on edit

        excluir(lista, 0);
        assertEquals("Registro de Setor excluído", toast());
        assertEquals(0, linhas(lista));
    }

    @Test
    public void departamentoObrigatorioEPaginas() throws Exception {
        Sessao.admin();
        SetorActivity form = abrir(SetorActivity.class, null);
        digitar(form, R.id.et_codigo, Sessao.unico("S"));
        digitar(form, R.id.et_descricao, "Sem depto");
        escolher(form, R.id.et_departamento, QueryDepartamentoActivity.class, "MAN");
        // Clearing the picked department leaves the field empty, so the save below fails on it
        // alone.
        clicar(form, R.id.btn_departamento); // clears it
        assertEquals("", texto(form, R.id.et_departamento));
        clicar(form, R.id.btn_salvar);
        assertEquals("O campo Departamento é obrigatório", erro(form, R.id.et_departamento).toString());
        // The code field was filled, so it must show no error.
        assertNull(erro(form, R.id.et_codigo));
        assertFalse(form.isFinishing());

        String pre = Sessao.unico("PS");
        // Twelve sectors share a unique prefix, so paginas only sees records created by this run.
        for (int i = 0; i < 12; i++)
            Sessao.servidor("/cadastrar_setor", "POST", "codigo=" + pre + "-" + i + "&descricao=Pagina&id_departamento=2");
        paginas(abrir(ListaSetorActivity.class, null), pre);
    }
}
