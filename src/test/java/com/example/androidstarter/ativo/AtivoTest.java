/*
 * Drives the asset screens under Robolectric against the server that Sessao talks to. The first
 * test creates an asset linked to a horímetro, cost centre and sector, and keeps the picks through
 * a rotation. It then reopens the asset from the list, shares its QR code as a PNG, edits it and
 * deletes it. The second test covers required fields, an horímetro already linked elsewhere, a
 * duplicate code and list paging. The third checks that a user of one department sees only that
 * department's assets and department.
 */
package com.example.androidstarter.ativo;

import static com.example.androidstarter.Telas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;
import com.example.androidstarter.querys.QueryCentroActivity;
import com.example.androidstarter.querys.QueryDepartamentoActivity;
import com.example.androidstarter.querys.QueryHorimetroActivity;
import com.example.androidstarter.querys.QuerySetorActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AtivoTest {

    /**
     * Reads a switch's checked state; the cast fails if the id names a view that is not a Switch.
     */
    private static boolean ligado(AtivoActivity a, int id) {
        return ((Switch) a.findViewById(id)).isChecked();
    }

    @Test
    public void criaComVinculosEditaCompartilhaQrExclui() {
        Sessao.admin();
        // The same code is used for the list search, the reopen and the expected name of the
        // shared PNG.
        String cod = Sessao.unico("AT");
        ListaAtivosActivity lista = abrir(ListaAtivosActivity.class, null);
        clicar(lista, R.id.fb_add);
        AtivoActivity form = seguir(lista, AtivoActivity.class);
        // A new asset has no QR block and starts active; both change once it is saved and
        // reopened.
        assertEquals(View.GONE, form.findViewById(R.id.ll_qrcode).getVisibility());
        assertTrue(ligado(form, R.id.switch_ativo));
        digitar(form, R.id.et_codigo, cod);
        // The & in the description checks that special characters reach the server and come back
        // intact.
        digitar(form, R.id.et_descricao, "Bomba & filtro");
        // Unchecks the active flag, which the edit screen must later read back as off.
        clicar(form, R.id.switch_ativo);
        clicar(form, R.id.switch_hori);
        // Turning the horímetro switch on reveals the row that the next pick fills.
        assertEquals(View.VISIBLE, form.findViewById(R.id.ll_horimetro).getVisibility());
        escolher(form, R.id.et_horimetro, QueryHorimetroActivity.class, "Horímetro Reserva");
        escolher(form, R.id.et_centro, QueryCentroActivity.class, "CC100"); // brings its department and sector
        // The cost centre pick also filled department and sector with its own values.
        assertEquals("CC100 - Manutenção Industrial", texto(form, R.id.et_centro));
        assertEquals("MAN - Manutenção", texto(form, R.id.et_departamento));
        assertEquals("MEC - Mecânica", texto(form, R.id.et_setor));
        // Picking another sector replaces only the sector; the department taken from the cost
        // centre stays, as the reopened form confirms.
        escolher(form, R.id.et_setor, QuerySetorActivity.class, "ELE");
        assertEquals("ELE - Elétrica", texto(form, R.id.et_setor));
        form = deitar(form); // turning the device keeps what was picked
        clicar(form, R.id.btn_salvar);
        assertEquals("Cadastro de Ativo salvo com sucesso", toast());
        // A successful save closes the form, so the next checks go through the list.
        assertTrue(form.isFinishing());

        // Searching by the unique code leaves the new asset as row 0.
        buscar(lista, cod);
        linha(lista, 0).performClick();
        AtivoActivity edit = seguir(lista, AtivoActivity.class);
        assertEquals("Bomba & filtro", texto(edit, R.id.et_descricao));
        assertFalse(ligado(edit, R.id.switch_ativo));
        assertTrue(ligado(edit, R.id.switch_hori));
        assertEquals("Horímetro Reserva", texto(edit, R.id.et_horimetro));
        assertEquals("MAN - Manutenção", texto(edit, R.id.et_departamento));
        assertEquals("ELE - Elétrica", texto(edit, R.id.et_setor));
        assertEquals("CC100 - Manutenção Industrial", texto(edit, R.id.et_centro));
        // Only an existing asset shows the QR block, and its image view holds an actual bitmap.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ll_qrcode).getVisibility());
        assertNotNull(((BitmapDrawable) ((ImageView) edit.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap());

        esquecer(edit);
        clicar(edit, R.id.btn_imprimir); // first press only asks for storage
        // Without storage permission the button only requests WRITE_EXTERNAL_STORAGE, which
        // Robolectric records as a started permission-request activity.
        assertTrue(java.util.Arrays.asList(shadowOf(edit).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(edit).getNextStartedActivity().getAction());
        assertNull(shadowOf(edit).getNextStartedActivity()); // nothing shared yet
        // With both storage permissions granted, the second press builds the image and shares it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        clicar(edit, R.id.btn_imprimir);
        // The share goes through a chooser that wraps an ACTION_SEND intent; its stream is a
        // non-empty file named after the asset code.
        Intent chooser = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File png = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(cod + ".png", png.getName());
        assertTrue(png.length() > 0);

        clicar(edit, R.id.switch_hori); // unlinks the horímetro
        // The centre button clears the cost centre, which the reopened form shows as an empty
        // field.
        clicar(edit, R.id.btn_centro);
        clicar(edit, R.id.switch_ativo);
        // % and + are checked the same way as the & earlier.
        digitar(edit, R.id.et_descricao, "Óleo 50% + graxa");
        clicar(edit, R.id.btn_salvar);
        assertTrue(edit.isFinishing());
        buscar(lista, cod);
        linha(lista, 0).performClick();
        edit = seguir(lista, AtivoActivity.class);
        assertTrue(ligado(edit, R.id.switch_ativo));
        assertEquals("Óleo 50% + graxa", texto(edit, R.id.et_descricao));
        assertFalse(ligado(edit, R.id.switch_hori));
        assertEquals("", texto(edit, R.id.et_centro));

        // Deleting the only match leaves the filtered list empty.
        excluir(lista, 0);
        assertEquals("Registro de Ativo excluído", toast());
        assertEquals(0, linhas(lista));
    }

    @Test
    public void horimetroJaVinculadoCamposObrigatoriosEPaginas() throws Exception {
        Sessao.admin();
        AtivoActivity form = abrir(AtivoActivity.class, null);
        // Saving an empty form flags both required fields.
        clicar(form, R.id.btn_salvar);
        assertEquals("O campo Código é obrigatório", erro(form, R.id.et_codigo).toString());
        assertEquals("O campo Descrição é obrigatório", erro(form, R.id.et_descricao).toString());
        digitar(form, R.id.et_codigo, Sessao.unico("AH"));
        digitar(form, R.id.et_descricao, "Com horímetro ocupado");
        clicar(form, R.id.switch_hori);
        escolher(form, R.id.et_horimetro, QueryHorimetroActivity.class, "Horímetro Compressor"); // linked to A001
        clicar(form, R.id.btn_salvar);
        // The refusal keeps the form open, so the user can pick another horímetro.
        assertEquals("Ativo: horímetro já vinculado a outro ativo", toast());
        assertFalse(form.isFinishing());

        // With the horímetro switch turned off again, the only conflict left is the existing code
        // A001.
        digitar(form, R.id.et_codigo, "A001");
        clicar(form, R.id.switch_hori);
        clicar(form, R.id.btn_salvar);
        assertEquals("Já existe um registro de Ativo com esses dados", toast());
        assertFalse(form.isFinishing());

        // Twelve assets sharing one prefix are created straight on the server, so a search by that
        // prefix gives paginas enough rows to check.
        String pre = Sessao.unico("PA");
        for (int i = 0; i < 12; i++)
            Sessao.servidor("/ativos/cadastrar_ativo", "POST", "codigo=" + pre + "-" + i + "&descricao=Pagina&ativo=S");
        paginas(abrir(ListaAtivosActivity.class, null), pre);
    }

    @Test
    public void usuarioDeUmDepartamentoSoVeOSeu() {
        Sessao.entrar("manutencao@exemplo.com", "manut123");
        ListaAtivosActivity lista = abrir(ListaAtivosActivity.class, null);
        buscar(lista, "Compressor de ar");
        // The user's own asset is found, while the one of another department is filtered out.
        assertEquals(1, linhas(lista));
        buscar(lista, "Bomba hidráulica"); // A002 is of PRO
        assertEquals(0, linhas(lista));

        AtivoActivity form = abrir(AtivoActivity.class, null);
        clicar(form, R.id.et_departamento);
        QueryDepartamentoActivity q = seguir(form, QueryDepartamentoActivity.class);
        // The department picker offers that user's department only.
        assertEquals(1, linhas(q));
        assertEquals("Código: MAN | Descrição: Manutenção", textoLinha(q, 0));
    }
}
