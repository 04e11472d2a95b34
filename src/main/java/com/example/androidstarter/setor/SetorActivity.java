/*
 * Edits an existing Setor or creates a new one through a form with a code, a description and a
 * department picked on a query screen. onCreate binds the views, reads an optional Setor from the
 * intent extras and fills the form from it. The save button validates the form, then calls editar
 * when a model was passed and cadastrar otherwise. Both send a form-encoded POST through
 * RetrieveHttp and wait for the result. They then show a toast built from the returned status and
 * close the screen when that status is below 2. The department id is kept in id_departamento,
 * which is set from the model or the query result, or cleared to 0.
 */
package com.example.androidstarter.setor;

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
import com.example.androidstarter.models.Setor;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.querys.QueryDepartamentoActivity;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class SetorActivity extends AppCompatActivity {

    private ProgressDialog pd;
    private EditText et_codigo, et_descricao, et_departamento;
    private Button btn_salvar, btn_cancelar, btn_departamento;
    private Usuario usuario;
    /**
     * Stays null when the screen opens for a new record; a non-null value makes save call editar
     * instead of cadastrar and supplies the id sent on edit.
     */
    private Setor model = null;
    private Switch switch_ativo, switch_hori;
    /**
     * Department id sent with every save; starts at 0, and the clear button resets it to 0.
     */
    private int  id_departamento = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setor);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        et_codigo = findViewById(R.id.et_codigo);
        et_descricao = findViewById(R.id.et_descricao);
        btn_salvar = findViewById(R.id.btn_salvar);
        btn_cancelar = findViewById(R.id.btn_cancelar);
        et_departamento = findViewById(R.id.et_departamento);
        btn_departamento = findViewById(R.id.btn_departamento);

        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Supplies the client id and auth token that both requests send.
        usuario = Utils.get_usuario(getBaseContext());

        if (getIntent().getExtras() != null) {
            // The Setor is looked up under the text of the model string resource; without extras
            // the model stays null and the screen works in create mode.
            model = getIntent().getExtras().getParcelable(getString(R.string.model));
        }

        // Must run after the model is read, otherwise the form stays empty in edit mode.
        carrega_dados();

        btn_salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
     * Copies the model into the form; the department field shows code and description joined by "
     * - ", so code 3 and description "Sales" display as "3 - Sales". Does nothing when no model
     * was passed.
     */
    public void carrega_dados() {
        if (model != null) {
            et_codigo.setText(model.getCodigo());
            et_descricao.setText(model.getDescricao());
            et_departamento.setText(model.getDept_codigo()+" - "+model.getDept_desc());
            id_departamento = model.getId_departamento();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)        //Botão Up/Home
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the current field values with the model's id to editar_setor. It relies on model being
     * non-null, which the save button guarantees.
     */
    public void editar() {
        String codigo = et_codigo.getText().toString();
        String descricao = et_descricao.getText().toString();

        // The dialog cannot be cancelled and is dismissed in finally, so it closes whether the
        // request succeeds or throws.
        pd = new ProgressDialog(SetorActivity.this);
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.AGUARDE));
        pd.show();

        String mensagem = getString(R.string.erro_servidor);
        RetrieveHttp retrieveHttp = new RetrieveHttp();
        JSONObject jsonObject;
        int status = 2; //Número referente à mensagem de Erro

        try {
            String url = getString(R.string.servidor_key) + "/editar_setor";

            // get() waits for the request, so the toast and the finish check below see the final
            // status. The typed field values are encoded into the body.
            jsonObject = retrieveHttp.execute(
                    url,
                    "POST",
                    "id=" + model.getId() +
                            "&codigo=" + Uri.encode(codigo) +
                            "&descricao=" + Uri.encode(descricao) +
                            "&id_cliente=" + usuario.getId_cliente() +
                            "&id_departamento=" + id_departamento,
                    usuario.getAuth_token()
            ).get();

            System.out.println(jsonObject);
            // A missing key or a non-integer value ends up in the catch, which leaves status at 2
            // and the message erro_servidor.
            status = (int) jsonObject.get("status");

            //Toast de Resposta
            mensagem = String.format(Utils.retornaString(status, "editar", getBaseContext()), getString(R.string.setor));
        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        } finally {
            pd.dismiss();
        }
        Toast.makeText(this, mensagem, Toast.LENGTH_LONG).show();
        // Only a status below 2 closes the screen. The default 2 and any higher value keep the
        // form open so the user can see the error and try again.
        if (status < 2) {
            finish();
        }
    }

    /**
     * Follows the same flow as editar but posts to cadastrar_setor without an id; the messages are
     * built with the "cadastrar" key.
     */
    public void cadastrar() {
        String codigo = et_codigo.getText().toString();
        String descricao = et_descricao.getText().toString();

        pd = new ProgressDialog(SetorActivity.this);
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.AGUARDE));
        pd.show();

        String mensagem = getString(R.string.erro_servidor);
        RetrieveHttp retrieveHttp = new RetrieveHttp();
        JSONObject jsonObject;
        int status = 2; //Número referente à mensagem de Erro
        try {
            String url = getString(R.string.servidor_key) + "/cadastrar_setor";

            jsonObject = retrieveHttp.execute(
                    url,
                    "POST",
                    "id_cliente=" + usuario.getId_cliente() +
                    "&codigo=" + Uri.encode(codigo) +
                    "&descricao=" + Uri.encode(descricao) +
                    "&id_departamento=" + id_departamento,
                    usuario.getAuth_token()
            ).get();

            System.out.println(jsonObject);
            status = (int) jsonObject.get("status");

            //Toast de Resposta
            mensagem = String.format(Utils.retornaString(status, "cadastrar", getBaseContext()), getString(R.string.setor));
        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        } finally {
            pd.dismiss();
        }
        Toast.makeText(this, mensagem, Toast.LENGTH_LONG).show();
        if (status < 2) {
            finish();
        }
    }

    /**
     * Checks all three fields without stopping at the first failure, so every empty field shows
     * its own error at once. The department check looks at the field text, which the clear button
     * empties together with the id.
     */
    public boolean valida() {
        Boolean valido = true;
        if (et_codigo.getText().toString().isEmpty()) {
            String msg = String.format(getString(R.string.campo_vazio), getString(R.string.codigo));
            et_codigo.setError(msg);
            valido = false;
        }
        if (et_descricao.getText().toString().isEmpty()) {
            String msg = String.format(getString(R.string.campo_vazio), getString(R.string.descricao));
            et_descricao.setError(msg);
            valido = false;
        }
        if (et_departamento.getText().toString().isEmpty()) {
            String msg = String.format(getString(R.string.campo_vazio), getString(R.string.departamento));
            et_departamento.setError(msg);
            valido = false;
        }
        return valido;
    }
    //================= ATALHOS (LEGENDAS) DE CAMPOS ===============================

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
            public void onClick(View v) {
                Intent intent = new Intent(SetorActivity.this, QueryDepartamentoActivity.class);
                startActivityForResult(intent, 200);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request 200 is used; a cancelled query leaves the current
        // department unchanged.
        if (resultCode == RESULT_OK && requestCode == 200) {
            if (data != null) {
                String tipo = data.getExtras().getString(getString(R.string.type_query));
                int id = data.getExtras().getInt(getString(R.string.id_query));
                String dsc = data.getExtras().getString(getString(R.string.dsc_query));

                // Only the "departamento" query type updates the form; any other type is ignored.
                switch (tipo) {
                    case "departamento":
                        et_departamento.setText(dsc);
                        id_departamento = id;
                        break;
                }
            }
        }
    }
}
