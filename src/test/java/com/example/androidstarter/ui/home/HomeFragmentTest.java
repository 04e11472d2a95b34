package com.example.androidstarter.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.example.androidstarter.MainActivity;
import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;
import com.example.androidstarter.ativo.ListaAtivosActivity;
import com.example.androidstarter.centro.ListaCentroActivity;
import com.example.androidstarter.checklist.ListaChecklistActivity;
import com.example.androidstarter.departamento.ListaDepartamentoActivity;
import com.example.androidstarter.maodeobra.ListaMaodeobraActivity;
import com.example.androidstarter.os.ListaOssActivity;
import com.example.androidstarter.preventiva.ListaPreventivasActivity;
import com.example.androidstarter.rel.RelHorasTrabActivity;
import com.example.androidstarter.rel.RelOsActivity;
import com.example.androidstarter.setor.ListaSetorActivity;
import com.example.androidstarter.ss.ListaSssActivity;
import com.example.androidstarter.usuario.ListaUsuarioActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    static final int[] BOTOES = {R.id.btn_departamento, R.id.btn_setor, R.id.btn_centro, R.id.btn_ativos,
            R.id.btn_maodeobra, R.id.btn_usuario, R.id.btn_preventiva, R.id.btn_relqtd, R.id.btn_relhorastrab,
            R.id.btn_ss, R.id.btn_os, R.id.btn_checklist};
    static final Class<?>[] TELAS = {ListaDepartamentoActivity.class, ListaSetorActivity.class, ListaCentroActivity.class,
            ListaAtivosActivity.class, ListaMaodeobraActivity.class, ListaUsuarioActivity.class,
            ListaPreventivasActivity.class, RelOsActivity.class, RelHorasTrabActivity.class,
            ListaSssActivity.class, ListaOssActivity.class, ListaChecklistActivity.class};

    static MainActivity home(String email, String senha) {
        Sessao.entrar(email, senha);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Sessao.idle();
        // Drops activities started before this point, such as by login, so the next
        // getNextStartedActivity reflects a button click.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return m;
    }

    /** Clicks the button; returns the class name of the screen it opened, or null. */
    static String abre(MainActivity m, int botao) {
        m.findViewById(botao).performClick();
        Sessao.idle();
        android.content.Intent i = shadowOf(m).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void administratorOpensEveryScreen() {
        MainActivity m = home("admin@exemplo.com", "admin123");
        for (int i = 0; i < BOTOES.length; i++)
            assertEquals(TELAS[i].getName(), abre(m, BOTOES[i]));
    }

    @Test
    public void ordinaryUserIsRefusedWithoutThePermissionAndLetInWithIt() {
        // user@exemplo.com holds gerenciar_ss;gerenciar_os;concluir_os;rel_horas
        MainActivity m = home("user@exemplo.com", "user123");
        // Each refused tap starts nothing and shows nao_tem_permissao; ten seconds of idle lets
        // that snackbar time out, so the next check finds a new one rather than a leftover.
        for (int i = 0; i < 8; i++) {
            assertNull(abre(m, BOTOES[i]));
            TextView t = m.findViewById(com.google.android.material.R.id.snackbar_text);
            assertEquals(m.getString(R.string.nao_tem_permissao), t.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertNull(m.findViewById(com.google.android.material.R.id.snackbar_text));
        }
        // From index 8 on, the same user's clicks open the matching screens.
        for (int i = 8; i < BOTOES.length; i++)
            assertEquals(TELAS[i].getName(), abre(m, BOTOES[i]));
    }
}
