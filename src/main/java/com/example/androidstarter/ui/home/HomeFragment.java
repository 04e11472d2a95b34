/*
 * Shows the home menu: twelve buttons, each starting an activity for one area of the app. Nine of
 * them first ask Utils.tem_permissao with a permission key. They open the activity when access is
 * granted and otherwise show a nao_tem_permissao Snackbar. The SS, OS and checklist buttons open
 * their activity with no check. Creating the view also resets MainActivity's static logoutCount
 * and sets home to true.
 */
package com.example.androidstarter.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.example.androidstarter.MainActivity;
import com.example.androidstarter.R;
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
import com.example.androidstarter.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

/**
 * Keeps no state of its own; the buttons are locals whose listeners only start activities or show
 * a message.
 */
public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // EmpresaFragment sets home to false, so this flag shows which of the two screens was
        // created last.
        MainActivity.logoutCount = 0;
        MainActivity.home = true;
        Button btnDepartamento = view.findViewById(R.id.btn_departamento);
        Button btnSetor = view.findViewById(R.id.btn_setor);
        Button btnCentro = view.findViewById(R.id.btn_centro);
        Button btnAtivos = view.findViewById(R.id.btn_ativos);
        Button btnMaodeobra = view.findViewById(R.id.btn_maodeobra);
        Button btnSs = view.findViewById(R.id.btn_ss);
        Button btnOs = view.findViewById(R.id.btn_os);
        Button btnUsuario = view.findViewById(R.id.btn_usuario);
        Button btnPreventiva = view.findViewById(R.id.btn_preventiva);
        Button btnChecklist = view.findViewById(R.id.btn_checklist);
        Button btnRelhorastrab = view.findViewById(R.id.btn_relhorastrab);
        Button btnRelqtd = view.findViewById(R.id.btn_relqtd);

        // The permission is looked up on each click rather than once when the view is built, so
        // the current result of tem_permissao decides every time.
        btnDepartamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each guarded button passes its own key to tem_permissao, gerenciar_departamentos
                // here and gerenciar_setores for the next one.
                if (Utils.tem_permissao("gerenciar_departamentos", getContext()))
                {
                    // getContext() supplies the context the Intent needs in order to name the
                    // target activity class.
                    Intent myIntent = new Intent(getContext(),ListaDepartamentoActivity.class);
                    startActivity(myIntent);
                }
                else
                {
                    // view here is the clicked button, which shadows the layout inflated in
                    // onCreateView; Snackbar finds a parent from it in which to show the message.
                    Snackbar.make(view, getString(R.string.nao_tem_permissao), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        btnSetor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.tem_permissao("gerenciar_setores", getContext()))
                {
                    Intent myIntent = new Intent(getContext(),ListaSetorActivity.class);
                    startActivity(myIntent);
                }
                else
                {
                    Snackbar.make(view, getString(R.string.nao_tem_permissao), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        btnCentro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.tem_permissao("gerenciar_centros", getContext()))
                {
                    Intent myIntent = new Intent(getContext(),ListaCentroActivity.class);
                    startActivity(myIntent);
                }
                else
                {
                    Snackbar.make(view, getString(R.string.nao_tem_permissao), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // Asset list access is gated by gerenciar_ativos; when it is denied, no activity is
        // started.
        btnAtivos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.tem_permissao("gerenciar_ativos", getContext()))
                {
                    Intent myIntent = new Intent(getContext(),ListaAtivosActivity.class);
                    startActivity(myIntent);
                }
                else
                {
                    Snackbar.make(view, getString(R.string.nao_tem_permissao), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // Keys are passed exactly as written, so changing the text here changes which permission
        // is checked.
        btnMaodeobra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.tem_permissao("gerenciar_maodeobras", getContext()))
                {
                    Intent myIntent = new Intent(getContext(),ListaMaodeobraActivity.class);
                    startActivity(myIntent);
                }
                else
                {
                    Snackbar.make(view, getString(R.string.nao_tem_permissao), Snackbar.LENGTH_LONG).show();
                }
            }

        });

        // The user list is gated by gerenciar_usuarios, with the same denial message as the other
        // guarded buttons.
        btnUsuario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.tem_permissao("gerenciar_usuarios", getContext()))
                {
                    Intent myIntent = new Intent(getContext(),ListaUsuarioActivity.class);
                    startActivity(myIntent);
                }
                else
                {
                    Snackbar.make(view, getString(R.string.nao_tem_permissao), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // gerenciar_preventiva gates the preventive list; on denial the message is anchored on
        // this button.
        btnPreventiva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.tem_permissao("gerenciar_preventiva", getContext()))
                {
                    Intent myIntent = new Intent(getContext(),ListaPreventivasActivity.class);
                    startActivity(myIntent);
                }
                else
                {
                    Snackbar.make(view, getString(R.string.nao_tem_permissao), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // There is no tem_permissao check, so the SS list opens for every user who reaches this
        // menu, as do the OS and checklist buttons below.
        btnSs.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(getContext(), ListaSssActivity.class);
                startActivity(myIntent);
            }
        });

        btnOs.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(getContext(), ListaOssActivity.class);
                startActivity(myIntent);
            }
        });

        btnChecklist.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(getContext(), ListaChecklistActivity.class);
                startActivity(myIntent);
            }
        });

        // The report buttons use rel_ keys instead of gerenciar_ ones: rel_horas here and
        // rel_qtdos for RelOsActivity below.
        btnRelhorastrab.setOnClickListener( new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               if (Utils.tem_permissao("rel_horas", getContext())) {
                   Intent myIntent = new Intent(getContext(), RelHorasTrabActivity.class);
                   startActivity(myIntent);
               } else {
                   Snackbar.make(view, getString(R.string.nao_tem_permissao), Snackbar.LENGTH_LONG).show();
               }
           }
       });

        // The second report follows the same pattern, with its own key and target activity.
        btnRelqtd.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.tem_permissao("rel_qtdos", getContext())) {
                    Intent myIntent = new Intent(getContext(), RelOsActivity.class);
                    startActivity(myIntent);
                } else {
                    Snackbar.make(view, getString(R.string.nao_tem_permissao), Snackbar.LENGTH_LONG).show();
                }
            }
        });


        // All listeners are attached before the view is returned, so every button works as soon as
        // the view is shown.
        return view;
    }
}
