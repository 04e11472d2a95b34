/*
 * Robolectric tests for the labour (mão de obra) list and form, driven through the Telas helpers.
 * A record is created with its active switch turned off, found by a search containing "&", then
 * edited and deleted. The tests also check the four required-field messages, refusal of a code
 * already in use, and paging over twelve records.
 */
package com.example.androidstarter.maodeobra;

import static com.example.androidstarter.Telas.*;
import static org.junit.Assert.*;

import android.widget.Switch;

import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaodeobraTest {

    @Test
    public void criaEditaExclui() {
        Sessao.admin();
        String cod = Sessao.unico("M");
        ListaMaodeobraActivity lista = abrir(ListaMaodeobraActivity.class, null);
        clicar(lista, R.id.fb_add);
        MaodeobraActivity form = seguir(lista, MaodeobraActivity.class);
        // New records start with the active switch on. The click below turns it off, and the edit
        // form must show it still off.
        assertTrue(((Switch) form.findViewById(R.id.switch_ativo)).isChecked());
        digitar(form, R.id.et_codigo, cod);
        digitar(form, R.id.et_nome, "Ana & Cia Lima");
        digitar(form, R.id.et_funcao, "Soldadora");
        digitar(form, R.id.et_area_executante, "Caldeiraria");
        clicar(form, R.id.switch_ativo);
        clicar(form, R.id.btn_salvar);
        assertEquals("Cadastro de Mão de obra salvo com sucesso", toast());
        assertTrue(form.isFinishing());

        buscar(lista, "Ana & Cia");
        // The row shows code and name as "Código: <code> | Nome: <name>".
        assertEquals("Código: " + cod + " | Nome: Ana & Cia Lima", textoLinha(lista, 0));
        linha(lista, 0).performClick();
        MaodeobraActivity edit = seguir(lista, MaodeobraActivity.class);
        assertEquals("Soldadora", texto(edit, R.id.et_funcao));
        assertEquals("Caldeiraria", texto(edit, R.id.et_area_executante));
        assertFalse(((Switch) edit.findViewById(R.id.switch_ativo)).isChecked());
        digitar(edit, R.id.et_funcao, "Mecânica");
        clicar(edit, R.id.btn_salvar);
        // Saving an edit shows a different toast from saving a new record.
        assertEquals("Dados atualizados com sucesso", toast());
        assertTrue(edit.isFinishing());

        buscar(lista, cod);
        linha(lista, 0).performClick();
        // Reopening from the list shows the edited function, proving that the change was stored.
        assertEquals("Mecânica", texto(seguir(lista, MaodeobraActivity.class), R.id.et_funcao));
        excluir(lista, 0);
        assertEquals("Registro de Mão de obra excluído", toast());
        assertEquals(0, linhas(lista));
    }

    @Test
    public void camposObrigatoriosRepetidoEPaginas() throws Exception {
        Sessao.admin();
        MaodeobraActivity form = abrir(MaodeobraActivity.class, null);
        clicar(form, R.id.btn_salvar);
        assertEquals("O campo Código é obrigatório", erro(form, R.id.et_codigo).toString());
        assertEquals("O campo Nome é obrigatório", erro(form, R.id.et_nome).toString());
        assertEquals("O campo Função é obrigatório", erro(form, R.id.et_funcao).toString());
        assertEquals("O campo Área executante é obrigatório", erro(form, R.id.et_area_executante).toString());
        // Code "M001" is refused as a duplicate, so a record with that code already exists.
        digitar(form, R.id.et_codigo, "M001");
        digitar(form, R.id.et_nome, "Outro");
        digitar(form, R.id.et_funcao, "x");
        digitar(form, R.id.et_area_executante, "y");
        clicar(form, R.id.btn_salvar);
        assertEquals("Já existe um registro de Mão de obra com esses dados", toast());
        assertFalse(form.isFinishing());

        String pre = Sessao.unico("PM");
        for (int i = 0; i < 12; i++)
            Sessao.servidor("/maodeobras/cadastrar_maodeobra", "POST", "codigo=" + pre + "-" + i + "&nome=N&funcao=F&area_executante=A&ativo=S");
        paginas(abrir(ListaMaodeobraActivity.class, null), pre);
    }
}
