/*
 * Exercises the cost-centre screens under Robolectric. The first test reaches the list from the
 * home screen and creates a centre with a department made on the server. Its sector then pulls in
 * its own department, and the picks must survive a rotation. The test then edits the department
 * and description, checks the list row and deletes the centre. The second test checks that a plain
 * user is refused at home, that department and sector are required, and that the list pages over
 * twelve centres created on the server.
 */
package com.example.androidstarter.centro;

import static com.example.androidstarter.Telas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.example.androidstarter.MainActivity;
import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;
import com.example.androidstarter.querys.QueryDepartamentoActivity;
import com.example.androidstarter.querys.QuerySetorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CentroTest {

    @Test
    public void daHomeCriaEditaExclui() throws Exception {
        Sessao.admin();
        // Unique codes keep the new department and centre apart from existing records.
        String dep = Sessao.unico("CD"), set = Sessao.unico("CS"), cod = Sessao.unico("C");
        // The department exists on the server before the form opens, so its picker can find it by
        // code.
        Sessao.servidor("/cadastrar_departamento", "POST", "codigo=" + dep + "&descricao=Depto C");
        MainActivity home = abrir(MainActivity.class, null);
        clicar(home, R.id.btn_centro);
        ListaCentroActivity lista = seguir(home, ListaCentroActivity.class);
        clicar(lista, R.id.fb_add);
        CentroActivity form = seguir(lista, CentroActivity.class);
        digitar(form, R.id.et_codigo, cod);
        digitar(form, R.id.et_descricao, "Centro teste");
        escolher(form, R.id.et_departamento, QueryDepartamentoActivity.class, dep);
        assertEquals(dep + " - Depto C", texto(form, R.id.et_departamento));
        escolher(form, R.id.et_setor, QuerySetorActivity.class, "ENV"); // sector of PRO: takes its department
        assertEquals("ENV - Envase", texto(form, R.id.et_setor));
        // The sector's own department replaced the one picked just before.
        assertEquals("PRO - Produção", texto(form, R.id.et_departamento));
        form = deitar(form); // turning the device keeps what was picked
        clicar(form, R.id.btn_salvar);
        assertEquals("Cadastro de Centro de custo salvo com sucesso", toast());
        assertTrue(form.isFinishing());

        buscar(lista, cod);
        linha(lista, 0).performClick();
        CentroActivity edit = seguir(lista, CentroActivity.class);
        assertEquals("PRO - Produção", texto(edit, R.id.et_departamento));
        assertEquals("ENV - Envase", texto(edit, R.id.et_setor));
        // Picking the new department again is what the reopened form must show after the save.
        escolher(edit, R.id.et_departamento, QueryDepartamentoActivity.class, dep);
        digitar(edit, R.id.et_descricao, "Centro 50% + alterado");
        clicar(edit, R.id.btn_salvar);
        assertTrue(edit.isFinishing());

        // Searching by the edited description, with % and +, checks the stored text and the row's
        // Código/Descrição format.
        buscar(lista, "Centro 50% + alterado");
        assertEquals("Código: " + cod + " | Descrição: Centro 50% + alterado", textoLinha(lista, 0));
        linha(lista, 0).performClick();
        assertEquals(dep + " - Depto C", texto(seguir(lista, CentroActivity.class), R.id.et_departamento));
        excluir(lista, 0);
        // Deleting the only match leaves the list empty.
        assertEquals("Registro de Centro de custo excluído", toast());
        assertEquals(0, linhas(lista));
    }

    @Test
    public void semPermissaoSemCamposEPaginas() throws Exception {
        Sessao.entrar("user@exemplo.com", "user123");
        MainActivity home = abrir(MainActivity.class, null);
        esquecer(home);
        clicar(home, R.id.btn_centro);
        // A plain user gets a snackbar instead of the cost-centre list.
        assertEquals("Você não tem permissão para esta ação", snack(home));
        // The refused click started no activity.
        assertNull(shadowOf(home).getNextStartedActivity());

        CentroActivity form = abrir(CentroActivity.class, null);
        // The form, opened directly, still validates: both picker fields get errors and it stays
        // open.
        clicar(form, R.id.btn_salvar);
        assertEquals("O campo Departamento é obrigatório", erro(form, R.id.et_departamento).toString());
        assertEquals("O campo Setor é obrigatório", erro(form, R.id.et_setor).toString());
        assertFalse(form.isFinishing());

        // Back as administrator to create the paging data through the server.
        Sessao.admin();
        String pre = Sessao.unico("PC");
        for (int i = 0; i < 12; i++)
            Sessao.servidor("/cadastrar_centro", "POST", "codigo=" + pre + "-" + i + "&descricao=Pagina&id_departamento=2&id_setor=3");
        paginas(abrir(ListaCentroActivity.class, null), pre);
    }
}
