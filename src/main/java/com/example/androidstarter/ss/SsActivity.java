/*
 * Shows a form that creates a new service request (Ss), or edits one passed in through the
 * launching intent, and posts it to the server. onCreate picks the mode by whether a parcelable
 * model extra is present. Edit mode fills the fields from it and locks the requester. Create mode
 * uses the logged-in user as requester and hides the requester, employee and type rows. Lookup
 * fields open query screens, and onActivityResult writes the chosen id and text back into the
 * shared id_* fields. Saving validates first; then editar_ss or cadastrar_ss builds a form-encoded
 * body from those fields and waits for the server's status.
 */
package com.example.androidstarter.ss;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import com.example.androidstarter.models.Ss;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.querys.QueryAtivoActivity;
import com.example.androidstarter.querys.QueryFuncionarioActivity;
import com.example.androidstarter.querys.QueryPreventivaActivity;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class SsActivity extends AppCompatActivity {


    private LinearLayout ll_solicitante,ll_funcionario,ll_tipoos, ll_preventiva,ll_dtexecucao;
    private Button btn_salvar, btn_cancelar, btn_solicitante,btn_funcionario, btn_tipoos, btn_ativo, btn_preventiva;
    private EditText et_data_execucao,et_preventiva,et_solicitante,et_ativo, et_funcionario,et_tipoos, et_ssdescricao;

    /**
     * Scheduled date in yyyy-MM-dd HH:mm:ss form, as it is sent to the server; null means none was
     * set, and then no dt_programada parameter is sent.
     */
    private String dt_programada;
    /**
     * Ids of the selected records, filled from the edited model or from query results; 0 marks a
     * cleared selection, and an id_funcionario of 0 is left out of the request.
     */
    private int id_solicitante,id_funcionario, id_tipoos, id_ativo,id_preventiva,periodicidade;
    /**
     * Non-cancelable progress dialog shown while a save request runs; each save creates a new one.
     */
    private ProgressDialog pd;
    /**
     * Model being edited; null in create mode, and whether it is set picks editar_ss over
     * cadastrar_ss on save.
     */
    private Ss ss;
    /**
     * Logged-in user read in onCreate; it supplies the auth token for both requests, the client id
     * for new records and the default requester.
     */
    private Usuario usuario;

    /**
     * Defaults apply before onCreate runs: a new record gets type 1, shown as Corretiva, and has
     * no scheduled date.
     */
    public SsActivity(){
        this.id_tipoos = 1;
        this.dt_programada = null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ss);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        et_ativo = findViewById(R.id.et_ativo);
        et_funcionario = findViewById(R.id.et_funcionario);
        et_ssdescricao = findViewById(R.id.et_ssdescricao);
        et_solicitante = findViewById(R.id.et_solicitante);
        et_tipoos = findViewById(R.id.et_tipoos);
        // The type is fixed on this screen: the label is preset, the field is disabled and
        // btn_tipoos is hidden below, so id_tipoos changes only from the model or from a tipo_os
        // query result.
        et_tipoos.setText("Corretiva");
        et_tipoos.setEnabled(false);
        et_preventiva = findViewById(R.id.et_preventiva);
        et_data_execucao = findViewById(R.id.et_data_execucao);


        btn_ativo = findViewById(R.id.btn_ativo);
        btn_cancelar = findViewById(R.id.btn_cancelar);
        btn_funcionario = findViewById(R.id.btn_funcionario);
        btn_salvar = findViewById(R.id.btn_salvar);
        btn_solicitante = findViewById(R.id.btn_solicitante);
        btn_tipoos = findViewById(R.id.btn_tipoos);
        btn_tipoos.setVisibility(View.GONE);
        btn_preventiva = findViewById(R.id.btn_preventiva);


        ll_preventiva = findViewById(R.id.ll_preventiva);
        ll_dtexecucao = findViewById(R.id.ll_dtexecucao);
        ll_funcionario = findViewById(R.id.ll_funcionario);
        ll_solicitante = findViewById(R.id.ll_solicitante);
        ll_tipoos = findViewById(R.id.ll_tipoos);

        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Read before the mode branch because create mode takes id_solicitante from it, and both
        // save paths need its token.
        usuario = Utils.get_usuario(getBaseContext());

        // The model is read with the key from R.string.model; without extras ss stays null and the
        // screen opens in create mode.
        if (getIntent().getExtras() != null) {
            ss = getIntent().getExtras().getParcelable(getString(R.string.model));
        }

        if(ss != null){
            et_solicitante.setText(ss.getSoli_nome());
            // The employee is optional, so its text is filled only when the model has a code; the
            // asset text is always built as code - description.
            if(ss.getFunc_codigo() != null ){
                et_funcionario.setText(ss.getFunc_codigo()+" - "+ss.getFunc_nome());
            }
            et_ativo.setText(ss.getAtiv_codi()+" - "+ss.getAtiv_desc());
            et_tipoos.setText(ss.getTipo());
            et_ssdescricao.setText(ss.getSs_descricao());
            et_preventiva.setText(ss.getPrev_desc());

            id_solicitante = ss.getId_solicitante();
            id_funcionario = ss.getId_funcionario();
            id_tipoos = ss.getId_tipo_os();
            id_ativo = ss.getId_ativo();
            id_preventiva = ss.getId_preventiva();

            // Type id 2 is the one that shows the preventive row, the same rule onActivityResult
            // applies.
            if (id_tipoos == 2){
                ll_preventiva.setVisibility(View.VISIBLE);
            }

            // The stored date keeps its server format in dt_programada and is only displayed
            // through Utils.dataBD_PTBR, so resaving sends it unchanged unless a new date is
            // picked.
            if(ss.getDt_programada() != null ){
                dt_programada = ss.getDt_programada();
                et_data_execucao.setText(Utils.dataBD_PTBR(ss.getDt_programada(), true));
            }


            //desabilita a edição do solicitante ao editar uma ss existente
            et_solicitante.setEnabled(false);
            btn_solicitante.setVisibility(View.GONE);

        } else {
            // In create mode the current user is the requester and the requester, employee and
            // type rows are hidden, so those values stay at their defaults unless a lookup result
            // sets them.
            id_solicitante = usuario.getId();
            ll_solicitante.setVisibility(View.GONE);
            ll_funcionario.setVisibility(View.GONE);
            ll_tipoos.setVisibility(View.GONE);

        }

        // Lookup listeners are wired once the mode is set, and the save listener runs valida
        // first, so no request goes out with an empty asset or description.
        botoes_busca();
        btn_salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (valida()) {
                    if (ss != null) {
                        editar_ss();
                    } else {
                        cadastrar_ss();
                    }
                }
            }
        });
    }

    /**
     * Posts the edited fields to /sss/editar_ss together with the record id and shows the message
     * mapped from the returned status. When the status is below 2, it copies the sent ids,
     * description and date into ss and returns it as the result under the key model before
     * closing.
     */
    public void editar_ss(){

        String ss_descricao = this.et_ssdescricao.getText().toString();

        pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.AGUARDE));
        pd.show();
        RetrieveHttp retrieveHttp = new RetrieveHttp();

        // Status starts at 2 so that any exception keeps it out of the success range below 2. The
        // screen then stays open with erro_servidor.
        int status = 2;
        String msg = getString(R.string.erro_servidor);
        // Optional parameters are collected here and appended at the end of the body, so each one
        // must start with &.
        String parametros_data = "";

        if(dt_programada != null){
            parametros_data += "&dt_programada="+dt_programada;
        }


        if (id_funcionario != 0) {
            parametros_data += "&id_funcionario=" + id_funcionario;
        }

        try{

            // The description is the only value passed through Uri.encode; the others are ints or
            // the stored date string. The call waits on get() for the parsed JSON reply.
            JSONObject jsonObject = retrieveHttp.execute(
                    getString(R.string.servidor_key) + "/sss/editar_ss",
                    "POST", "id=" + ss.getId()
                            +"&id_solicitante=" + id_solicitante
                            +"&id_ativo=" + id_ativo
                            +"&id_tipo_os=" + id_tipoos
                            +"&ss_descricao=" + Uri.encode(ss_descricao)
                            +"&id_preventiva=" + id_preventiva
                            + parametros_data,
                    usuario.getAuth_token()).get();
            System.out.println(jsonObject);
            // The status drives the message: Utils.retornaString picks a format string for the
            // editar action, and the ss label fills its placeholder.
            status = (int) jsonObject.get("status");
            msg = Utils.retornaString(status,"editar",getBaseContext());
            msg = String.format(msg, getString(R.string.ss));

        }catch(ExecutionException | InterruptedException | JSONException e){
            e.printStackTrace();
        }finally{
            // Dismissed in finally so the non-cancelable dialog closes both on success and on the
            // caught failures.
            pd.dismiss();
        }

        Toast.makeText(SsActivity.this, msg, Toast.LENGTH_LONG).show();

        //verifica se deu certo a consulta, se deu armazena dados
        if(status < 2) {

            Intent returnIntent = new Intent();
            ss.setId_solicitante(id_solicitante);
            ss.setId_ativo(id_ativo);
            ss.setId_funcionario(id_funcionario);
            ss.setId_tipo_os(id_tipoos);
            ss.setSs_descricao(ss_descricao);
            ss.setId_preventiva(id_preventiva);
            ss.setDt_programada(dt_programada);

            returnIntent.putExtra("model", ss);
            setResult(Activity.RESULT_OK, returnIntent);

            finish();
        }

    }

    /**
     * Same request flow as editar_ss but against /sss/cadastrar_ss, sending the user's client id
     * instead of a record id; on success it closes without setting a result.
     */
    public void cadastrar_ss(){

        String ss_descricao = this.et_ssdescricao.getText().toString();

        pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.AGUARDE));
        pd.show();
        RetrieveHttp retrieveHttp = new RetrieveHttp();

        int status = 2;
        String msg = getString(R.string.erro_servidor);
        String parametros_data = "";

        if(dt_programada != null){
            parametros_data += "&dt_programada="+dt_programada;
        }


        if (id_funcionario != 0) {
            parametros_data += "&id_funcionario=" + id_funcionario;
        }

        try{

            JSONObject jsonObject = retrieveHttp.execute(
                    getString(R.string.servidor_key) + "/sss/cadastrar_ss",
                    "POST", "id_cliente=" + usuario.getId_cliente()
                            +"&id_solicitante=" + id_solicitante
                            +"&id_ativo=" + id_ativo
                            +"&id_tipo_os=" + id_tipoos
                            +"&ss_descricao=" + Uri.encode(ss_descricao)
                            +"&id_preventiva=" + id_preventiva
                            + parametros_data,
                    usuario.getAuth_token()).get();
            System.out.println(jsonObject);
            status = (int) jsonObject.get("status");
            msg = Utils.retornaString(status,"cadastrar",getBaseContext());
            msg = String.format(msg, getString(R.string.ss));

        }catch(ExecutionException | InterruptedException | JSONException e){
            e.printStackTrace();
        }finally{
            pd.dismiss();
        }

        // Status 5 gets a modal dialog whose one button only dismisses it, so the form stays open;
        // other statuses show a toast, and the screen closes only below 2.
        if(status == 5){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg);
            builder.setPositiveButton(this.getString(R.string.sim),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {

            Toast.makeText(SsActivity.this, msg, Toast.LENGTH_LONG).show();

            //verifica se deu certo a consulta, se deu fecha a tela
            if(status < 2) {

                finish();
            }
        }

    }

    /**
     * Returns true only when both the asset and the description fields have text, setting an error
     * message on each empty one.
     */
    public boolean valida() {
        boolean requeired = false;
        // Both checks always run, so every empty field gets its own error in one pass; for
        // example, with both empty, two errors are set and false is returned.
        if(this.et_ativo.getText().toString().isEmpty()){
            String msg = String.format(getString(R.string.campo_vazio),getString(R.string.ativos));
            this.et_ativo.setError(msg);
            requeired = true;
        }

        if(this.et_ssdescricao.getText().toString().isEmpty()){
            String msg = String.format(getString(R.string.campo_vazio),getString(R.string.descricao));
            this.et_ssdescricao.setError(msg);
            requeired = true;
        }

        return !requeired;
    }

    /**
     * Wires the lookup fields: the EditTexts open query screens, and the buttons next to them
     * clear the selection.
     */
    public void botoes_busca(){
        // Each side button clears its field and resets the id to 0, while tapping the field itself
        // opens the lookup screen.
        btn_ativo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_ativo.setText("");
                id_ativo = 0;
            }
        });
        et_ativo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SsActivity.this, QueryAtivoActivity.class);
                // All lookups share request code 200; onActivityResult tells them apart by the
                // type_query extra, not by the code.
                startActivityForResult(intent, 200);
            }
        });


        btn_funcionario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_funcionario.setText("");
                id_funcionario = 0;
            }
        });
        et_funcionario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SsActivity.this, QueryFuncionarioActivity.class);
                startActivityForResult(intent, 200);
            }
        });

        btn_preventiva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_preventiva.setText("");
                id_preventiva = 0;
            }
        });
        et_preventiva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SsActivity.this, QueryPreventivaActivity.class);
                startActivityForResult(intent, 200);
            }
        });

        et_data_execucao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens on today's date each time, not on the current dt_programada.
                final Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(SsActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar selecionada = Calendar.getInstance();
                        // Only year, month and day are set, so hour, minute and second keep the
                        // current clock time from getInstance and end up in dt_programada. The
                        // month is zero-based in both DatePicker and Calendar, so month index 2 is
                        // formatted as 03.
                        selecionada.set(year, month, dayOfMonth);
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));
                        et_data_execucao.setText(sdf.format(selecionada.getTime()));
                        // The field shows dd/MM/yyyy while the server value uses yyyy-MM-dd
                        // HH:mm:ss; both come from the same Calendar.
                        SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        dt_programada = dbFormat.format(selecionada.getTime());
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show();
            }
        });


    }



    /**
     * Applies a lookup result: it reads the type, id and description extras, then updates the
     * matching field and id.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // tipo stays -1 when the result is not an OK lookup or when type_query matches no case,
        // and then the second switch changes nothing.
        int tipo = -1;
        //se retornou de uma tela de consulta
        if (resultCode == Activity.RESULT_OK && requestCode == 200 && data != null) {
            //pega as informações da intent
            String type_query = data.getExtras().getString(getString(R.string.type_query));
            int id_query = data.getExtras().getInt(getString(R.string.id_query));
            String descricao = data.getExtras().getString(getString(R.string.dsc_query));

            // Type names are first mapped to local codes 0 to 4, and the second switch then writes
            // the text and id for that code.
            switch (type_query){
                case "tipo_os":
                    tipo = 3;
                    break;
                case "preventiva":
                    tipo = 4;
                    break;
                case "ativo":
                    tipo = 0;
                    break;
                case "solicitante":
                    tipo = 1;
                    break;
                case "funcionario":
                    tipo = 2;
                    break;
            }

            //seta o texto no devido edittext
            switch(tipo) {
                case 0:
                    et_ativo.setText(descricao);
                    id_ativo = id_query;
                    break;
                case 1:
                    et_solicitante.setText(descricao);
                    id_solicitante = id_query;
                    break;
                case 2:
                    et_funcionario.setText(descricao);
                    id_funcionario = id_query;
                    break;
                case 3:
                    et_tipoos.setText(descricao);
                    id_tipoos = id_query;
                    // Picking type 2 shows the preventive row, and any other type hides it.
                    if(id_query == 2){
                        ll_preventiva.setVisibility(View.VISIBLE);
                    } else {
                        ll_preventiva.setVisibility(View.GONE);
                    }
                    break;
                case 4:
                    et_preventiva.setText(descricao);
                    id_preventiva = id_query;
                    // periodicidade arrives only with a preventive result and is read from its own
                    // extra.
                    periodicidade = data.getExtras().getInt(getString(R.string.periodicidade_query));
                    break;

            }
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow enabled in onCreate acts like the back button; the super call
        // still runs for every item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
