/*
 * Shows a password reset form that checks the new password against its confirmation and, when both
 * checks pass, posts it with the stored user's id and auth token to the server's
 * /usuarios/redefinir_senha endpoint. onCreateView inflates the form and wires the button. The
 * click handler validates the fields and calls redefinir_senha, which shows a non-cancelable
 * progress dialog, waits for the response and reports the server's status as a Snackbar.
 */
package com.example.androidstarter.ui.redefinir;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.example.androidstarter.MainActivity;
import com.example.androidstarter.R;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class RedefinirFragment extends Fragment {

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Clears these static fields shared with MainActivity each time this view is created.
        MainActivity.logoutCount = 0;
        MainActivity.home = false;

        View view = inflater.inflate(R.layout.fragment_redefinir, container, false);

        final EditText et_senha = view.findViewById(R.id.et_senha);
        final EditText et_confsenha = view.findViewById(R.id.et_confsenha);
        Button btnRedefinir = view.findViewById(R.id.btn_redefinir);
        // The user is read once, when the view is built, and is captured by the click listener, so
        // every reset from this view uses that same user.
        final Usuario usuario = Utils.get_usuario(getContext());

        btnRedefinir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String senha = et_senha.getText().toString();
                String confSenha = et_confsenha.getText().toString();
                // Both checks run even if the first one fails, so an empty password can show its
                // field error and the mismatch Snackbar together. The request goes out only when
                // neither check has cleared this flag.
                Boolean retorno = true;

                if (et_senha.getText().toString().isEmpty()) {
                    String mensagem = String.format(getString(R.string.campo_vazio), getString(R.string.senha));
                    et_senha.setError(mensagem);
                    retorno = false;
                }
                if (!senha.equals(confSenha)) {
                    Snackbar.make(getView(), getString(R.string.senhadiferente), Snackbar.LENGTH_LONG).show();
                    retorno = false;
                }

                if(retorno)
                    redefinir_senha(senha, usuario);
            }
        });

        return view;
    }

    public void redefinir_senha(String senha, final Usuario usuario){
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.AGUARDE));
        progressDialog.show();
        // Stays erro_servidor if the request or the parsing throws.
        String mensagem = getString(R.string.erro_servidor);
        RetrieveHttp retrieveHttp = new RetrieveHttp();
        try {
            // execute(...).get() waits for the task's JSONObject. The password is URI-encoded so
            // that characters such as & or = cannot break the form body.
            JSONObject res = retrieveHttp.execute(getString(R.string.servidor_key)+"/usuarios/redefinir_senha",
                    "POST", "id="+usuario.getId()+"&senha="+Uri.encode(senha), usuario.getAuth_token()).get();
            System.out.println(res);

            int status = (int) res.get("status");
            // Utils.retornaString turns the numeric status into the message shown below, keyed by
            // the redefinir_senha action.
            mensagem = Utils.retornaString(status,"redefinir_senha",getContext());
        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        } finally {
            // Dismissing the dialog in finally removes it whether the try block ends normally or
            // by exception.
            progressDialog.dismiss();
        }
        Snackbar.make(getView(), mensagem, Snackbar.LENGTH_LONG).show();
    }
}
