/*
 * Shows a form for creating or editing a service order, then sends it to the server with a POST.
 * onCreate chooses the mode from the launching intent: a parcelable Os means edit, and none means
 * create. In create mode the logged-in user becomes the requester. The id_* fields are shared
 * state: the lookup screens opened by botoes_busca fill them through onActivityResult, the clear
 * buttons reset them to 0, and valida plus editar_os or cadastrar_os read them when the user
 * saves. A successful edit returns the updated Os to the caller, while a successful create just
 * closes the screen.
 */
package com.example.androidstarter.os;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Os;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.querys.QueryAtivoActivity;
import com.example.androidstarter.querys.QueryFuncionarioActivity;
import com.example.androidstarter.querys.QueryPreventivaActivity;
import com.example.androidstarter.querys.QueryTipoOsActivity;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each form value is held twice: as display text in an EditText and as a numeric id or date string
 * in a field. Only the fields are sent to the server, so any change to one must keep the other in
 * step.
 */
public class OsActivity extends AppCompatActivity {

    private EditText et_ativo, et_funcionario, et_osdescricao, et_solicitante, et_tipoos, et_preventiva, et_data_execucao;
    private Button btn_ativo, btn_cancelar, btn_funcionario, btn_salvar, btn_solicitante, btn_tipoos, btn_preventiva;
    private LinearLayout ll_preventiva, ll_solicitante;
    private Usuario usuario; //Guarda o token do usuario logado
    /**
     * Non-null only in edit mode. onCreate and the save button both use it to choose between
     * editing and creating.
     */
    private Os os;
    /**
     * Scheduled date in the yyyy-MM-dd HH:mm:ss form sent to the server. It stays null until a
     * date is picked, a preventiva is chosen or an edited Os already has one.
     */
    private String dt_programada = null;
    /**
     * An id of 0 means nothing is selected, because the clear buttons reset ids to 0.
     * periodicidade is a number of days, added to today when a preventiva is chosen.
     */
    private int  id_ativo, id_funcionario, id_solicitante, id_tipoos, id_preventiva, periodicidade;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_os);
        // The action bar can be missing, depending on the theme, so the Up arrow is only enabled
        // when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        et_ativo = findViewById(R.id.et_ativo);
        et_funcionario = findViewById(R.id.et_funcionario);
        et_osdescricao = findViewById(R.id.et_osdescricao);
        et_solicitante = findViewById(R.id.et_solicitante);
        et_tipoos = findViewById(R.id.et_tipoos);
        et_preventiva = findViewById(R.id.et_preventiva);
        et_data_execucao = findViewById(R.id.et_data_execucao);
        btn_ativo = findViewById(R.id.btn_ativo);
        btn_cancelar = findViewById(R.id.btn_cancelar);
        btn_funcionario = findViewById(R.id.btn_funcionario);
        btn_salvar = findViewById(R.id.btn_salvar);
        btn_solicitante = findViewById(R.id.btn_solicitante);
        btn_tipoos = findViewById(R.id.btn_tipoos);
        btn_preventiva = findViewById(R.id.btn_preventiva);
        ll_preventiva = findViewById(R.id.ll_preventiva);
        ll_solicitante = findViewById(R.id.ll_solicitante);

        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // Loaded before the mode check because create mode needs usuario.getId(), and both save
        // methods need the auth token.
        usuario = Utils.get_usuario(getBaseContext());

        if (getIntent().getExtras() != null){
            //Editar
            os = getIntent().getExtras().getParcelable(getString(R.string.model));
        }

        if(os != null) {
            et_solicitante.setText(os.getSoli_nome());
            // An Os with no funcionario leaves that field empty instead of showing "null - null".
            if(os.getFunc_codigo() != null){
                et_funcionario.setText(os.getFunc_codigo() + " - " + os.getFunc_nome());
            }
            et_ativo.setText(os.getAtiv_codi() + " - " + os.getAtiv_desc());
            et_tipoos.setText(os.getTipo());
            // Likewise an Os with no preventiva leaves its field empty.
            if(os.getPrev_codigo() != null){
                et_preventiva.setText(os.getPrev_codigo() + " - " + os.getPrev_desc());
            }
            et_osdescricao.setText(os.getOs_descricao());
            // Copies the stored ids so that saving without touching a lookup sends the Os's
            // current values.
            id_solicitante = os.getId_solicitante();
            id_funcionario = os.getId_funcionario();
            id_tipoos = os.getId_tipo_os();
            id_ativo = os.getId_ativo();
            id_preventiva = os.getId_preventiva();
            // The preventiva section starts hidden and is only shown for tipo 2, which matches the
            // tipo 2 rule in valida().
            if(id_tipoos == 2){
                ll_preventiva.setVisibility(View.VISIBLE);
            }

            if(os.getDt_programada() != null){
                dt_programada = os.getDt_programada();
                // The server value is kept as-is in dt_programada, and only the text shown on
                // screen goes through Utils.dataBD_PTBR.
                et_data_execucao.setText(Utils.dataBD_PTBR(os.getDt_programada(),true));
            }

            // For tipo 3 the type can be neither cleared nor looked up again in edit mode.
            if(id_tipoos == 3){
                et_tipoos.setEnabled(false);
                btn_tipoos.setEnabled(false);
            }

            // The requester is fixed when editing, so its field is disabled and its clear button
            // is hidden.
            et_solicitante.setEnabled(false);
            btn_solicitante.setVisibility(View.GONE);
        } else {
            // A new order is always filed under the logged-in user, so the requester row is
            // hidden.
            id_solicitante = usuario.getId();
            ll_solicitante.setVisibility(View.GONE);
        }

        // Lookup and clear listeners are attached only after the ids above are set, so they start
        // from the loaded values.
        botoes_busca();

        btn_salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Nothing is sent unless valida() passes. Editing or creating is then chosen by
                // whether an Os was loaded.
                if(valida()) {
                    if (os != null){
                        editar_os();
                    }else{
                        cadastrar_os();
                    }
                }
            }
        });

    }

    // Codifica o valor para envio no corpo do formulario
    private String codifica(String valor){
        // If the encoding is rejected, the raw text is sent unencoded instead of failing the save.
        try {
            return URLEncoder.encode(valor, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return valor;
        }
    }

    /**
     * Sends the form with the Os id to /oss/editar_os. On a status below 2 it copies the sent
     * values into the Os and returns it to the caller.
     */
    public void editar_os(){
        String osdescricao = et_osdescricao.getText().toString();

        // The dialog is not cancelable so the user cannot change the form while the request runs.
        // finally always dismisses it.
        pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.AGUARDE));
        pd.show();

        JSONObject jo;
        // Starts at 2, a failure value, so an exception leaves the screen open with the generic
        // server-error message.
        int status = 2;
        String mensagem = getString(R.string.erro_servidor);
        String urlParams = "";

        RetrieveHttp http = new RetrieveHttp();

        // Optional values are only added when set. For example, with no date and funcionario 0,
        // neither dt_programada nor id_funcionario is sent, while id_preventiva is always sent
        // even when it is 0.
        if(dt_programada != null) {
            urlParams += "&dt_programada=" + dt_programada;
        }

        if(id_funcionario != 0) {
            urlParams += "&id_funcionario=" + id_funcionario;
        }

        try {
            // The description is the only value URL-encoded, because it is free text. get() waits
            // for the server's JSON before the code goes on.
            jo = http.execute(getString(R.string.servidor_key) + "/oss/editar_os","POST","id=" + os.getId() + "&id_solicitante=" + id_solicitante + "&id_ativo=" + id_ativo + "&id_tipo_os=" + id_tipoos + "&os_descricao=" + codifica(osdescricao) + "&id_preventiva=" + id_preventiva + urlParams, usuario.getAuth_token()).get();
            System.out.println(jo);

            // The server's status code selects the message from Utils.retornaString. The message
            // is then formatted with the os label.
            status = (int) jo.get("status");
            mensagem = Utils.retornaString(status,"editar", getBaseContext());
            mensagem = String.format(mensagem, getString(R.string.os));

        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        } finally {
            pd.dismiss();
        }

        Toast.makeText(this, mensagem, Toast.LENGTH_LONG).show();
        // Only a status below 2 counts as success. For any other status the screen stays open with
        // its values.
        if (status < 2){
            Intent intent = new Intent();

            // Copying the sent values back lets the caller refresh its copy without fetching it
            // again. Display names such as Func_nome are not updated here.
            os.setId_solicitante(id_solicitante);
            os.setId_ativo(id_ativo);
            os.setId_funcionario(id_funcionario);
            os.setId_tipo_os(id_tipoos);
            os.setOs_descricao(osdescricao);
            os.setId_preventiva(id_preventiva);
            os.setDt_programada(dt_programada);

            // The plain "model" key is used here, while onCreate reads the Os under
            // R.string.model.
            intent.putExtra("model", os);

            setResult(RESULT_OK, intent);
            finish();
        }

    }

    /**
     * Same request flow as editar_os, but to /oss/cadastrar_os. It adds the client id and an
     * opening timestamp, and it returns no result to the caller.
     */
    public void cadastrar_os(){
        String osdescricao = et_osdescricao.getText().toString();

        // The opening time is the device's current clock, formatted like dt_programada. For
        // example, 14:05:09 is sent as HH:mm:ss in the dt_abertura parameter.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String dataAbertura = dateFormat.format(date);

        pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.AGUARDE));
        pd.show();

        JSONObject jo;
        int status = 2;
        String mensagem = getString(R.string.erro_servidor);
        String urlParams = "";

        RetrieveHttp http = new RetrieveHttp();

        if(dt_programada != null) {
            urlParams += "&dt_programada=" + dt_programada;
        }

        if(id_funcionario != 0) {
            urlParams += "&id_funcionario=" + id_funcionario;
        }

        try {
            jo = http.execute(getString(R.string.servidor_key) + "/oss/cadastrar_os","POST","id_cliente=" + usuario.getId_cliente() + "&id_solicitante=" + id_solicitante + "&id_ativo=" + id_ativo + "&id_tipo_os=" + id_tipoos + "&os_descricao=" + codifica(osdescricao) + "&dt_abertura=" + dataAbertura + "&id_preventiva=" + id_preventiva + urlParams, usuario.getAuth_token()).get();
            System.out.println(jo);

            status = (int) jo.get("status");
            mensagem = Utils.retornaString(status,"cadastrar", getBaseContext());
            mensagem = String.format(mensagem, getString(R.string.os));

        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        } finally {
            pd.dismiss();
        }

        // A status of 5 shows its message in a dialog that stays until dismissed, and the form
        // stays open.
        if(status == 5){
            AlertDialog.Builder msg = new AlertDialog.Builder(OsActivity.this);
            msg.setMessage(mensagem);
            msg.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });
            msg.create().show();
        }else{
            Toast.makeText(this, mensagem, Toast.LENGTH_LONG).show();
            // For any other status a toast is shown, and the screen closes only when the status is
            // below 2.
            if (status < 2){
                finish();
            }
        }

    }

    /**
     * Checks every rule instead of stopping at the first failure, so all empty fields show their
     * errors at once. It returns false if any check fails.
     */
    public boolean valida(){
        Boolean resultados = true;

        if (et_ativo.getText().toString().isEmpty()){
            String text_erro = String.format(getString(R.string.campo_vazio),getString(R.string.ativos));
            et_ativo.setError(text_erro);
            resultados = false;
        }
        if (et_tipoos.getText().toString().isEmpty()){
            String text_erro = String.format(getString(R.string.campo_vazio),getString(R.string.tipoos));
            et_tipoos.setError(text_erro);
            resultados = false;
        }
        if (et_osdescricao.getText().toString().isEmpty()){
            String text_erro = String.format(getString(R.string.campo_vazio),getString(R.string.descricao));
            et_osdescricao.setError(text_erro);
            resultados = false;
        }
        // The preventiva field is only required when tipo 2 is selected, which is the same case
        // that shows its section.
        if (id_tipoos == 2 && et_preventiva.getText().toString().isEmpty()){
            String text_erro = String.format(getString(R.string.campo_vazio),getString(R.string.preventiva));
            et_preventiva.setError(text_erro);
            resultados = false;
        }

        return resultados;
    }

    /**
     * Each lookup follows one pattern. Tapping the text field opens a query screen, and tapping
     * the button next to it clears both the text and the id. All queries use request code 200, so
     * onActivityResult tells them apart by their type_query extra.
     */
    public void botoes_busca(){
        btn_ativo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                et_ativo.setText("");
                id_ativo = 0;
            }
        });
        et_ativo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(OsActivity.this, QueryAtivoActivity.class);
                startActivityForResult(i, 200);
            }
        });
        btn_funcionario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                et_funcionario.setText("");
                id_funcionario = 0;
            }
        });
        et_funcionario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(OsActivity.this, QueryFuncionarioActivity.class);
                startActivityForResult(i, 200);
            }
        });
        btn_tipoos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                et_tipoos.setText("");
                id_tipoos = 0;
            }
        });
        et_tipoos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(OsActivity.this, QueryTipoOsActivity.class);
                startActivityForResult(i, 200);
            }
        });
        btn_preventiva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                et_preventiva.setText("");
                id_preventiva = 0;
            }
        });
        et_preventiva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(OsActivity.this, QueryPreventivaActivity.class);
                startActivityForResult(i, 200);
            }
        });
        et_data_execucao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The picker opens on today's date, not on a date that was chosen before.
                final Calendar c = Calendar.getInstance();
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar cal = Calendar.getInstance();
                        // Calendar and DatePicker both count months from 0, so monthOfYear goes in
                        // unchanged. The time of day stays at the current clock time, so that is
                        // sent in dt_programada.
                        cal.set(year, monthOfYear, dayOfMonth);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));
                        et_data_execucao.setText(dateFormat.format(cal.getTime()));

                        // The same instant is kept in two forms: dd/MM/yyyy for display and
                        // yyyy-MM-dd HH:mm:ss for the server.
                        SimpleDateFormat dtbd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        dt_programada = dtbd.format(cal.getTime());

                    }
                };
                DatePickerDialog dpDialog = new DatePickerDialog(OsActivity.this, listener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dpDialog.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Results that were cancelled, come from another request code or carry no data are
        // ignored.
        if(resultCode == RESULT_OK && 200 == requestCode && data != null){
            String type_query = data.getExtras().getString(getString(R.string.type_query));
            int id = data.getExtras().getInt(getString(R.string.id_query));
            String dsc = data.getExtras().getString(getString(R.string.dsc_query));
            // Starts at -1 so that an unknown type_query matches no case in the second switch and
            // changes nothing.
            int query_operation = -1;

            // Switching on a null type_query would throw, so every query screen must set this
            // extra.
            switch (type_query) {
                case  "solicitante":
                    query_operation = 1;
                    break;
                case "ativo":
                    query_operation = 0;
                    break;
                case "funcionario":
                    query_operation = 2;
                    break;
                case "tipo_os":
                    query_operation = 3;
                    break;
                case "preventiva":
                    query_operation = 4;
                    break;
                default:
                    break;
            }

            switch (query_operation) {
                case 0:
                    et_ativo.setText(dsc);
                    id_ativo = id;
                    break;
                case 1:
                    et_solicitante.setText(dsc);
                    id_solicitante = id;
                    break;
                case 2:
                    et_funcionario.setText(dsc);
                    id_funcionario = id;
                    break;
                case 3:
                    et_tipoos.setText(dsc);
                    id_tipoos = id;
                    // Choosing any type other than 2 hides the preventiva section and clears the
                    // scheduled date. Choosing 2 shows the section but keeps the current date.
                    if(id == 2){
                        ll_preventiva.setVisibility(View.VISIBLE);
                    } else {
                        ll_preventiva.setVisibility(View.GONE);
                        et_data_execucao.setText("");
                        dt_programada = null;
                    }
                    break;
                case 4:
                    et_preventiva.setText(dsc);
                    id_preventiva = id;
                    // Choosing a preventiva sets the scheduled date from its periodicidade. For
                    // example, 30 gives today plus 30 days, with month and year rollover handled
                    // by Calendar.add.
                    periodicidade = data.getExtras().getInt(getString(R.string.periodicidade_query));
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DAY_OF_MONTH, periodicidade);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));
                    et_data_execucao.setText(dateFormat.format(c.getTime()));

                    SimpleDateFormat dtbd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    dt_programada = dtbd.format(c.getTime());
                    break;
            }
        }

    }


    /**
     * The Up arrow enabled in onCreate acts as Back, so it closes the form without saving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
