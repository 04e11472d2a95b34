/*
 * Lets the user pick a date range, fetches a set of service-order counts for the logged-in user's
 * client over that range, and shows them as five label/value rows. Each date is held twice: the
 * EditText shows it as dd/MM/yyyy, while dt_inicial and dt_final keep yyyy-MM-dd for the request.
 * onCreate wires the views, installs the date pickers through botoes_busca and seeds the range
 * with today and tomorrow. Each press of the search button then runs load, which reads the
 * response and fills the rows.
 */
package com.example.androidstarter.rel;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Qtd;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelOsActivity extends AppCompatActivity {

    private Button btn_buscar;

    private EditText et_dtinicial;
    private EditText et_dtfinal;

    /**
     * Server-format (yyyy-MM-dd) copies of the chosen dates. load sends these, not the EditText
     * text, so each pair must be updated together.
     */
    private String dt_inicial;
    private String dt_final;

    private TextView tv_cod1, tv_cod2, tv_cod3, tv_cod4, tv_cod5;
    private TextView tv_nome1, tv_nome2, tv_nome3, tv_nome4, tv_nome5;

    private Usuario usuario;
    /**
     * Counts parsed from the last response. Only indices 0 to 4 are read, in the fixed order the
     * row labels in load assume.
     */
    private List<Qtd> list;

    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rel_os);

        btn_buscar = findViewById(R.id.btn_buscar);

        et_dtinicial = findViewById(R.id.et_dtinicial);
        et_dtfinal = findViewById(R.id.et_dtfinal);

        tv_cod1 = findViewById(R.id.item_codTextView1);
        tv_cod2 = findViewById(R.id.item_codTextView2);
        tv_cod3 = findViewById(R.id.item_codTextView3);
        tv_cod4 = findViewById(R.id.item_codTextView4);
        tv_cod5 = findViewById(R.id.item_codTextView5);

        tv_nome1 = findViewById(R.id.item_nomeTextView1);
        tv_nome2 = findViewById(R.id.item_nomeTextView2);
        tv_nome3 = findViewById(R.id.item_nomeTextView3);
        tv_nome4 = findViewById(R.id.item_nomeTextView4);
        tv_nome5 = findViewById(R.id.item_nomeTextView5);
        // Supplies the client id and auth token used by the request in load.
        usuario = Utils.get_usuario(getBaseContext());

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        botoes_busca();

        btn_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                list = new ArrayList<>();
                load();
            }
        });

        Calendar c = Calendar.getInstance();
        // Display format for the EditTexts; the second format below is the one sent to the server.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy",new Locale("pt","BR"));

        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");

        et_dtinicial.setText(format.format(c.getTime()));
        dt_inicial = format2.format(c.getTime());
        // The default range ends one day after it starts. A start on the last day of a month gives
        // the first of the next month, since Calendar.add carries over into the month field.
        c.add(Calendar.DAY_OF_MONTH, 1);
        et_dtfinal.setText(format.format(c.getTime()));
        dt_final = format2.format(c.getTime());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Attaches a DatePickerDialog to each date field. Picking a date rewrites both the field's
     * display text and the matching server-format string, so the next load sees the latest choice.
     */
    public void botoes_busca(){

        et_dtinicial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar calendar = Calendar.getInstance();

                // The dialog opens on today's date, not on the date already in the field. Month is
                // zero-based in both the dialog and Calendar.set, so it passes through unchanged.
                DatePickerDialog datePickerDialog = new DatePickerDialog(RelOsActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                        Calendar cal = Calendar.getInstance();
                        cal.set(year, month, dayOfMonth);

                        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy",new Locale("pt","BR"));
                        et_dtinicial.setText(format.format(cal.getTime()));

                        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");

                        dt_inicial = format2.format(cal.getTime());
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();

            }
        });

        et_dtfinal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar calendar = Calendar.getInstance();

                DatePickerDialog datePickerDialog = new DatePickerDialog(RelOsActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                        Calendar cal = Calendar.getInstance();
                        cal.set(year, month, dayOfMonth);

                        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy",new Locale("pt","BR"));
                        et_dtfinal.setText(format.format(cal.getTime()));

                        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");

                        dt_final = format2.format(cal.getTime());
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
    }

    /**
     * Requests the counts for the current dt_inicial to dt_final range and fills the five rows.
     * The response is taken with get() before any view is touched. status starts at 2, so an
     * exception while fetching or reading the status leaves the rows as they were.
     */
    public void load(){
        super.onResume();
        // The indicator is hidden in the finally block, so it goes away even when the request
        // throws.
        Utils.showPaginationLoading(getWindow().getDecorView());
        JSONArray jsonArray = new JSONArray();
        RetrieveHttp retrieveHttp = new RetrieveHttp();

        int status = 2;
        JSONObject retorno = null;

        try {

            // The query string carries the client id and both server-format dates; the auth token
            // goes separately as the fourth argument.
            retorno = retrieveHttp.execute(getString(R.string.servidor_key)+"/get_qtdssos"+"?id_cliente="+usuario.getId_cliente()+"&dt_inicial="+dt_inicial+"&dt_final="+dt_final, "GET", "", usuario.getAuth_token()).get();
            status = (int) retorno.get("status");
            String s = (String) retorno.get("message");

            // The server's message is shown whatever the status, as long as both status and
            // message could be read.
            Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();

        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        }finally {
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }

        try{

            // Only status 1 updates the rows. Any other value, including the default 2, keeps the
            // previous values on screen.
            if(status == 1){
                jsonArray = (JSONArray) retorno.get("data");

                if(jsonArray != null){
                    Type listType = new TypeToken<List<Qtd>>() {}.getType();
                    // Values are mapped by position: element 0 goes to the first row and element 4
                    // to the fifth. The labels are fixed strings, so the array's order decides
                    // which label each number gets.
                    list = gson.fromJson(jsonArray.toString(), listType);

                    tv_cod1.setText(getString(R.string.oss_abertas));
                    tv_cod2.setText(getString(R.string.oss_pendentes));
                    tv_cod3.setText(getString(R.string.sss_abertas));
                    tv_cod4.setText(getString(R.string.oss_concluidas));
                    tv_cod5.setText(getString(R.string.oss_programadas));

                    tv_nome1.setText(String.valueOf(list.get(0).getValor()));
                    tv_nome2.setText(String.valueOf(list.get(1).getValor()));
                    tv_nome3.setText(String.valueOf(list.get(2).getValor()));
                    tv_nome4.setText(String.valueOf(list.get(3).getValor()));
                    tv_nome5.setText(String.valueOf(list.get(4).getValor()));
                }else{
                    tv_cod1.setText("");
                    tv_cod2.setText("");
                    tv_cod3.setText("");
                    tv_cod4.setText("");
                    tv_cod5.setText("");

                    tv_nome1.setText("");
                    tv_nome2.setText("");
                    tv_nome3.setText("");
                    tv_nome4.setText("");
                    tv_nome5.setText("");
                }
            }

        }catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println(retorno);
    }
}
