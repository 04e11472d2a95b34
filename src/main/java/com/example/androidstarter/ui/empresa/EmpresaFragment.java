/*
 * Shows the client company record of the stored user and, for profile 2, lets it be edited and
 * saved. onCreateView reads the user through Utils.get_usuario, calls carrega_cliente to fetch the
 * record by the user's id_cliente and fills twelve fields from it; a failed load shows an error
 * and leaves the screen. For profile 2 the update button validates every field and passes the
 * values to salvar_empresa, which posts them and reports the server's answer in a Snackbar. Other
 * profiles see the fields disabled and both buttons hidden. Both network calls wait for their
 * result while a non-cancelable progress dialog is shown.
 */
package com.example.androidstarter.ui.empresa;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.example.androidstarter.MainActivity;
import com.example.androidstarter.R;
import com.example.androidstarter.models.Cliente;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.utils.MaskEditUtil;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; the user, the client and the views live only as locals of onCreateView and in
 * the click listeners that capture them.
 */
public class EmpresaFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_empresa, container, false);

        // Resets the static logout counter kept on MainActivity. HomeFragment sets home to true,
        // so setting it false here shows that this screen, not the home menu, was the last of the
        // two created.
        MainActivity.logoutCount = 0;
        MainActivity.home = false;
        final EditText et_descricao = view.findViewById(R.id.et_descricao);
        final EditText et_cnpj = view.findViewById(R.id.et_cnpj);
        final EditText et_email = view.findViewById(R.id.et_email);
        final EditText et_endereco = view.findViewById(R.id.et_endereco);
        final EditText et_cidade = view.findViewById(R.id.et_cidade);
        final EditText et_estado = view.findViewById(R.id.et_estado);
        final EditText et_pais = view.findViewById(R.id.et_pais);
        final EditText et_bairro = view.findViewById(R.id.et_bairro);
        final EditText et_cep = view.findViewById(R.id.et_cep);
        final EditText et_nome = view.findViewById(R.id.et_nome);
        final EditText et_numero = view.findViewById(R.id.et_numero);
        final EditText et_telefone = view.findViewById(R.id.et_telefone);
        Button btnAtualizar = view.findViewById(R.id.btn_atualizar);
        Button btnCancelar = view.findViewById(R.id.btn_cancelar);

        // máscara do CNPJ
        et_cnpj.addTextChangedListener(MaskEditUtil.mask(et_cnpj, "##.###.###/####-##"));

        Gson gson = new Gson();
        // Null when no user is stored; then nothing is loaded, the form stays empty and the
        // buttons get no click listeners.
        Usuario usuario = Utils.get_usuario(getContext());

        if (usuario != null) {
            // Blocks until the server answers, so the fields below are filled before the view is
            // returned.
            Cliente cliente = carrega_cliente(usuario,gson);

            if (cliente != null) {
                et_descricao.setText(cliente.getDescricao());
                et_bairro.setText(cliente.getBairro());
                et_cnpj.setText(cliente.getCnpj_cpf());
                et_email.setText(cliente.getEmail());
                et_endereco.setText(cliente.getEndereco());
                et_cidade.setText(cliente.getCidade());
                et_estado.setText(cliente.getEstado());
                et_pais.setText(cliente.getPais());
                et_cep.setText(cliente.getCep());
                et_nome.setText(cliente.getNome_responsavel());
                // String.valueOf is needed because setText with an int would treat the number as a
                // resource id.
                et_numero.setText(String.valueOf(cliente.getNumero()));
                et_telefone.setText(cliente.getTelefone());

            } else {
                // A null client means the request failed or the status was not 1. The form stays
                // empty and the screen is left; the message goes on the container, as this view is
                // not attached yet.
                Snackbar.make(container, getString(R.string.erro_servidor), Snackbar.LENGTH_LONG).show();
                getActivity().onBackPressed();
            }

            // Only profile 2 gets an editable form. The check uses the user loaded above, so the
            // choice is fixed for the life of this view.
            if (usuario.getId_perfil() == 2) {
                btnAtualizar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Values are read when the button is clicked, not when the view is built,
                        // so the user's edits are what gets saved.
                        String descricao = et_descricao.getText().toString(), bairro = et_bairro.getText().toString(),
                                cnpj = et_cnpj.getText().toString(), email = et_email.getText().toString(), endereco = et_endereco.getText().toString(),
                                cidade = et_cidade.getText().toString(), estado = et_estado.getText().toString(), pais = et_pais.getText().toString(),
                                cep = et_cep.getText().toString(), nome_responsavel = et_nome.getText().toString(), telefone = et_telefone.getText().toString();
                        // campo vazio é tratado pela validação abaixo
                        int numero = !et_numero.getText().toString().matches("\\d{1,9}") ? 0 : Integer.valueOf(et_numero.getText().toString());

                        // Each check below runs on its own and only clears this flag, so one click
                        // marks every empty field at once rather than stopping at the first.
                        Boolean valid = true;

                        // The error text is the campo_vazio string with the field's label inserted
                        // by String.format, here the descricao label.
                        if (et_descricao.getText().toString().isEmpty()) {
                            String str = String.format(getString(R.string.campo_vazio),getString(R.string.descricao));
                            et_descricao.setError(str);
                            valid = false;
                        }

                        if (et_bairro.getText().toString().isEmpty()) {
                            String str = String.format(getString(R.string.campo_vazio),getString(R.string.bairro));
                            et_bairro.setError(str);
                            valid = false;
                        }

                        if (et_cnpj.getText().toString().isEmpty()) {
                            String str = String.format(getString(R.string.campo_vazio),getString(R.string.CNPJ));
                            et_cnpj.setError(str);
                            valid = false;
                        }

                        if (et_email.getText().toString().isEmpty()) {
                            String str = String.format(getString(R.string.campo_vazio),getString(R.string.email));
                            et_email.setError(str);
                            valid = false;
                        }

                        if (et_endereco.getText().toString().isEmpty()) {
                            String str = String.format(getString(R.string.campo_vazio),getString(R.string.endereco));
                            et_endereco.setError(str);
                            valid = false;
                        }

                        if (et_cidade.getText().toString().isEmpty()) {
                            String str = String.format(getString(R.string.campo_vazio),getString(R.string.cidade));
                            et_cidade.setError(str);
                            valid = false;
                        }

                        if (et_estado.getText().toString().isEmpty()) {
                            String str = String.format(getString(R.string.campo_vazio),getString(R.string.estado));
                            et_estado.setError(str);
                            valid = false;
                        }

                        if (et_pais.getText().toString().isEmpty()) {
                            String str = String.format(getString(R.string.campo_vazio),getString(R.string.pais));
                            et_pais.setError(str);
                            valid = false;
                        }

                        if (et_cep.getText().toString().isEmpty()) {
                            String str = String.format(getString(R.string.campo_vazio),getString(R.string.cep));
                            et_cep.setError(str);
                            valid = false;
                        }

                        if (et_nome.getText().toString().isEmpty()) {
                            String str = String.format(getString(R.string.campo_vazio),getString(R.string.nome_responsavel));
                            et_nome.setError(str);
                            valid = false;
                        }

                        // Empty and malformed numbers get different messages. "" fails the first
                        // test, while "12a" or the ten-digit "1234567890" is not empty but fails
                        // the regex and gets numero_invalido.
                        if (et_numero.getText().toString().isEmpty()) {
                            String str = String.format(getString(R.string.campo_vazio),getString(R.string.numero));
                            et_numero.setError(str);
                            valid = false;
                        } else if (!et_numero.getText().toString().matches("\\d{1,9}")) {
                            // Up to nine digits always fits in the int parsed above.
                            et_numero.setError(getString(R.string.numero_invalido));
                            valid = false;
                        }

                        if (et_telefone.getText().toString().isEmpty()) {
                            String str = String.format(getString(R.string.campo_vazio),getString(R.string.telefone));
                            et_telefone.setError(str);
                            valid = false;
                        }

                        // The save happens only when all twelve fields are non-empty and the number
                        // is valid, so the placeholder 0 is never sent.
                        if (valid)
                            salvar_empresa(descricao, bairro, cnpj, email, endereco, cidade, estado, pais, usuario, cep, nome_responsavel, numero, telefone);
                    }
                    });

                // Cancel only leaves the screen and saves nothing. It is wired only for profile 2
                // because other profiles have the button hidden.
                btnCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getActivity().onBackPressed();
                    }
                });
                } else {
                // Other profiles get a read-only view: both buttons are hidden and every field is
                // disabled, so values can be seen but not changed.
                btnAtualizar.setVisibility(View.GONE);
                btnCancelar.setVisibility(View.GONE);

                et_descricao.setEnabled(false);
                et_bairro.setEnabled(false);
                et_cnpj.setEnabled(false);
                et_email.setEnabled(false);
                et_endereco.setEnabled(false);
                et_cidade.setEnabled(false);
                et_estado.setEnabled(false);
                et_pais.setEnabled(false);
                et_cep.setEnabled(false);
                et_nome.setEnabled(false);
                et_numero.setEnabled(false);
                et_telefone.setEnabled(false);
            }
            }
            return view;
    }

    /**
     * Fetches the client by the user's id_cliente with the user's auth token. It returns the
     * Gson-parsed data object when status is 1. Any other status, or an ExecutionException,
     * InterruptedException or JSONException, gives null.
     */
    public Cliente carrega_cliente(Usuario usuario, Gson gson) {

        final ProgressDialog progress = new ProgressDialog(getContext());
        // The user cannot dismiss the dialog, so it stays until the finally block closes it after
        // the request, whether the request succeeded or threw.
        progress.setCancelable(false);
        progress.setMessage(getResources().getString(R.string.AGUARDE));
        progress.show();

        RetrieveHttp retrieveHttp = new RetrieveHttp();
        JSONObject objResposta;

        // With id_cliente 7, for example, the path after the servidor_key base is
        // /clientes/get_cliente?id=7.
        String url = getString(R.string.servidor_key) +"/clientes/get_cliente?id=" + usuario.getId_cliente();

        try {
            // A GET sends an empty body. get() waits for the request to finish, which is why
            // ExecutionException and InterruptedException are caught.
            objResposta = retrieveHttp.execute(url, "GET", "", usuario.getAuth_token()).get();

            System.out.println(objResposta);

            Cliente cliente = null;

            Integer status = (Integer) objResposta.get("status");

            if (status == 1) {
                // data is turned back into a string so Gson can map its keys onto Cliente's
                // fields.
                cliente = gson.fromJson(String.valueOf(objResposta.getJSONObject("data")), Cliente.class);
            }

            return cliente;

        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        }

        finally {
            progress.dismiss();
        }

        return null;
    }



    /**
     * Posts the edited values to /clientes/editar_cliente. Unlike carrega_cliente it returns
     * nothing and reports the outcome only through a Snackbar on this fragment's view.
     */
    public void salvar_empresa(String descricao, String bairro, String cnpj, String email, String endereco, String cidade, String estado, String pais, Usuario usuario, String cep, String nome_responsavel,int numero, String telefone) {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setCancelable(false);
        progress.setMessage(getResources().getString(R.string.AGUARDE));
        progress.show();

        RetrieveHttp retrieveHttp = new RetrieveHttp();

        JSONObject objResposta = null;
        // msg stays erro_servidor if an exception is caught.
        String msg = getString(R.string.erro_servidor);

        try {
            // Fields are joined into a form body, each typed value encoded, with id taken from the
            // user's id_cliente, and the user's auth token is passed.
            objResposta = retrieveHttp.execute(getString(R.string.servidor_key) + "/clientes/editar_cliente", "POST", "id=" + usuario.getId_cliente() + "&descricao=" + Uri.encode(descricao) +"&bairro=" + Uri.encode(bairro) +
                    "&cnpj_cpf=" + Uri.encode(cnpj) +"&endereco=" + Uri.encode(endereco) + "&cidade=" + Uri.encode(cidade) + "&estado=" + Uri.encode(estado) + "&pais=" + Uri.encode(pais) + "&email=" + Uri.encode(email) +
                    "&cep=" + Uri.encode(cep) + "&nome_responsavel=" + Uri.encode(nome_responsavel) +"&numero="+numero+"&telefone="+Uri.encode(telefone), usuario.getAuth_token()).get();
            System.out.println(objResposta);

            // Utils.retornaString maps this status, with the action name editar_cliente, to the
            // message that is shown.
            Integer status = (Integer) objResposta.get("status");
            msg = Utils.retornaString(status, "editar_cliente", getContext());

        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        }

        finally {
            progress.dismiss();
        }

        // Shown after the dialog is dismissed, on success and on error alike.
        Snackbar.make(getView(), msg, Snackbar.LENGTH_LONG).show();
    }

}
