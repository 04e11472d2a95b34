/*
 * Collects a client's registration data from a form, checks it in valida and posts it to the
 * server in salvar; a returned status of 1 opens LoginActivity. The document-number field switches
 * between the person mask "###.###.###-##" and the company mask "##.###.###/####-##" as the radio
 * buttons are tapped. The watcher currently attached is kept in tw, so it can be removed before
 * the new one is added. Phone and postal code get fixed masks once in onCreate.
 * SalvarOnConsumeListener calls salvar directly after a successful consume, without running valida
 * first.
 */
package com.example.androidstarter.cliente;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.example.androidstarter.LoginActivity;
import com.example.androidstarter.R;
import com.example.androidstarter.utils.MaskEditUtil;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;
import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ClienteActivity extends AppCompatActivity {
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private EditText et_descricao;
    private EditText et_bairro;
    private EditText et_cnpj;
    private EditText et_email;
    private EditText et_endereco;
    private EditText et_cidade;
    private EditText et_estado;
    private EditText et_pais;
    private EditText et_cep;
    private EditText et_nome;
    private EditText et_numero;
    private EditText et_telefone;
    private EditText et_senha;
    private EditText et_confsenha;
    private Button btn_cadastrar;
    private Button btn_cancelar;
    private RadioButton rb_pf;
    private RadioButton rb_pj;
    private Gson gson = new Gson();
    /**
     * Holds the mask watcher now attached to et_cnpj, so it can be detached; without that, two
     * masks would both rewrite the field's text.
     */
    private TextWatcher tw;
    private BillingClient billingClient;
    private List<SkuDetails> produtos;
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cliente);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = sharedPreferences.edit();

        et_descricao = findViewById(R.id.et_descricao);
        et_cnpj = findViewById(R.id.et_cnpj);
        et_email = findViewById(R.id.et_email);
        et_endereco = findViewById(R.id.et_endereco);
        et_cidade = findViewById(R.id.et_cidade);
        et_estado = findViewById(R.id.et_estado);
        et_pais = findViewById(R.id.et_pais);
        et_bairro = findViewById(R.id.et_bairro);
        et_cep = findViewById(R.id.et_cep);
        et_nome = findViewById(R.id.et_nome);
        et_numero = findViewById(R.id.et_numero);
        et_telefone = findViewById(R.id.et_telefone);
        et_senha = findViewById(R.id.et_senha);
        et_confsenha = findViewById(R.id.et_confsenha);
        btn_cadastrar = findViewById(R.id.btn_cadastrar);
        btn_cancelar = findViewById(R.id.btn_cancelar);
        rb_pf = findViewById(R.id.rb_pf);
        rb_pj = findViewById(R.id.rb_pj);

        // salvar runs only when valida reports that every check passed.
        btn_cadastrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (valida())
                    salvar();
            }
        });
        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The company mask is attached first, before either radio button has been tapped.
        tw = MaskEditUtil.mask(et_cnpj, "##.###.###/####-##");
        et_cnpj.addTextChangedListener(tw);

        rb_pf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the current watcher before adding the new one keeps exactly one mask on
                // the field.
                et_cnpj.removeTextChangedListener(tw);
                tw = MaskEditUtil.mask(et_cnpj, "###.###.###-##");
                et_cnpj.addTextChangedListener(tw);

            }
        });
        rb_pj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_cnpj.removeTextChangedListener(tw);
                tw = MaskEditUtil.mask(et_cnpj, "##.###.###/####-##");
                et_cnpj.addTextChangedListener(tw);
            }
        });
        // These watchers are never swapped, so they are not kept in fields.
        et_telefone.addTextChangedListener(MaskEditUtil.mask(et_telefone, "(##) #####-####"));
        et_cep.addTextChangedListener(MaskEditUtil.mask(et_cep, "#####-###"));
    }


    /**
     * The up arrow behaves like back; other items go straight to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);

    }


    /**
     * Reads every field, builds a form-encoded POST body and waits on the request with get(),
     * while a non-cancelable ProgressDialog is shown. The dialog is dismissed in finally, and a
     * status of 1 then opens the login screen.
     */
    public void salvar() {
        String descricao = et_descricao.getText().toString();
        String bairro = et_bairro.getText().toString();
        String cpf_cnpj = et_cnpj.getText().toString();
        String email = et_email.getText().toString();
        String endereco = et_endereco.getText().toString();
        String cidade = et_cidade.getText().toString();
        String estado = et_estado.getText().toString();
        String pais = et_pais.getText().toString();
        String cep = et_cep.getText().toString();
        String nome_responsavel = et_nome.getText().toString();
        // valida has already checked that this field holds one to nine digits, so it fits in an int.
        int numero = Integer.valueOf(et_numero.getText().toString());
        String telefone = et_telefone.getText().toString();
        String senha = et_senha.getText().toString();

        // Any state other than rb_pf checked, including neither button checked, sends type 2.
        int tipo_pessoa;
        if (rb_pf.isChecked()) {
            tipo_pessoa = 1;
        } else {
            tipo_pessoa = 2;
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.AGUARDE));
        progressDialog.show();
        // Stays 2 when the request throws, so no navigation happens.
        int status = 2;
        try {
            RetrieveHttp retrieveHttp = new RetrieveHttp();
            JSONObject finalResult;
            // Each text value goes through Uri.encode, so an & or = typed by the user cannot split
            // the body; "A&B" is sent as "A%26B". tipo_pessoa and numero are numbers and are
            // appended as they are, and null is passed where the checklist request passes a token.
            finalResult = retrieveHttp.execute(getString(R.string.servidor_key) + "/clientes/cadastrar_cliente", "POST", "descricao=" + Uri.encode(descricao) + "&senha=" + Uri.encode(senha) + "&tipo_cliente=" + tipo_pessoa + "&bairro=" + Uri.encode(bairro) + "&cnpj_cpf=" + Uri.encode(cpf_cnpj) + "&endereco=" + Uri.encode(endereco) + "&cidade=" + Uri.encode(cidade) + "&estado=" + Uri.encode(estado) + "&pais=" + Uri.encode(pais) + "&email=" + Uri.encode(email) + "&cep=" + Uri.encode(cep) + "&nome_responsavel=" + Uri.encode(nome_responsavel) + "&numero=" + numero + "&telefone=" + Uri.encode(telefone), null).get();

            System.out.println(finalResult);

            status = (Integer) finalResult.get("status");

            // Utils.retornaString picks a message template for this status and the "cadastrar"
            // action, and it is filled with the usuario label; a toast appears for any status the
            // server returns.
            String msg = Utils.retornaString(status, "cadastrar", getBaseContext());
            msg = String.format(msg, getString(R.string.usuario));
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            progressDialog.dismiss();
        }

        // The login screen is opened on top, since finish is not called here.
        if (status == 1) {
            startActivity(new Intent(this, LoginActivity.class));
        }

    }

    /**
     * Runs every check instead of stopping at the first failure, so all field errors show at once.
     * Each empty field gets campo_vazio filled with that field's label, and the result is true
     * only when no check failed.
     */
    public boolean valida() {
        boolean resp = true;
        String msg;

        if (et_descricao.getText().toString().isEmpty()) {
            msg = String.format(getString(R.string.campo_vazio), getString(R.string.descricao));
            et_descricao.setError(msg);
            resp = false;
        }

        if (et_bairro.getText().toString().isEmpty()) {
            msg = String.format(getString(R.string.campo_vazio), getString(R.string.bairro));
            et_bairro.setError(msg);
            resp = false;
        }

        if (et_cnpj.getText().toString().isEmpty()) {
            msg = String.format(getString(R.string.campo_vazio), getString(R.string.CNPJ));
            et_cnpj.setError(msg);
            resp = false;
        }

        if (et_email.getText().toString().isEmpty()) {
            msg = String.format(getString(R.string.campo_vazio), getString(R.string.email));
            et_email.setError(msg);
            resp = false;
        } else if (Utils.validateEmailFormat(et_email.getText().toString())) {
            msg = getString(R.string.email_invalido);
            et_email.setError(msg);
            resp = false;
        }

        if (et_endereco.getText().toString().isEmpty()) {
            msg = String.format(getString(R.string.campo_vazio), getString(R.string.endereco));
            et_endereco.setError(msg);
            resp = false;
        }

        if (et_cidade.getText().toString().isEmpty()) {
            msg = String.format(getString(R.string.campo_vazio), getString(R.string.cidade));
            et_cidade.setError(msg);
            resp = false;
        }

        if (et_estado.getText().toString().isEmpty()) {
            msg = String.format(getString(R.string.campo_vazio), getString(R.string.estado));
            et_estado.setError(msg);
            resp = false;
        }

        if (et_pais.getText().toString().isEmpty()) {
            msg = String.format(getString(R.string.campo_vazio), getString(R.string.pais));
            et_pais.setError(msg);
            resp = false;
        }

        if (et_cep.getText().toString().isEmpty()) {
            msg = String.format(getString(R.string.campo_vazio), getString(R.string.cep));
            et_cep.setError(msg);
            resp = false;
        }

        if (et_nome.getText().toString().isEmpty()) {
            msg = String.format(getString(R.string.campo_vazio), getString(R.string.nome_responsavel));
            et_nome.setError(msg);
            resp = false;
        }

        if (et_numero.getText().toString().isEmpty()) {
            msg = String.format(getString(R.string.campo_vazio), getString(R.string.numero));
            et_numero.setError(msg);
            resp = false;
        } else if (!et_numero.getText().toString().matches("\\d{1,9}")) {
            // Up to nine digits always fits in the int that salvar parses.
            msg = getString(R.string.numero_invalido);
            et_numero.setError(msg);
            resp = false;
        }

        if (et_telefone.getText().toString().isEmpty()) {
            msg = String.format(getString(R.string.campo_vazio), getString(R.string.telefone));
            et_telefone.setError(msg);
            resp = false;
        }

        if (et_senha.getText().toString().isEmpty()) {
            msg = String.format(getString(R.string.campo_vazio), getString(R.string.senha));
            et_senha.setError(msg);
            resp = false;
        }

        // The mismatch is reported with a toast, not setError; two empty fields compare equal and
        // pass here, which the empty-password check above catches.
        if (!et_senha.getText().toString().equals(et_confsenha.getText().toString())) {

            Toast.makeText(getApplicationContext(), getString(R.string.senhadiferente), Toast.LENGTH_LONG).show();
            resp = false;
        }

        return resp;
    }

}
