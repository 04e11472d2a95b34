/*
 * Provides a form screen that creates a new department or edits an existing one, depending on
 * whether the launching intent carries a Departamento. onCreate reads the logged-in Usuario and
 * the optional Departamento, prefills the fields through carrega_dados, and wires the save button.
 * On save, valida runs first; then editar or cadastrar sends a POST through RetrieveHttp and waits
 * for the result inside the click handler, behind a progress dialog that cannot be cancelled. The
 * returned status picks the toast text and decides whether the screen closes.
 */
package com.example.androidstarter.departamento;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Departamento;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class DepartamentoActivity extends AppCompatActivity {

    private EditText et_descricao, et_codigo;
    private Button btn_salvar, btn_cancelar;
    private ProgressDialog pd;

    private Usuario usuario;
    /**
     * Null means create mode. A value read from the intent switches saving to editar(), which uses
     * its id.
     */
    private Departamento departamento = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_departamento);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        et_codigo = findViewById(R.id.et_codigo);
        et_descricao = findViewById(R.id.et_descricao);
        btn_salvar = findViewById(R.id.btn_salvar);
        btn_cancelar = findViewById(R.id.btn_cancelar);

        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Supplies id_cliente and the auth token for every request, so editar and cadastrar assume
        // it is non-null.
        usuario = Utils.get_usuario(getBaseContext());
        if (getIntent().getExtras() != null) {
            // The key is the string resource model, the same key ListaDepartamentoActivity uses
            // with putExtra when a row is tapped.
            departamento = getIntent().getExtras().getParcelable(getString(R.string.model));
        }

        // Must run after departamento is read, or the fields stay empty in edit mode.
        carrega_dados();

        btn_salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No request is sent unless both fields are filled; valida has already marked any
                // empty field with an error.
                if (valida()) {
                    if (departamento != null) {
                        editar();
                    } else {
                        cadastrar();
                    }
                }
            }
        });
    }

    public void carrega_dados(){
        if(departamento != null){
            et_codigo.setText(departamento.getCodigo());
            et_descricao.setText(departamento.getDescricao());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow reuses back behaviour, so it closes the form without saving.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    public void editar() {
        String
                codigo = et_codigo.getText().toString(),
                descricao = et_descricao.getText().toString();

        int status;
        // Preset so that any failure before a response is parsed leaves the generic server error
        // as the toast text.
        String msg = getString(R.string.erro_servidor);

        pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.AGUARDE));
        pd.show();
        RetrieveHttp retrieveHttp = new RetrieveHttp();
        JSONObject jsonObject;
        try {
            // get() blocks until the request finishes, so status and msg are known before the
            // toast below. Field values are encoded into the body.
            jsonObject = retrieveHttp.execute(getString(R.string.servidor_key) + "/editar_departamento",
                    "POST", "id=" + departamento.getId() + "&codigo=" + Uri.encode(codigo) + "&descricao=" + Uri.encode(descricao) + "&id_cliente=" + usuario.getId_cliente(), usuario.getAuth_token()).get();
            System.out.println(jsonObject);
            status = (int) jsonObject.get("status");
            // retornaString chooses text for the status and the "editar" action; that text is then
            // used as a format pattern, with the department label as its argument.
            msg = Utils.retornaString(status, "editar", getBaseContext());
            msg = String.format(msg, getString(R.string.departamento));
        } catch (ExecutionException | InterruptedException | JSONException e) {
            // Any failure is forced to status 2. The screen then stays open with the entered
            // values and the toast shows erro_servidor.
            status = 2;
            e.printStackTrace();
        } finally {
            pd.dismiss();
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        // Status 0 or 1 closes the form, and the list screen's onResume then reloads from page 0.
        // Status 2 or higher, including the forced failure value, keeps the entered data on
        // screen.
        if (status < 2) {
            finish();
        }

    }

    /**
     * Follows the same flow as editar, but posts to cadastrar_departamento and sends no id, only
     * id_cliente, codigo and descricao.
     */
    public void cadastrar() {
        String
                codigo = et_codigo.getText().toString(),
                descricao = et_descricao.getText().toString();

        int status;
        String msg = getString(R.string.erro_servidor);

        pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.AGUARDE));
        pd.show();
        RetrieveHttp retrieveHttp = new RetrieveHttp();
        JSONObject jsonObject;
        try {
            jsonObject = retrieveHttp.execute(getString(R.string.servidor_key) + "/cadastrar_departamento",
                    "POST", "id_cliente=" + usuario.getId_cliente() + "&codigo=" + Uri.encode(codigo)  + "&descricao=" + Uri.encode(descricao), usuario.getAuth_token()).get();
            System.out.println(jsonObject);
            status = (int) jsonObject.get("status");
            msg = Utils.retornaString(status, "cadastrar", getBaseContext());
            msg = String.format(msg, getString(R.string.departamento));
        } catch (ExecutionException | InterruptedException | JSONException e) {
            // Uses the same forced failure status as editar, so the form stays open and shows
            // erro_servidor.
            status = 2;
            e.printStackTrace();
        } finally {
            pd.dismiss();
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        if (status < 2) {
            finish();
        }
    }

    /**
     * Checks both fields instead of stopping at the first empty one, so both errors can show at
     * once; for example, with both fields empty it sets two errors and returns false.
     */
    public boolean valida() {
        Boolean campos_ok = true;
        String msg_erro;
        if (et_codigo.getText().toString().isEmpty()) {
            msg_erro = String.format(getString(R.string.campo_vazio), getString(R.string.codigo));
            et_codigo.setError(msg_erro);
            campos_ok = false;
        }
        if (et_descricao.getText().toString().isEmpty()) {
            msg_erro = String.format(getString(R.string.campo_vazio), getString(R.string.descricao));
            et_descricao.setError(msg_erro);
            campos_ok = false;
        }
        return campos_ok;
    }
}
