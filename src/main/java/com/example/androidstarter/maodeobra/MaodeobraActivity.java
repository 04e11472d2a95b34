/*
 * Form that creates or edits one labor record on the server. If the starting intent carries a
 * Maodeobra under the R.string.model key, its fields fill the form and saving calls
 * editar_maodeobra. Otherwise the form starts empty with ativo switched on, and saving calls
 * cadastrar_maodeobra. Both save paths run only after valida passes, send the fields as a
 * URL-encoded POST body and wait for the reply behind a progress dialog. They then show a toast
 * and close the screen when the returned status is below 2.
 */
package com.example.androidstarter.maodeobra;

import android.app.ProgressDialog;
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
import com.example.androidstarter.models.Maodeobra;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class MaodeobraActivity  extends AppCompatActivity{
    private EditText et_codigo;
    private EditText et_nome;
    private EditText et_funcao;
    private EditText et_area_executante;
    private Switch switch_ativo;
    private Usuario usuario;
    private Button btn_salvar;
    private Button btn_cancelar;
    private ProgressDialog pd;
    /**
     * Null means a new record. When editing, it is set from the intent extra, and its id
     * identifies the record in the edit request.
     */
    private Maodeobra maodeobra = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maodeobra);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        et_codigo = findViewById(R.id.et_codigo);
        et_nome = findViewById(R.id.et_nome);
        et_funcao = findViewById(R.id.et_funcao);
        et_area_executante = findViewById(R.id.et_area_executante);
        switch_ativo = findViewById(R.id.switch_ativo);

        btn_salvar = findViewById(R.id.btn_salvar);
        btn_cancelar = findViewById(R.id.btn_cancelar);

        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Read once here; both save methods use its id_cliente and auth token.
        usuario = Utils.get_usuario(getBaseContext());

        //se recebe uma máo-de-obra, ela é carregada no formulário
        if(getIntent().getExtras() != null) {
            maodeobra = getIntent().getExtras().getParcelable(getString(R.string.model));
        }

        if(maodeobra != null) {
            et_codigo.setText(maodeobra.getCodigo());
            et_nome.setText(maodeobra.getNome());
            et_funcao.setText(maodeobra.getFuncao());
            et_area_executante.setText(maodeobra.getArea_executante());
            // Only the exact value "S" turns the switch on; any other value leaves it off.
            if(maodeobra.getAtivo().equals("S"))
                switch_ativo.setChecked(true);
            else
                switch_ativo.setChecked(false);
        }
        else{
            // New records start as active.
            switch_ativo.setChecked(true);
        }

        btn_salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // valida marks every empty field before returning, so nothing is sent while any
                // field is empty.
                if(valida()) {
                    //se faz edição
                    if (maodeobra != null) {
                        editar_maodeobra();
                    } else {
                        cadastrar_maodeobra();
                    }
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }


    public void editar_maodeobra(){
        String codigo = et_codigo.getText().toString();
        String nome = et_nome.getText().toString();
        String funcao = et_funcao.getText().toString();
        String area_executante = et_area_executante.getText().toString();
        // The switch is sent as "S" when on and "N" when off, the same values onCreate reads back.
        String ativo = "N";
        if(switch_ativo.isChecked()){
            ativo = "S";
        }
        // Stays 2 if the request or parsing fails, which keeps the form open after the error
        // toast.
        int status = 2;
        pd = new ProgressDialog(MaodeobraActivity.this);
        // The dialog cannot be cancelled, so the user cannot dismiss it while the request blocks;
        // the finally block dismisses it.
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.AGUARDE));
        pd.show();

        // Shown when no status is read from the reply.
        String message = getString(R.string.erro_servidor);
        //Consultando a API
        RetrieveHttp retrieveHttp = new RetrieveHttp();
        try {
            // Uri.encode keeps characters such as & or = in user input inside their own form
            // parameter, and id selects the record to update.
            JSONObject jsonObject = retrieveHttp.execute(getString(R.string.servidor_key) + "/maodeobras/editar_maodeobra", "POST",
                    "id=" + maodeobra.getId() + "&nome=" + Uri.encode(nome) + "&funcao=" + Uri.encode(funcao) + "&area_executante=" + Uri.encode(area_executante) + "&ativo=" + ativo + "&codigo=" + Uri.encode(codigo)+ "&id_cliente="+usuario.getId_cliente(),
                    usuario.getAuth_token()).get();
            System.out.println(jsonObject);
            status = (int) jsonObject.get("status");
            message = Utils.retornaString(status, "editar", getBaseContext());
            // The status-specific message is formatted with the maodeobra label as its argument.
            message = String.format(message, getString(R.string.maodeobra));
        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        } finally {
            pd.dismiss();
        }

        Toast.makeText(MaodeobraActivity.this, message, Toast.LENGTH_LONG).show();

        // Status values below 2 close the form, including the success status 1. Values of 2 or
        // more keep it open so the user can retry.
        if (status < 2) {
            finish();
        }
    }

    public void cadastrar_maodeobra(){
        String codigo = et_codigo.getText().toString();
        String nome = et_nome.getText().toString();
        String funcao = et_funcao.getText().toString();
        String area_executante = et_area_executante.getText().toString();
        String ativo = "N";
        if(switch_ativo.isChecked()){
            ativo = "S";
        }
        int status = 2;
        pd = new ProgressDialog(MaodeobraActivity.this);
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.AGUARDE));
        pd.show();


        String message = getString(R.string.erro_servidor);
        RetrieveHttp retrieveHttp = new RetrieveHttp();
        try {
            // Same body as the edit request minus the id, sending the new record under usuario's
            // id_cliente.
            JSONObject jsonObject = retrieveHttp.execute(getString(R.string.servidor_key) + "/maodeobras/cadastrar_maodeobra", "POST",
                    "id_cliente=" + usuario.getId_cliente() + "&nome=" + Uri.encode(nome) + "&funcao=" + Uri.encode(funcao) + "&area_executante=" + Uri.encode(area_executante) + "&ativo=" + ativo + "&codigo=" + Uri.encode(codigo),
                    usuario.getAuth_token()).get();
            System.out.println(jsonObject);
            status = (int) jsonObject.get("status");
            message = Utils.retornaString(status, "cadastrar", getBaseContext());
            message = String.format(message, getString(R.string.maodeobra));
        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        } finally {
            pd.dismiss();
        }

        Toast.makeText(MaodeobraActivity.this, message, Toast.LENGTH_LONG).show();

        if (status < 2) {
            finish();
        }

    }

    public boolean valida(){
        //Valida formulário
        Boolean ok = true;

        // isEmpty rejects only zero-length text, so a field of spaces passes.
        if(et_codigo.getText().toString().isEmpty()){
            String message = String.format(getString(R.string.campo_vazio), getString(R.string.codigo));
            et_codigo.setError(message);
            ok = false;
        }
        // Checks continue after a failure, so every empty field gets its own error marker at once.
        if(et_nome.getText().toString().isEmpty()){
            String message = String.format(getString(R.string.campo_vazio), getString(R.string.nome));
            et_nome.setError(message);
            ok = false;
        }
        if(et_funcao.getText().toString().isEmpty()){
            String message = String.format(getString(R.string.campo_vazio), getString(R.string.funcao));
            et_funcao.setError(message);
            ok = false;
        }
        if(et_area_executante.getText().toString().isEmpty()){
            String message = String.format(getString(R.string.campo_vazio), getString(R.string.area_executante));
            et_area_executante.setError(message);
            ok = false;
        }

        return ok;
    }

}
