/*
 * Form for logging worked hours against the Os passed in the intent extras. The user picks a
 * worker through QueryFuncionarioActivity, which returns with request code 200, picks a date with
 * a DatePickerDialog, and picks start and end times with TimePickerDialogs. Each choice fills both
 * the visible field and a value in request format (dt, hrInicio, hrFim, id_funcionario). Save
 * calls valida, which checks that the fields are filled, and then lancarHoras, which builds the
 * timestamps, rejects reversed or future periods, POSTs them to /add_horas and acts on the
 * returned status.
 */
package com.example.androidstarter.os;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Os;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.querys.QueryFuncionarioActivity;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class LancarHorasTrab extends AppCompatActivity {

    private EditText et_descricao, et_data, et_hrInicio, et_hrFim, et_funcionario;
    private TextView tv_os;
    private Os os;
    private Usuario usuario;
    /**
     * Set from the worker query result and reset to 0 by the clear button; it is sent to the
     * server as id_maodeobra.
     */
    private int id_funcionario;
    private Button btn_salvar, btn_cancelar, btn_funcionario;
    private Gson gson = new Gson();
    /**
     * Values in request format, kept apart from the displayed text: dt as yyyy-MM-dd and each hour
     * as HH:mm. They are null until the matching picker is used.
     */
    private String dt = null, hrInicio = null, hrFim = null;
    /**
     * Pads to two digits, so hour 9 and minute 5 become "09" and "05".
     */
    private DecimalFormat twodigits = new DecimalFormat("00");

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lancar_horas_trab);
        inicializa_campos();
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        usuario = Utils.get_usuario(getBaseContext());
    }

    public void inicializa_campos() {
        et_descricao = findViewById(R.id.et_descricao);
        tv_os = findViewById(R.id.tv_os);
        btn_salvar = findViewById(R.id.btn_salvar);
        et_funcionario = findViewById(R.id.et_funcionario);
        et_data = findViewById(R.id.et_data);
        et_hrInicio = findViewById(R.id.et_hrInicio);
        et_hrFim = findViewById(R.id.et_hrFim);

        btn_cancelar = findViewById(R.id.btn_cancelar);
        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (getIntent().getExtras() != null)
            os = getIntent().getExtras().getParcelable(getString(R.string.model));
        // The Os from the extras is shown at the top as its codigo.
        tv_os.setText(getString(R.string.os) + ": " + os.getCodigo());

        btn_funcionario = findViewById(R.id.btn_funcionario);
        btn_funcionario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both the visible name and the id, so valida then reports the worker field
                // as empty.
                et_funcionario.setText("");
                id_funcionario = 0;
            }
        });
        et_funcionario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(LancarHorasTrab.this, QueryFuncionarioActivity.class);
                // Request code 200 is the value onActivityResult checks to recognise this query's
                // answer.
                startActivityForResult(myIntent, 200);
            }
        });
        et_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Today is read only to open the picker on the current date.
                Calendar calendar = Calendar.getInstance();

                DatePickerDialog datePickerDialog = new DatePickerDialog(LancarHorasTrab.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        Calendar newDate = Calendar.getInstance();
                        newDate.set(year, monthOfYear, dayOfMonth);

                        // The field shows the date as dd/MM/yyyy, while dt keeps yyyy-MM-dd, the
                        // form lancarHoras needs to build its timestamps.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));
                        et_data.setText(dateFormat.format(newDate.getTime()));
                        SimpleDateFormat dtbd = new SimpleDateFormat("yyyy-MM-dd");
                        dt = dtbd.format(newDate.getTime());
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
        et_hrInicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker("I");
            }
        });
        et_hrFim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker("F");
            }
        });

        btn_salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (valida())
                    lancarHoras();
            }

        });
    }

    /**
     * tipo "I" fills the start time and "F" the end time; any other value is ignored. The dialog
     * opens at the current time in 24-hour mode.
     */
    public void showTimePicker(final String tipo) {
        Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hr, int min) {
                // For example, hr 7 and min 5 give "07:05", which fits the HH:mm part of the
                // timestamp pattern.
                String hrEscolhida = twodigits.format(hr);
                String minEscolhido = twodigits.format(min);

                switch (tipo) {
                    case "I" :
                        hrInicio = hrEscolhida + ":" + minEscolhido;
                        et_hrInicio.setText(hrInicio);
                        break;
                    case "F" :
                        hrFim = hrEscolhida + ":" + minEscolhido;
                        et_hrFim.setText(hrFim);
                        break;
                }
            }
        }, mHour, mMinute, true);
        mTimePicker.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a RESULT_OK answer to request 200 is used; if the query is cancelled, the current
        // worker stays as it was.
        if (resultCode == RESULT_OK && requestCode == 200) {
            if (intent != null) {
                String type_query = intent.getExtras().getString(getString(R.string.type_query));
                int id_query = intent.getExtras().getInt(getString(R.string.id_query));
                String dsc_query= intent.getExtras().getString(getString(R.string.dsc_query));
                // Only the "funcionario" query type is handled; any other type changes nothing.
                switch (type_query) {
                    case "funcionario" :
                        et_funcionario.setText(dsc_query);
                        this.id_funcionario = id_query;
                        break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void lancarHoras() {
        int http_status = 2;
        String message = "";
        JSONObject json = null;
        RetrieveHttp retrieveHttp = new RetrieveHttp();

        SimpleDateFormat format_data = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Both timestamps use the same date dt. For example, hrInicio "08:30" becomes "<dt>
        // 08:30:00", which matches format_data. So a period cannot cross midnight: an end time
        // earlier than the start time is rejected below.
        String dtInicio = dt + " " + hrInicio + ":00";
        String dtFim = dt + " " + hrFim + ":00";
        String descricao =  et_descricao.getText().toString();

        try {
            Date dt_atual = new Date();
            Date dateInicio = format_data.parse(dtInicio);
            Date dateFim = format_data.parse(dtFim);

            // after() is strict, so equal start and end times pass this check.
            if (dateInicio.after(dateFim)) {
                Toast.makeText( this, getString( R.string.horaIniMaiorhoraFim ), Toast.LENGTH_LONG).show();
                return;
            }
            // A period is rejected if either end is later than the current time.
            if (dateInicio.after(dt_atual) || dateFim.after(dt_atual)) {
                Toast.makeText( this, getString( R.string.lancamentoFuturo ), Toast.LENGTH_LONG).show();
                return;
            }

            String url = getString(R.string.servidor_key) + "/add_horas";
            // The body is form-encoded. Only descricao goes through Uri.encode, because free text
            // may contain & or = that would split the fields.
            json = retrieveHttp.execute(
                    url,
                    "POST",
                    "id_cliente=" + usuario.getId_cliente() +
                    "&id_os=" + os.getId() +
                    "&id_maodeobra=" + id_funcionario +
                    "&dt_inicio=" + dtInicio +
                    "&dt_fim=" + dtFim +
                    "&descricao=" + Uri.encode(descricao) +
                    "&tipo=" + "M",
                    usuario.getAuth_token()).get();
            http_status = (Integer) json.get("status");
            message = (String) json.get("message");
        } catch (ExecutionException | InterruptedException | JSONException | ParseException e) {
            e.printStackTrace();
        }

        System.out.println(json);

        // Status 1 confirms and closes the form. Status 2, which is also the starting value, means
        // a server error. Status 3 puts the server's message into the duplicate-entry text. Any
        // other status shows nothing.
        switch (http_status) {
            case 1:
                Toast.makeText(this, getString(R.string.lancamentoHorasSucesso), Toast.LENGTH_LONG).show();
                finish();
                break;

            case 2:
                Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                break;

            case 3:
                Toast.makeText(getApplicationContext(), String.format( getString( R.string.lancamentoHorasRepetido ), message), Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Checks every required field instead of stopping at the first, so each empty field shows its
     * own error; the description is optional.
     */
    public boolean valida() {
        Boolean b = true;

        if (et_funcionario.getText().toString().isEmpty()) {
            et_funcionario.setError( String.format( getString(R.string.campo_vazio), getString( R.string.funcionario ) ) );
            b = false;
        }
        if (et_data.getText().toString().isEmpty()) {
            et_data.setError( String.format( getString(R.string.campo_vazio), getString( R.string.data ) ));
            b = false;
        }

        if (et_hrInicio.getText().toString().isEmpty()) {
            et_hrInicio.setError( String.format( getString(R.string.campo_vazio), getString( R.string.hr_inicio ) ));
            b = false;
        }

        if (et_hrFim.getText().toString().isEmpty()) {
            et_hrFim.setError( String.format( getString(R.string.campo_vazio), getString( R.string.hr_fim ) ));
            b = false;
        }

        return b;
    }
}
