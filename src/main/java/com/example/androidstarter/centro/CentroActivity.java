/*
 * Form for creating or editing a Centro record (shown as a cost centre). A Centro parcelable extra
 * selects edit mode and pre-fills the fields; without it the form creates a new record. Department
 * and sector are picked in query activities started for result with request code 200.
 * onActivityResult tells the two apart by a type extra and stores their ids in id_departamento and
 * id_setor. Save runs valida and then editar or cadastrar, which POST the form, show a toast and
 * finish on success.
 */
package com.example.androidstarter.centro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Centro;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.querys.QueryDepartamentoActivity;
import com.example.androidstarter.querys.QuerySetorActivity;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class CentroActivity extends AppCompatActivity {
    private Button btn_salvar, btn_cancelar, btn_departamento, btn_setor;
    private EditText et_codigo, et_descricao, et_departamento, et_setor;
    private Switch switch_hori, switch_ativo;
    /**
     * Null means create mode; btn_salvar checks it to choose between editar and cadastrar.
     */
    private Centro model = null;
    private ProgressDialog pd;
    private Usuario usuario;
    /**
     * Ids sent with each save. They are 0 until chosen, and clearing a field resets them to 0.
     */
    private int id_departamento = 0, id_setor = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_centro);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        et_codigo = findViewById(R.id.et_codigo);
        et_descricao = findViewById(R.id.et_descricao);
        btn_salvar = findViewById(R.id.btn_salvar);
        btn_cancelar = findViewById(R.id.btn_cancelar);
        et_departamento = findViewById(R.id.et_departamento);
        btn_departamento = findViewById(R.id.btn_departamento);
        et_setor = findViewById(R.id.et_setor);
        btn_setor = findViewById(R.id.btn_setor);

        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        usuario = Utils.get_usuario(getBaseContext());
        //resgatando dados
        if (getIntent().getExtras() != null) {
            this.model = getIntent().getExtras().getParcelable(getString(R.string.model));
        }
        // Must run after model is read from the extras, or the fields stay empty in edit mode.
        carrega_dados();

        btn_salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (valida()) {
                    if (model != null) {
                        editar();
                    } else {
                        cadastrar();
                    }
                }
            }
        });
        botoes_busca();
    }

    /**
     * Shows the department and sector as "code - description" while keeping their ids in the
     * fields that are actually sent.
     */
    public void carrega_dados() {
        if (model != null) {
            et_codigo.setText(model.getCodigo());
            et_descricao.setText(model.getDescricao());
            et_departamento.setText(model.getDept_codigo() + " - " + model.getDept_desc());
            id_departamento = model.getId_departamento();
            et_setor.setText(model.getSet_codigo() + " - " + model.getSet_desc());
            id_setor = model.getId_setor();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts a form-encoded body with the record id. Text fields go through Uri.encode; the ids are
     * appended as plain ints.
     */
    public void editar() {
        String codigo = et_codigo.getText().toString();
        String descricao = et_descricao.getText().toString();

        //instanciando os dialogos
        pd = new ProgressDialog(CentroActivity.this);
        // The non-cancelable dialog stays up while get() waits, and the finally block dismisses it
        // even when the request throws.
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.AGUARDE));
        pd.show();

        // These defaults mean that a failed request shows erro_servidor and keeps the form open.
        String message = getString(R.string.erro_servidor);
        int status = 2;
        RetrieveHttp retrieveHttp = new RetrieveHttp();
        try {
            JSONObject jsonObject = retrieveHttp.execute(getString(R.string.servidor_key) + "/editar_centro", "POST", "id=" + model.getId() + "&codigo=" + Uri.encode(codigo) + "&descricao=" + Uri.encode(descricao) + "&id_cliente=" + usuario.getId_cliente() + "&id_departamento=" + id_departamento + "&id_setor=" + id_setor, usuario.getAuth_token()).get();
            System.out.println(jsonObject);
            status = (Integer) jsonObject.get("status");
            message = Utils.retornaString(status, "editar", getBaseContext());
            // retornaString returns a format string whose placeholder is filled with the
            // centro_custo label.
            message = String.format(message, getString(R.string.centro_custo));
        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        } finally {
            pd.dismiss();
        }
        // The activity finishes only when status is below 2 (0 or 1). Any other status, including
        // the default 2, leaves the form open for another try.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        //finaliza a activity caso seja editado
        if (status < 2)
            finish();
    }

    /**
     * Same flow as editar, but it posts to cadastrar_centro without an id.
     */
    public void cadastrar() {
        String codigo = et_codigo.getText().toString();
        String descricao = et_descricao.getText().toString();

        //instanciando os dialogos
        pd = new ProgressDialog(CentroActivity.this);
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.AGUARDE));
        pd.show();

        String message = getString(R.string.erro_servidor);
        int status = 2;
        RetrieveHttp retrieveHttp = new RetrieveHttp();
        try {
            JSONObject jsonObject = retrieveHttp.execute(getString(R.string.servidor_key) + "/cadastrar_centro", "POST", "id_cliente=" + usuario.getId_cliente() + "&codigo=" + Uri.encode(codigo) + "&descricao=" + Uri.encode(descricao) + "&id_departamento=" + id_departamento + "&id_setor=" + id_setor, usuario.getAuth_token()).get();
            System.out.println(jsonObject);
            status = (Integer) jsonObject.get("status");
            message = Utils.retornaString(status, "cadastrar", getBaseContext());
            message = String.format(message, getString(R.string.centro_custo));
        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        } finally {
            pd.dismiss();
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        //finaliza a activity caso seja cadastrado
        if (status < 2)
            finish();
    }

    /**
     * Checks all four fields without stopping early, so every empty field shows its error at once.
     * Department and sector are checked by their text, not by their ids.
     */
    public boolean valida() {
        Boolean flag = true;
        if (et_codigo.getText().toString().isEmpty()) {
            String message = String.format(getString(R.string.campo_vazio), getString(R.string.codigo));
            et_codigo.setError(message);
            flag = false;
        }
        if (et_descricao.getText().toString().isEmpty()) {
            String message = String.format(getString(R.string.campo_vazio), getString(R.string.descricao));
            et_descricao.setError(message);
            flag = false;
        }
        if (et_departamento.getText().toString().isEmpty()) {
            String message = String.format(getString(R.string.campo_vazio), getString(R.string.departamento));
            et_departamento.setError(message);
            flag = false;
        }
        if (et_setor.getText().toString().isEmpty()) {
            String message = String.format(getString(R.string.campo_vazio), getString(R.string.setor));
            et_setor.setError(message);
            flag = false;
        }
        return flag;
    }

    /**
     * Each button clears its field and id. Tapping the field itself opens the matching query
     * screen, and both screens use request code 200.
     */
    public void botoes_busca() {
        btn_departamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_departamento.setText("");
                id_departamento = 0;
            }
        });
        et_departamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CentroActivity.this, QueryDepartamentoActivity.class);
                startActivityForResult(intent, 200);
            }
        });
        btn_setor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_setor.setText("");
                id_setor = 0;
            }
        });
        et_setor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CentroActivity.this, QuerySetorActivity.class);
                startActivityForResult(intent, 200);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both queries share request code 200, so the type extra read below decides which field is
        // filled. Any other type value leaves the form unchanged.
        if (resultCode == RESULT_OK && requestCode == 200 && data != null) {
            String type = data.getExtras().getString(getString(R.string.type_query));
            int id = data.getExtras().getInt(getString(R.string.id_query));
            String descricao = data.getExtras().getString(getString(R.string.dsc_query));
            switch (type) {
                case "departamento":
                    et_departamento.setText(descricao);
                    id_departamento = id;
                    break;
                case "setor":
                    // A sector result also carries its department, which overwrites any department
                    // chosen earlier.
                    String departamento = data.getExtras().getString(getString(R.string.dept_dsc));
                    // This local hides the field, so the assignment below needs "this." to update
                    // the stored id.
                    int id_departamento = data.getExtras().getInt(getString(R.string.dept_id));
                    et_setor.setText(descricao);
                    id_setor = id;
                    et_departamento.setText(departamento);
                    this.id_departamento = id_departamento;
                    break;
            }
        }
    }
}
