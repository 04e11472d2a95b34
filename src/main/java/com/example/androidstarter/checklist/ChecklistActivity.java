/*
 * Shows a form to create or edit one checklist, then sends it to the server as a form-encoded
 * POST. When a Checklist arrives as the model extra, onCreate fills the fields and fetches that
 * checklist's items and assets, waiting on each GET for its response. Without that extra, the
 * screen starts empty and the opening date is set to now. The asset list, the item list and the
 * chosen employee come back from other screens through onActivityResult. All of those screens use
 * request code 200, and a type extra tells their results apart. Saving runs valida, then editar or
 * cadastrar depending on whether checklist is null, and a returned status below 2 closes the
 * screen.
 */
package com.example.androidstarter.checklist;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Ativo;
import com.example.androidstarter.models.Checklist;
import com.example.androidstarter.models.Item_check;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.querys.QueryFuncionarioActivity;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecklistActivity extends AppCompatActivity {

    private EditText et_codigo ;
    private EditText et_descricao ;
    private EditText et_periodicidade ;
    private EditText et_data_execucao ;
    private EditText et_funcionario ;
    private EditText et_data_abertura ;
    private Button btn_salvar;
    private Button btn_cancelar;
    private Button btn_funcionario;
    private FloatingActionButton btn_itens;
    private FloatingActionButton btn_ativos;

    /**
     * Null means a new checklist is being created. Otherwise it is the record being edited, and it
     * decides both the save endpoint and the date base used by the periodicity watcher.
     */
    private Checklist checklist = null;
    private Usuario usuario;
    /**
     * Zero means no employee is chosen, and editar and cadastrar then leave id_funcionario out of
     * the request body.
     */
    private int id_funcionario = 0;

    private Gson gson = new Gson();
    private ProgressDialog pd ;
    /**
     * Replaced as a whole, never merged, by carrega_ativos and by onActivityResult. valida refuses
     * to save while it is empty.
     */
    private ArrayList<Ativo> ativos_check = new ArrayList<>();
    /**
     * Same handling as ativos_check, filled by carrega_itens or by the item list screen.
     */
    private ArrayList<Item_check> itens_check = new ArrayList<>();

    /**
     * Scheduled date in yyyy-MM-dd HH:mm:ss, the format sent to the server. The stored checklist,
     * the date picker or the periodicity watcher sets it, and whichever ran last wins.
     */
    private String dt_programada = null;
    /**
     * Becomes true once an asset or item list is returned. After that, back navigation shows a
     * snackbar instead of closing, while the cancel button still finishes.
     */
    private boolean block_saida = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        et_codigo = findViewById(R.id.et_codigo);
        et_descricao = findViewById(R.id.et_descricao);
        et_periodicidade = findViewById(R.id.et_periodicidade);
        et_funcionario = findViewById(R.id.et_funcionario);
        et_data_abertura = findViewById(R.id.et_data_abertura);
        et_data_execucao = findViewById(R.id.et_data_execucao);
        btn_salvar = findViewById(R.id.btn_salvar);
        btn_cancelar = findViewById(R.id.btn_cancelar);
        btn_funcionario = findViewById(R.id.btn_funcionario);
        btn_itens = findViewById(R.id.btn_itens);
        btn_ativos = findViewById(R.id.btn_ativos);

        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        usuario = Utils.get_usuario(getBaseContext());

        // Edit mode is decided here: a parcelable under the model key becomes checklist, so
        // carrega_dados has to run after this to see it.
        if(getIntent().getExtras() != null) {
            checklist = getIntent().getExtras().getParcelable(getString(R.string.model));
        }

        carrega_dados();

        // Validation runs before either request, so a failed check sends nothing and leaves the
        // form open with its errors shown.
        btn_salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (valida()) {
                    if (checklist != null) {
                        editar();
                    }else{
                        cadastrar();
                    }
                }
            }
        });

        btn_ativos.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The current checklist and any assets already held are passed on so the list
                // screen can start from them. An empty list is not sent at all.
                Intent intent = new Intent(ChecklistActivity.this, ListaAtivoCheckActivity.class);
                if(checklist != null) {
                    intent.putExtra("model", checklist);
                }

                if(ativos_check.size() > 0) {
                    intent.putParcelableArrayListExtra(getString(R.string.ativos_query), ativos_check);
                }
                startActivityForResult(intent, 200);
            }
        });

        btn_itens.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChecklistActivity.this, ListaItensCheckActivity.class);
                if(checklist != null) {
                    intent.putExtra("model", checklist);
                }
                if(itens_check.size() > 0) {
                    intent.putParcelableArrayListExtra(getString(R.string.itens_query), itens_check);
                }
                startActivityForResult(intent, 200);
            }
        });

        // This runs after carrega_dados, so setting the stored periodicity text during loading
        // fires no watcher and does not overwrite the stored scheduled date.
        botoes_busca();
    }

    /**
     * In edit mode, fills the form from checklist and loads its items and assets. In create mode,
     * only the opening date field is set, to the current time, passed through Utils.dataBD_PTBR
     * for display.
     */
    public void carrega_dados(){
        if(checklist != null){
            et_codigo.setText(checklist.getCodigo());
            et_descricao.setText(checklist.getDescricao());
            et_periodicidade.setText(String.valueOf(checklist.getPeriodicidade()));
            et_funcionario.setText(checklist.getFunc_nome());
            id_funcionario = checklist.getId_funcionario();
            // When the stored checklist has no scheduled date, dt_programada stays null and the
            // execution field stays blank.
            if(checklist.getDt_programada() != null){
                dt_programada = checklist.getDt_programada();
                et_data_execucao.setText(Utils.dataBD_PTBR(checklist.getDt_programada(), true));
            }
            et_data_abertura.setText(Utils.dataBD_PTBR(checklist.getDt_abertura(), true));

            carrega_itens();
            carrega_ativos();

        }else{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentDateandTime = sdf.format(new Date());
            et_data_abertura.setText(Utils.dataBD_PTBR(currentDateandTime, true));
        }
    }

    /**
     * Fetches the items of the checklist being edited and replaces itens_check with them. status
     * starts at 2, so an exception during the request leaves it at 2 and keeps the list untouched.
     * Only status 1 reads the data array. The loading indicator is hidden in finally whether or
     * not the request worked.
     */
    public void carrega_itens(){
        Utils.showPaginationLoading(getWindow().getDecorView());
        JSONArray data = new JSONArray();
        RetrieveHttp retrieveHttp = new RetrieveHttp( );
        int status = 2;
        JSONObject resposta = null;
        try {
            resposta = retrieveHttp.execute(
                    getString(R.string.servidor_key) + "/get_itenscheck?id_checklist=" +
                            checklist.getId(), "GET", "", usuario.getAuth_token()).get();
            status = (int)resposta.get("status");

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }

        if (status == 1) {
            try {
                data = (JSONArray)resposta.get("data");

                if(data != null){
                    Type listTypeitem = new TypeToken<List<Item_check>>() {}.getType();
                    // The TypeToken keeps the list's element type for Gson. The JSON array is
                    // turned back into text and parsed into Item_check objects.
                    itens_check = gson.fromJson(data.toString(), listTypeitem);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as carrega_itens, against get_ativoscheck, and it replaces ativos_check with the
     * parsed Ativo list.
     */
    public void carrega_ativos(){
        Utils.showPaginationLoading(getWindow().getDecorView());
        JSONArray data = new JSONArray();
        RetrieveHttp retrieveHttp = new RetrieveHttp( );
        int status = 2;
        JSONObject resposta = null;
        try {
            resposta = retrieveHttp.execute(
                    getString(R.string.servidor_key) + "/get_ativoscheck?id_checklist=" +
                            checklist.getId(), "GET", "", usuario.getAuth_token()).get();
            status = (int)resposta.get("status");

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }

        if (status == 1) {
            try {
                data = (JSONArray)resposta.get("data");

                if(data != null){
                    Type listTypeitem = new TypeToken<List<Ativo>>() {}.getType();
                    ativos_check = gson.fromJson(data.toString(), listTypeitem);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow goes through onBackPressed so it obeys the same block_saida check
        // as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the edited checklist to editar_checklist behind a progress dialog that can't be
     * cancelled, waiting on get() for the JSON response.
     */
    public void editar(){

        String codigo = et_codigo.getText().toString();
        String descricao = et_descricao.getText().toString();
        int periodicidade = Integer.valueOf(et_periodicidade.getText().toString());

        RetrieveHttp retrieveHttp = new RetrieveHttp( );
        int status = 2;
        JSONObject resposta = null;
        // Shown if no status is read. Otherwise it is replaced by the text Utils.retornaString
        // gives for the returned status.
        String msg = getString(R.string.editarusuario_erro);

        pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.AGUARDE));
        pd.show();

        // Each optional part starts with & so it can be added straight onto the end of the body.
        String query_funcionario = "";
        if(id_funcionario != 0){
            query_funcionario = "&id_funcionario="+ this.id_funcionario;
        }

        String query_ativos = "";
        // Assets go in indexed bracket form, one key per asset. For example, ids 5 and 9 give
        // &ativos[0][id_ativo]=5&ativos[1][id_ativo]=9. Ids are numbers and are sent unencoded.
        // Item descriptions and the free-text fields pass through Uri.encode, so &, = and spaces
        // can't split the body.
        for(int i=0; i< ativos_check.size(); i++ ){
            query_ativos = query_ativos + "&ativos[" + i + "][id_ativo]="+ ativos_check.get(i).getId();
        }

        String query_itens = "";
        for(int i=0; i<itens_check.size(); i++ ){
            query_itens = query_itens + "&itens[" + i + "][descricao]="+ Uri.encode(itens_check.get(i).getDescricao());
        }

        try {
            // The body carries the checklist id so the server updates that record. dt_programada
            // is added as it is, already in database format.
            resposta = retrieveHttp.execute(getString(R.string.servidor_key) + "/editar_checklist", "POST",
                            "id="+ checklist.getId() + "&codigo="+Uri.encode(codigo) + "&descricao="+Uri.encode(descricao)
                            + "&periodicidade="+periodicidade + "&id_cliente="+ usuario.getId_cliente()+ "&dt_programada="+ dt_programada
                            + query_funcionario + query_ativos + query_itens, usuario.getAuth_token()).get();
            System.out.println(resposta);
            status = (int) resposta.get("status");
            msg = Utils.retornaString(status, "editar", getBaseContext());
            // The returned message has a placeholder, which is filled with the checklist label.
            msg = String.format(msg, getString(R.string.checklist));

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Dismissing in finally means the dialog goes away even after an exception.
            pd.dismiss();
        }

        Toast.makeText(this, msg, Toast.LENGTH_LONG ).show();
        // Status 0 or 1 closes the screen. Any other value, including the initial 2 left by a
        // failed request, keeps it open.
        if (status < 2) {
            finish();
        }
    }

    /**
     * Builds the request the same way as editar, but posts to cadastrar_checklist with no id and
     * adds dt_abertura.
     */
    public void cadastrar(){

        String codigo = et_codigo.getText().toString();
        String descricao = et_descricao.getText().toString();
        int periodicidade = Integer.valueOf(et_periodicidade.getText().toString());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The opening date sent is the moment of saving, not the time shown in the form when the
        // screen opened.
        String dt_abertura = sdf.format(new Date());

        RetrieveHttp retrieveHttp = new RetrieveHttp( );
        int status = 2;
        JSONObject resposta = null;
        // The fallback message is the generic error text, filled with the checklist label.
        String msg = String.format(getString(R.string.erro), getString(R.string.checklist));

        pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.AGUARDE));
        pd.show();

        String query_funcionario = "";
        if(id_funcionario != 0){
            query_funcionario = "&id_funcionario="+ this.id_funcionario;
        }

        String query_ativos = "";
        for(int i=0; i< ativos_check.size(); i++ ){
            query_ativos = query_ativos + "&ativos[" + i + "][id_ativo]="+ ativos_check.get(i).getId();
        }

        String query_itens = "";
        for(int i=0; i< itens_check.size(); i++ ){
            query_itens = query_itens + "&itens[" + i + "][descricao]="+ Uri.encode(itens_check.get(i).getDescricao());
        }

        try {
            resposta = retrieveHttp.execute(getString(R.string.servidor_key) + "/cadastrar_checklist", "POST",
                            "id_cliente="+ usuario.getId_cliente() + "&codigo="+Uri.encode(codigo) + "&descricao="+Uri.encode(descricao)
                            + "&periodicidade="+periodicidade + query_funcionario + "&dt_abertura="+dt_abertura + "&dt_programada="+dt_programada
                            + query_ativos + query_itens, usuario.getAuth_token()).get();
            System.out.println(resposta);
            status = (int)resposta.get("status");
            msg = Utils.retornaString(status, "cadastrar", getBaseContext());
            msg = String.format(msg, getString(R.string.checklist));

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            pd.dismiss();
        }

        Toast.makeText(this, msg, Toast.LENGTH_LONG ).show();
        // Same closing rule as editar: status 0 or 1 finishes, and anything else keeps the form
        // open for another try.
        if (status < 2) {
            finish();
        }
    }

    /**
     * Checks every rule without stopping at the first failure, so all field errors and both list
     * toasts can appear together. It returns true only if none failed.
     */
    public boolean valida(){
        boolean valido = true;

        if (et_codigo.getText().toString().isEmpty()) {
            String txt_erro =  String.format(getString(R.string.campo_vazio), getString(R.string.codigo));
            et_codigo.setError(txt_erro);
            valido = false;
        }

        if (et_descricao.getText().toString().isEmpty()) {
            String txt_erro =  String.format(getString(R.string.campo_vazio), getString(R.string.descricao));
            et_descricao.setError(txt_erro);
            valido = false;
        }

        if (et_periodicidade.getText().toString().isEmpty()) {
            String txt_erro =  String.format(getString(R.string.campo_vazio), getString(R.string.periodicidade));
            et_periodicidade.setError(txt_erro);
            valido = false;
        } else if (!et_periodicidade.getText().toString().matches("\\d{1,9}")) {
            // Up to nine digits always fits in the int that editar and cadastrar parse.
            et_periodicidade.setError(getString(R.string.numero_invalido));
            valido = false;
        }

        // The two list checks use toasts because the lists have no field to attach an error to.
        if(ativos_check.size() == 0){
            Toast.makeText(getApplicationContext(), getString(R.string.precisa_colocar_ativos), Toast.LENGTH_LONG).show();
            valido = false;
        }

        if(itens_check.size() == 0){
            Toast.makeText(getApplicationContext(), getString(R.string.precisa_colocar_itens), Toast.LENGTH_LONG).show();
            valido = false;
        }

        return valido;
    }

    public void botoes_busca(){

        // Clears the employee. The zero id then drops the employee from the next save request.
        btn_funcionario.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                et_funcionario.setText("");
                id_funcionario = 0;
            }
        });

        // Opens the employee search. Its choice comes back in onActivityResult with type
        // funcionario.
        et_funcionario.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChecklistActivity.this, QueryFuncionarioActivity.class);
                startActivityForResult(intent, 200);
            }
        });

        et_data_execucao.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // The picker always opens on today, not on the current scheduled date.
                Calendar mcurrentDate = Calendar.getInstance();
                int ano = mcurrentDate.get(Calendar.YEAR);
                int mes = mcurrentDate.get(Calendar.MONTH);
                int dia = mcurrentDate.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dp = new DatePickerDialog(ChecklistActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int ano, int mes, int dia) {
                        // Calendar.getInstance keeps the current time of day, so set(ano, mes,
                        // dia) changes only the date. DatePicker months are zero-based like
                        // Calendar's, so they pass through unchanged. The same instant is shown as
                        // dd/MM/yyyy and stored in dt_programada in database format.
                        Calendar c = Calendar.getInstance();
                        c.set(ano, mes, dia);
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));
                        et_data_execucao.setText(sdf.format(c.getTime()));

                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        dt_programada = sdf.format(c.getTime());
                    }
                }, ano, mes, dia);
                dp.show();
            }
        });

        // Each valid edit of periodicity recomputes dt_programada and overwrites a date picked
        // earlier. A date picked later overwrites the computed one in turn.
        et_periodicidade.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that is not one to nine digits is skipped, so Integer.valueOf never fails.
                // The scheduled date is the opening date plus periodicity in days. When editing,
                // the base is the stored dt_abertura, and if parsing it fails the base stays at
                // now. For a new checklist the base is now. For example, 7 gives a date seven days
                // after the base.
                if(s.toString().matches("\\d{1,9}")) {
                    int periodicidade = Integer.valueOf(et_periodicidade.getText().toString());
                    SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar c = Calendar.getInstance();

                    if (checklist != null) {
                        try {
                            c.setTime(sdf.parse(checklist.getDt_abertura()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // Calendar.add carries into the month and year. For example, a base on the
                    // 25th plus 10 days lands on the 4th of the next month after a 31-day month,
                    // or the 5th after a 30-day one.
                    c.add(Calendar.DATE, periodicidade);
                    dt_programada = sdf.format(c.getTime());
                    sdf = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));
                    et_data_execucao.setText(sdf.format(c.getTime()));
                }
            }
        });
    }

    /**
     * Receives results from the employee search and both list screens, all started with code 200,
     * and the type extra picks which state to update. A type matching no case changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 200) {
            if(data != null) {
                // id and dsc are used only in the funcionario case. The list cases read the whole
                // list from the extras instead.
                String type = data.getExtras().getString(getString(R.string.type_query));
                int id = data.getExtras().getInt(getString(R.string.id_query));
                String dsc = data.getExtras().getString(getString(R.string.dsc_query));

                switch (type) {
                    case "funcionario":
                        et_funcionario.setText(dsc);
                        id_funcionario = id;
                        break;
                    case "ativos_check":
                        // The returned list replaces the one held, and block_saida is set so back
                        // navigation is then held by the snackbar.
                        ativos_check = data.getParcelableArrayListExtra(getString(R.string.ativos_query));
                        block_saida = true;
                        break;
                    case "itens_check":
                        itens_check = data.getParcelableArrayListExtra(getString(R.string.itens_query));
                        block_saida = true;
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While block_saida is set, back only shows a snackbar and the activity stays open.
        // Nothing shown here clears the flag, so after a list change the screen closes only
        // through a successful save or the cancel button.
        if(block_saida) {
            final Snackbar snackbar = Snackbar.make(getWindow().getDecorView(), getString(R.string.block_saida), Snackbar.LENGTH_LONG);
            snackbar.show();
        }else{
            finish();
        }
    }
}
