/*
 * Binds the e-mail and password fields that valida and entrar both read. The enter button calls
 * entrar only when valida returns true, and the register button opens ClienteActivity instead.
 * entrar posts the encoded form to /usuarios/login through RetrieveHttp and waits for the answer.
 * It stores the returned data object and modulos array under their keys, then toasts the status
 * and, on 1, moves on.
 */
package com.example.androidstarter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.androidstarter.cliente.ClienteActivity;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * E-mail and password login. On status 1 the user and the client's modules are stored and the home
 * screen opens; every status is told with Utils.retornaString(status, "login").
 */
public class LoginActivity extends AppCompatActivity {
    private EditText et_email;
    private EditText et_senha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        et_email = findViewById(R.id.et_email);
        et_senha = findViewById(R.id.et_senha);
        Button btn_entrar = findViewById(R.id.btn_entrar);
        Button btn_cadastrar = findViewById(R.id.btn_cadastrar);

        btn_entrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // valida runs first, so an incomplete form never reaches the server; it returns
                // false after setting each failing field's error.
                if (valida())
                    entrar();
            }
        });
        btn_cadastrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, ClienteActivity.class));
            }
        });
    }

    /**
     * Checks every field, so all errors show at once.
     */
    public boolean valida() {
        boolean resp = true;

        // The format check sits in an else, so an empty e-mail shows only the empty-field error;
        // the invalid-e-mail error is set when Utils.validateEmailFormat returns true.
        if (et_email.getText().toString().isEmpty()) {
            et_email.setError(String.format(getString(R.string.campo_vazio), getString(R.string.email)));
            resp = false;
        } else if (Utils.validateEmailFormat(et_email.getText().toString())) {
            et_email.setError(getString(R.string.email_invalido));
            resp = false;
        }

        if (et_senha.getText().toString().isEmpty()) {
            et_senha.setError(String.format(getString(R.string.campo_vazio), getString(R.string.senha)));
            resp = false;
        }

        return resp;
    }

    public void entrar() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.AGUARDE));
        progressDialog.show();
        // Starts at 2, so when the request or its parsing throws, the message for 2 is the one
        // shown and no screen change follows.
        int status = 2;
        // get() blocks until the task's answer arrives; Uri.encode keeps an '&' or '=' typed in
        // either field from splitting the form body.
        try {
            // No token yet: the server hands one out with the user.
            JSONObject resposta = new RetrieveHttp().execute(getString(R.string.servidor_key) + "/usuarios/login", "POST",
                    "email=" + Uri.encode(et_email.getText().toString()) + "&senha=" + Uri.encode(et_senha.getText().toString()), null).get();
            status = (int) resposta.get("status");
            if (status == 1) {
                // commit writes before returning, so the user and modules are stored by the time
                // MainActivity is started below.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putString(getString(R.string.usuario_key), resposta.getJSONObject("data").toString())
                        .putString(getString(R.string.modulo_key), resposta.getJSONArray("modulos").toString())
                        .commit();
            }
        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        } finally {
            // In finally so the non-cancelable dialog goes away on failure too.
            progressDialog.dismiss();
        }

        Toast.makeText(getApplicationContext(), Utils.retornaString(status, "login", getBaseContext()), Toast.LENGTH_LONG).show();
        if (status == 1) {
            // finish removes the login screen, so back from MainActivity does not return to it.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
