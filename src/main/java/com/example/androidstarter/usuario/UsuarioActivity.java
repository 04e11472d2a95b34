/*
 * Provides one screen that both creates and edits a system user: name, e-mail, phone, active flag,
 * a linked employee and department, and a set of permission checkboxes. Edit mode is chosen when
 * the launching intent carries a parcelable user model; otherwise the screen starts empty in
 * create mode. Employee and department are picked through separate query screens whose results
 * come back through onActivityResult and are kept as numeric ids. On save, the form is validated
 * and sent as a URL-encoded POST, together with the logged-in user's auth token. The server's
 * status code is then turned into a message shown in a Snackbar.
 */
package com.example.androidstarter.usuario;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.querys.QueryDepartamentoActivity;
import com.example.androidstarter.querys.QueryFuncionarioActivity;
import com.example.androidstarter.utils.MaskEditUtil;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class UsuarioActivity extends AppCompatActivity {
    /**
     * Logged-in user, read from Utils in onCreate. It supplies the auth token for every request
     * and the client id for new users.
     */
    private Usuario usuario;
    /**
     * User being edited; it stays null in create mode, and that null is what the save button
     * checks to choose between editing and creating.
     */
    private Usuario usuarioEdicao = null;
    private EditText et_email, et_nome, et_telefone, et_senha, et_confsenha, et_funcionario, et_departamento;
    private TextInputLayout til_senha, til_conf_senha;
    private Button btn_salvar, btn_cancelar, btn_funcionario, btn_departamento;
    private CheckBox cb_gerenciarusuarios, cb_gerenciarprev, cb_gerenciarmaodeobras, cb_gerenciarativos, cb_gerenciarss, cb_gerenciaros, cb_aprovacaoss;
    private CheckBox cb_gerenciardepartamentos, cb_gerenciarcheck, cb_gerenciarsetores, cb_gerenciarcentros;
    private CheckBox cb_relhorascheck, cb_reloscheck, cb_concluiros;
    private Switch switch_ativo;
    private ProgressDialog pd;
    /**
     * Ids of the chosen department and employee, where 0 means none is selected; both requests
     * then leave out the matching parameter.
     */
    private int id_departamento, id_funcionario;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usuario);
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        et_email = findViewById(R.id.et_email);
        et_nome = findViewById(R.id.et_nome);
        et_telefone = findViewById(R.id.et_telefone);
        // Formats the phone number as the user types, using the mask pattern, so the stored text
        // includes the parentheses, space and dash.
        et_telefone.addTextChangedListener(MaskEditUtil.mask(et_telefone,"(##) #####-####"));
        et_senha = findViewById(R.id.et_senha);
        et_confsenha = findViewById(R.id.et_confsenha);
        et_funcionario = findViewById(R.id.et_funcionario);
        et_departamento = findViewById(R.id.et_departamento);
        switch_ativo = findViewById(R.id.switch_ativo);
        cb_aprovacaoss = findViewById(R.id.aprova_reprova_ss);
        cb_concluiros = findViewById(R.id.concluir_os);
        cb_gerenciardepartamentos = findViewById(R.id.gerenciar_departamentos);
        cb_gerenciarsetores = findViewById(R.id.gerenciar_setores);
        cb_gerenciarcentros = findViewById(R.id.gerenciar_centro);
        cb_gerenciarativos = findViewById(R.id.gerenciar_ativos);
        cb_gerenciarmaodeobras = findViewById(R.id.gerenciar_maodeobras);
        cb_gerenciaros = findViewById(R.id.gerenciar_os);
        cb_gerenciarss = findViewById(R.id.gerenciar_ss);
        cb_gerenciarusuarios = findViewById(R.id.gerenciar_usuarios);
        cb_gerenciarprev = findViewById(R.id.gerenciar_preventivas);
        cb_gerenciarcheck = findViewById(R.id.gerenciar_checklist);
        cb_relhorascheck = findViewById(R.id.rel_horas);
        cb_reloscheck = findViewById(R.id.rel_qtdos);
        btn_salvar = findViewById(R.id.btn_salvar);
        btn_cancelar = findViewById(R.id.btn_cancelar);
        btn_funcionario = findViewById(R.id.btn_funcionario);
        btn_departamento = findViewById(R.id.btn_departamento);
        til_senha = findViewById(R.id.til_senha);
        til_conf_senha = findViewById(R.id.til_confsenha);

        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Must be loaded before either save path runs, since both read the auth token from it.
        usuario = Utils.get_usuario(getBaseContext());

        // The model extra is read before set_usuario runs, because set_usuario decides between
        // edit and create mode by whether it is null.
        if (getIntent().getExtras() != null){
            usuarioEdicao = getIntent().getExtras().getParcelable(getString(R.string.model));
        }

        // The form is filled only after every view has been bound above; calling it earlier would
        // touch unassigned fields.
        set_usuario();
        botoes_busca();


        btn_salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation covers only name and e-mail; password checks happen inside
                // cadastrar_usuario, because the password fields are hidden in edit mode.
                if(valida()){
                    if (usuarioEdicao != null){
                        editar_usuario(v);
                    } else{
                        cadastrar_usuario(v);
                    }
                }
            }
        });

    }

    /**
     * Copies the edited user's data into the form and ticks one checkbox for each permission name
     * found in its permissions. In create mode it only switches the active flag on by default.
     */
    public void set_usuario() {
        if(usuarioEdicao != null){
            System.out.println(usuarioEdicao.getFunc_dsc());
            et_email.setText(usuarioEdicao.getEmail());
            et_nome.setText(usuarioEdicao.getNome());
            et_telefone.setText(usuarioEdicao.getTelefone());
            id_funcionario = usuarioEdicao.getId_funcionario();
            et_funcionario.setText(usuarioEdicao.getFunc_dsc());
            id_departamento = usuarioEdicao.getId_departamento();
            // The department label is built as "code - description", and only when a department id
            // is set, so a user with id 0 keeps an empty field.
            if(id_departamento != 0) et_departamento.setText(usuarioEdicao.getDept_cod() + " - " + usuarioEdicao.getDept_dsc());
            if (usuarioEdicao.getAtivo().equals("S")){
                switch_ativo.setChecked(true);
            }else{
                switch_ativo.setChecked(false);
            }
            // Permissions are matched by name with contains, and boxes are only ever ticked here,
            // never cleared; a fresh layout starts with them unticked.
            if(usuarioEdicao.getPerms() != null){
                if(usuarioEdicao.getPerms().contains("aprova_reprova_ss"))cb_aprovacaoss.setChecked(true);
                if(usuarioEdicao.getPerms().contains("gerenciar_usuarios"))cb_gerenciarusuarios.setChecked(true);
                if(usuarioEdicao.getPerms().contains("gerenciar_ativos"))cb_gerenciarativos.setChecked(true);
                if(usuarioEdicao.getPerms().contains("gerenciar_ss")) cb_gerenciarss.setChecked(true);
                if(usuarioEdicao.getPerms().contains("gerenciar_os")) cb_gerenciaros.setChecked(true);
                if(usuarioEdicao.getPerms().contains("concluir_os")) cb_concluiros.setChecked(true);
                if(usuarioEdicao.getPerms().contains("gerenciar_maodeobras")) cb_gerenciarmaodeobras.setChecked(true);
                if(usuarioEdicao.getPerms().contains("gerenciar_preventivas")) cb_gerenciarprev.setChecked(true);
                if(usuarioEdicao.getPerms().contains("gerenciar_departamentos")) cb_gerenciardepartamentos.setChecked(true);
                if(usuarioEdicao.getPerms().contains("gerenciar_checklists")) cb_gerenciarcheck.setChecked(true);
                if(usuarioEdicao.getPerms().contains("gerenciar_setores")) cb_gerenciarsetores.setChecked(true);
                if(usuarioEdicao.getPerms().contains("gerenciar_centros")) cb_gerenciarcentros.setChecked(true);
                if(usuarioEdicao.getPerms().contains("rel_horas")) cb_relhorascheck.setChecked(true);
                if(usuarioEdicao.getPerms().contains("rel_qtdos")) cb_reloscheck.setChecked(true);
            }
            // Password fields are hidden when editing; editar_usuario never sends a password, so
            // changing it is not possible from this screen.
            til_conf_senha.setVisibility(View.GONE);
            til_senha.setVisibility(View.GONE);

            // Profile 2 always holds every permission and cannot be deactivated
            if (usuarioEdicao.getId_perfil() == 2){
                cb_aprovacaoss.setChecked(true);
                cb_aprovacaoss.setEnabled(false);
                cb_gerenciarusuarios.setChecked(true);
                cb_gerenciarusuarios.setEnabled(false);
                cb_gerenciarativos.setChecked(true);
                cb_gerenciarativos.setEnabled(false);
                cb_gerenciarss.setChecked(true);
                cb_gerenciarss.setEnabled(false);
                cb_gerenciaros.setChecked(true);
                cb_gerenciaros.setEnabled(false);
                cb_concluiros.setChecked(true);
                cb_concluiros.setEnabled(false);
                cb_gerenciarmaodeobras.setChecked(true);
                cb_gerenciarmaodeobras.setEnabled(false);
                cb_gerenciarprev.setChecked(true);
                cb_gerenciarprev.setEnabled(false);
                cb_gerenciardepartamentos.setChecked(true);
                cb_gerenciardepartamentos.setEnabled(false);
                cb_gerenciarcheck.setChecked(true);
                cb_gerenciarcheck.setEnabled(false);
                cb_gerenciarsetores.setChecked(true);
                cb_gerenciarsetores.setEnabled(false);
                cb_gerenciarcentros.setChecked(true);
                cb_gerenciarcentros.setEnabled(false);
                cb_relhorascheck.setChecked(true);
                cb_relhorascheck.setEnabled(false);
                cb_reloscheck.setChecked(true);
                cb_reloscheck.setEnabled(false);
                switch_ativo.setEnabled(false);
            }


        }else{
            // New users default to active, so saving without touching the switch sends ativo=S.
            switch_ativo.setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow acts like the back button; super is still called afterwards for
        // every item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the edited fields, with the perfil id copied unchanged from the edited model, and
     * shows the server's answer. The call blocks on get() until the HTTP task finishes, and the
     * progress dialog covers the screen during that time.
     */
    public void editar_usuario(View v){
        String nome = et_nome.getText().toString();
        String telefone = et_telefone.getText().toString();
        String email = et_email.getText().toString();
        String ativo = switch_ativo.isChecked() ? "S" : "N";
        String perms = getPerms();
        pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.AGUARDE));
        pd.show();
        RetrieveHttp retrieveHttp = new RetrieveHttp();
        String params = "";
        // Optional ids are added only when set. For example, employee 7 with no department gives
        // "&id_funcionario=7".
        if (id_funcionario != 0) {
            params += ("&id_funcionario=" + id_funcionario);
        }
        if (id_departamento != 0) {
            params += ("&id_departamento=" + id_departamento);
        }
        // Starts as the generic error text and is replaced only if a status is read from the
        // response; on a caught exception the user sees this default.
        String mensagem = getString(R.string.editarusuario_erro);
        try {
            JSONObject obj = retrieveHttp.execute(getString(R.string.servidor_key) + "/usuarios/editar_usuario",
                    "POST",
                    "id=" + usuarioEdicao.getId() +
                            "&email=" + codificar(email) +
                            "&nome=" + codificar(nome) +
                            "&telefone=" + codificar(telefone) +
                            "&perms=" + codificar(perms) +
                            "&ativo=" + ativo +
                            "&id_perfil=" + usuarioEdicao.getId_perfil() +
                            params,
                    usuario.getAuth_token()).get();
            System.out.println(obj);
            int status = (int)obj.get("status");
            // Utils maps the numeric status, under the "editar_usuario" key, to a message text.
            mensagem = Utils.retornaString(status, "editar_usuario", getBaseContext());
        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        } finally {
            // The dialog is closed in finally, so it goes away whether the request succeeded or
            // threw one of the caught exceptions.
            pd.dismiss();
        }
        Snackbar.make(v, mensagem, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Creates a user under the logged-in user's client id. Unlike editing, it requires a password
     * that matches its confirmation before any request is made.
     */
    public void cadastrar_usuario(View v){
        String nome = et_nome.getText().toString();
        String email = et_email.getText().toString();
        String telefone = et_telefone.getText().toString();
        String ativo = switch_ativo.isChecked() ? "S" : "N";
        String senha = et_senha.getText().toString();
        String confsenha = et_confsenha.getText().toString();
        String perms = getPerms();

        // An empty password marks the field with an error and stops; the match check below is then
        // not reached.
        if(et_senha.getText().toString().isEmpty()){
            String s = String.format(getString(R.string.campo_vazio), getString(R.string.senha));
            et_senha.setError(s);
            return;
        }
        // Compares the two password fields exactly, case and spaces included; a mismatch shows a
        // Snackbar instead of a field error.
        if(!senha.equals(confsenha)){
            Snackbar.make(v, getString(R.string.senhadiferente), Snackbar.LENGTH_LONG).show();
            return;
        }

        pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.AGUARDE));
        pd.show();
        RetrieveHttp retrieveHttp = new RetrieveHttp();
        String params = "";
        if (id_funcionario != 0) {
            params += ("&id_funcionario=" + id_funcionario);
        }
        if (id_departamento != 0) {
            params += ("&id_departamento=" + id_departamento);
        }
        String mensagem = getString(R.string.cadastrarusuario_erro);
        try {
            JSONObject obj = retrieveHttp.execute(getString(R.string.servidor_key) + "/usuarios/cadastrar_usuario",
                    "POST",
                    "id_cliente=" + usuario.getId_cliente() +
                            "&email=" + codificar(email) +
                            "&nome=" + codificar(nome) +
                            "&telefone=" + codificar(telefone) +
                            "&senha=" + codificar(senha) +
                            "&ativo=" + ativo +
                            "&perms=" + codificar(perms) +
                            params,
                    usuario.getAuth_token()).get();
            System.out.println(obj);
            int status = (int)obj.get("status");
            // Same status-to-message mapping as editing, under the "cadastrar_usuario" key.
            mensagem = Utils.retornaString(status, "cadastrar_usuario", getBaseContext());
        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        } finally {
            pd.dismiss();
        }
        Snackbar.make(v, mensagem, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Encodes a value as a UTF-8 form component. UTF-8 support is required on every Java platform,
     * so the checked exception is rethrown unchecked instead of being handled.
     */
    private static String codificar(String valor) {
        try {
            return URLEncoder.encode(valor, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks every field instead of stopping at the first failure, so the name and e-mail errors
     * can appear together; it returns false if any check failed.
     */
    public boolean valida(){
        boolean resultado = true;
        if (et_nome.getText().toString().isEmpty()){
            String s = String.format(getString(R.string.campo_vazio), getString(R.string.nome));
            et_nome.setError(s);
            resultado = false;
        }
        if (et_email.getText().toString().isEmpty()){
            String s = String.format(getString(R.string.campo_vazio), getString(R.string.email));
            et_email.setError(s);
            resultado = false;
        } else if (Utils.validateEmailFormat(et_email.getText().toString())){
            et_email.setError(getString(R.string.email_invalido));
            resultado = false;
        }
        return resultado;
    }

    /**
     * Builds the permission string in a fixed order, with each name followed by a semicolon. With
     * "users" and "os" ticked the result is "gerenciar_usuarios;gerenciar_os;", and with nothing
     * ticked it is an empty string.
     */
    public String getPerms() {
        String perms = "";
        if(cb_gerenciarusuarios.isChecked()) perms += "gerenciar_usuarios;";
        if(cb_gerenciarativos.isChecked()) perms += "gerenciar_ativos;";
        if(cb_gerenciarmaodeobras.isChecked()) perms += "gerenciar_maodeobras;";
        if(cb_gerenciarss.isChecked())perms += "gerenciar_ss;";
        if(cb_gerenciaros.isChecked()) perms += "gerenciar_os;";
        if(cb_concluiros.isChecked()) perms += "concluir_os;";
        if(cb_aprovacaoss.isChecked()) perms += "aprova_reprova_ss;";
        if(cb_gerenciarprev.isChecked()) perms += "gerenciar_preventivas;";
        if(cb_gerenciardepartamentos.isChecked()) perms += "gerenciar_departamentos;";
        if(cb_gerenciarcheck.isChecked()) perms += "gerenciar_checklists;";
        if(cb_gerenciarsetores.isChecked()) perms += "gerenciar_setores;";
        if(cb_gerenciarcentros.isChecked()) perms += "gerenciar_centros;";
        if(cb_relhorascheck.isChecked()) perms += "rel_horas;";
        if(cb_reloscheck.isChecked()) perms += "rel_qtdos;";
        return perms;
    }

    /**
     * Each clear button empties its text field and resets its id to 0. Tapping a text field opens
     * the matching search screen instead.
     */
    public void botoes_busca(){

        btn_funcionario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_funcionario.setText("");
                id_funcionario = 0;
            }
        });

        et_funcionario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(UsuarioActivity.this, QueryFuncionarioActivity.class);
                // Both search screens use request code 200; onActivityResult tells them apart by
                // the type extra in the returned data, not by the code.
                startActivityForResult(it, 200);
            }
        });

        btn_departamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_departamento.setText("");
                id_departamento = 0;
            }
        });

        et_departamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(UsuarioActivity.this, QueryDepartamentoActivity.class);
                startActivityForResult(it, 200);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that were cancelled, have another request code, or carry no data are ignored,
        // and the current selection is kept.
        if (resultCode == RESULT_OK && requestCode == 200 && data != null) {
            String tipo = data.getExtras().getString(getString(R.string.type_query));
            int id = data.getExtras().getInt(getString(R.string.id_query));
            String dsc = data.getExtras().getString(getString(R.string.dsc_query));
            // Sets the description and id for the entity named by the type extra; any other type
            // value leaves both fields unchanged.
            switch (tipo){
                case "funcionario":
                    et_funcionario.setText(dsc);
                    id_funcionario = id;
                    break;
                case "departamento":
                    et_departamento.setText(dsc);
                    id_departamento = id;
                    break;
            }
        }
    }
}
