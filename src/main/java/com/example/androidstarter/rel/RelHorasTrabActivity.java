/*
 * Lists worked-hour records from the server for a date range, optionally narrowed by employee,
 * asset, department and sector, and shows the total time worked. onCreate finds the views, sets
 * the default range to today through tomorrow and attaches the listeners in botoes_busca. Tapping
 * a filter field opens a lookup screen, and onActivityResult stores the chosen id and description
 * according to the returned type. The search button clears the total and the list, then calls
 * load, which builds the query, waits for the HTTP result, fills the adapter and collapses the
 * search panel on success. The id fields (0 meaning no filter) and the yyyy-MM-dd date strings are
 * the state shared between the listeners and load.
 */
package com.example.androidstarter.rel;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.models.HorasTrab;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.querys.QueryAtivoActivity;
import com.example.androidstarter.querys.QueryDepartamentoActivity;
import com.example.androidstarter.querys.QueryFuncionarioActivity;
import com.example.androidstarter.querys.QuerySetorActivity;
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

public class RelHorasTrabActivity extends AppCompatActivity {

    private Button btn_ativo;
    private LinearLayout ll_pesquisa;
    private LinearLayout ll_pesquisa2;
    private Button btn_toogle;
    private RecyclerView recyclerView;
    /**
     * Created on the first load call and reused after that; later searches only swap its list and
     * notify it.
     */
    private LogAdapter adapter;
    private Gson gson = new Gson();
    /**
     * Replaced with an empty ArrayList before each search. load overwrites it only when the server
     * answers with status 1, so any other outcome leaves the adapter showing an empty list.
     */
    private List<HorasTrab> list;
    private Usuario usuario;
    private Button btn_buscar;
    private TextView tv_horas;
    private LinearLayout ll_dtinicial;
    private LinearLayout ll_dtfinal;

    /**
     * Server-format dates (yyyy-MM-dd) sent as the dt_inicial and dt_final query parameters. They
     * are kept apart from the dd/MM/yyyy text shown in et_dtinicial and et_dtfinal, and both are
     * updated together whenever a date is picked.
     */
    private String dt_inicial;
    private String dt_final;
    /**
     * Total time worked as text. It is reset to "0000:00:00" before each search and replaced by
     * the server's "tempo" value only on a successful response.
     */
    private String cnt = "0000:00:00";

    //FUNC
    private EditText et_funcionario;
    private Button btn_funcionario;
    /**
     * A filter id of 0 means no filter. load adds a query parameter only for nonzero ids, and the
     * clear buttons set the id back to 0.
     */
    private int id_funcionario;

    //ATIVO
    private EditText et_ativo;
    private int id_ativo;

    //DEPartamento
    private EditText et_departamento;
    private Button btn_departamento;
    private int id_departamento;

    //SETOR
    private EditText et_setor;
    private Button btn_setor;
    private int id_setor;

    //DATAS
    private EditText et_dtinicial;
    private EditText et_dtfinal;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rel);

        et_funcionario = findViewById(R.id.et_funcionario);
        btn_funcionario = findViewById(R.id.btn_funcionario);

        et_ativo = findViewById(R.id.et_ativo);
        btn_ativo = findViewById(R.id.btn_ativo);

        et_departamento = findViewById(R.id.et_departamento);
        btn_departamento = findViewById(R.id.btn_departamento);

        et_setor = findViewById(R.id.et_setor);
        btn_setor = findViewById(R.id.btn_setor);

        btn_buscar = findViewById(R.id.btn_buscar);
        btn_toogle = findViewById(R.id.btn_toogle);
        tv_horas = findViewById(R.id.tv_horas);
        et_dtinicial = findViewById(R.id.et_dtinicial);
        et_dtfinal = findViewById(R.id.et_dtfinal);

        ll_pesquisa = findViewById(R.id.ll_pesquisa);
        ll_pesquisa2 = findViewById(R.id.ll_pesquisa2);

        ll_dtinicial = findViewById(R.id.ll_dtinicial);
        ll_dtfinal = findViewById(R.id.ll_dtfinal);

        // The stored user is read once here, and its auth token is passed with every request made
        // in load.
        usuario = Utils.get_usuario(getBaseContext());

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); //Ativar o botão
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // The listeners are attached here, after all the findViewById calls above, because
        // botoes_busca dereferences those view fields.
        botoes_busca();

        btn_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset happens before load, so a failed or empty search shows no rows and a
                // zero total. The label is set after load because load runs to completion before
                // returning, so cnt already holds the new "tempo" by then.
                cnt = "0000:00:00";
                list = new ArrayList<>();
                load();
                tv_horas.setText(getString(R.string.trabalhou) + ": " + cnt);
            }
        });

        btn_toogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visibility of ll_pesquisa is the single state for all five search controls.
                // The arrow icon points down when the panel is collapsed and up when it is
                // expanded, matching what load does after a successful search.
                if (ll_pesquisa.isShown()) {
                    ll_pesquisa.setVisibility(View.GONE);
                    ll_pesquisa2.setVisibility(View.GONE);
                    ll_dtinicial.setVisibility(View.GONE);
                    ll_dtfinal.setVisibility(View.GONE);
                    btn_buscar.setVisibility(View.GONE);
                    btn_toogle.setBackgroundResource(R.drawable.baseline_keyboard_arrow_down_black_48dp);
                } else {
                    ll_pesquisa.setVisibility(View.VISIBLE);
                    ll_pesquisa2.setVisibility(View.VISIBLE);
                    ll_dtinicial.setVisibility(View.VISIBLE);
                    ll_dtfinal.setVisibility(View.VISIBLE);
                    btn_buscar.setVisibility(View.VISIBLE);
                    btn_toogle.setBackgroundResource(R.drawable.baseline_keyboard_arrow_up_black_48dp);
                }
            }
        });

        // The default range runs from today to tomorrow. Adding one day rolls the month or year
        // over as needed, so on the last day of a month the final date becomes the 1st of the next
        // month.
        final Calendar myCalendar = Calendar.getInstance();
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));
        // This format only produces the numeric server string, unlike the display format, which is
        // pinned to the pt-BR locale.
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
        et_dtinicial.setText(sdf.format(myCalendar.getTime()));
        dt_inicial = sdf2.format(myCalendar.getTime());
        myCalendar.add(Calendar.DAY_OF_MONTH, 1);
        et_dtfinal.setText(sdf.format(myCalendar.getTime()));
        dt_final = sdf2.format(myCalendar.getTime());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // This handles the up arrow enabled in onCreate, closing the screen the same way as
            // the back button.
            case android.R.id.home:
                //Fechar a tela
                onBackPressed();
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Each filter pairs a clear button, which blanks the text and zeroes the id, with its text
     * field, which opens a lookup screen. All four lookups use request code 200, and
     * onActivityResult tells them apart by the "type" extra in the result.
     */
    public void botoes_busca (){

        btn_funcionario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_funcionario.setText("");
                id_funcionario = 0;
            }
        });

        et_funcionario.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RelHorasTrabActivity.this, QueryFuncionarioActivity.class);
                startActivityForResult(intent, 200);
            }
        });

        btn_ativo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_ativo.setText("");
                id_ativo = 0;
            }
        });

        et_ativo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RelHorasTrabActivity.this, QueryAtivoActivity.class);
                startActivityForResult(intent, 200);
            }
        });

        btn_departamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_departamento.setText("");
                id_departamento = 0;
            }
        });

        et_departamento.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RelHorasTrabActivity.this, QueryDepartamentoActivity.class);
                startActivityForResult(intent, 200);
            }
        });

        btn_setor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_setor.setText("");
                id_setor = 0;
            }
        });

        et_setor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RelHorasTrabActivity.this, QuerySetorActivity.class);
                startActivityForResult(intent, 200);
            }
        });

        et_dtinicial.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker always opens on today's date, not on the date currently shown in the
                // field.
                final Calendar myCalendar = Calendar.getInstance();
                DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // The selected Calendar keeps the current time of day, but only the date
                        // part reaches either formatted string.
                        Calendar selected = Calendar.getInstance();
                        selected.set(year, monthOfYear, dayOfMonth);
                        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));
                        et_dtinicial.setText(sdf.format(selected.getTime()));
                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
                        dt_inicial = sdf2.format(selected.getTime());
                    }
                };

                new DatePickerDialog(RelHorasTrabActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        et_dtfinal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Calendar myCalendar = Calendar.getInstance();
                DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        Calendar selected = Calendar.getInstance();
                        selected.set(year, monthOfYear, dayOfMonth);
                        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));
                        et_dtfinal.setText(sdf.format(selected.getTime()));
                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
                        dt_final = sdf2.format(selected.getTime());
                    }
                };

                new DatePickerDialog(RelHorasTrabActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are applied only for request code 200 with RESULT_OK, so a lookup that was
        // cancelled leaves the current filter unchanged. The extra keys come from string resources
        // that must match the ones the lookup screens write.
        if (resultCode == RESULT_OK && requestCode == 200) {
            if (data != null) {
                String type = data.getExtras().getString(getString(R.string.type_query));
                int id = data.getExtras().getInt(getString(R.string.id_query));
                String desc = data.getExtras().getString(getString(R.string.dsc_query));
                // The type string decides which field and id receive the selection. A type that
                // matches none of the four cases is ignored.
                switch (type){
                    case "funcionario":
                        et_funcionario.setText(desc);
                        id_funcionario = id;
                        break;
                    case "ativo":
                        et_ativo.setText(desc);
                        id_ativo = id;
                        break;
                    case "departamento":
                        et_departamento.setText(desc);
                        id_departamento = id;
                        break;
                    case "setor":
                        et_setor.setText(desc);
                        id_setor = id;
                        break;
                }
            }
        }
    }

    /**
     * Builds the GET URL from the server base, both dates and the active filters, then waits on
     * get() until RetrieveHttp delivers the JSON result. Afterwards it shows a toast based on the
     * status and either loads the returned rows or leaves the empty list set by the caller.
     */
    public void load() {
        super.onResume();
        Utils.showPaginationLoading(this.getWindow().getDecorView());

        JSONArray array = new JSONArray();
        RetrieveHttp http = new RetrieveHttp();

        // The filters are appended in a fixed order. For example, with id_funcionario 7 and
        // id_setor 3 the string becomes "&id_maodeobra=7&id_setor=3", and with all ids at 0 only
        // the two dates are sent.
        String filtro = "";

        if (id_funcionario != 0) {
            filtro += "&id_maodeobra=" + id_funcionario;
        }
        if (id_ativo != 0) {
            filtro += "&id_ativo=" + id_ativo;
        }

        if (id_departamento != 0) {
            filtro += "&id_departamento=" + id_departamento;
        }

        if (id_setor != 0) {
            filtro += "&id_setor=" + id_setor;
        }

        // The status starts at 2 so that if the request or parsing throws before a status is read,
        // the success branch below is skipped.
        int status = 2;
        JSONObject result = null;
        try {

            result = http.execute(getString(R.string.servidor_key) + "/get_horastrab?dt_inicial=" + dt_inicial + "&dt_final=" + dt_final + filtro, "GET", "", usuario.getAuth_token()).get();
            status = (int) result.get("status");
            String message = (String) result.get("message");
            // Going by the toasts, 1 means records were found, 2 means none were found and 3 asks
            // the user to choose a filter. Any other value shows nothing.
            switch (status) {
                case 1:
                    Toast.makeText(getApplicationContext(), getString(R.string.horastrab_encontradas), Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(getApplicationContext(), getString(R.string.horastrab_naoencontradas), Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    Toast.makeText(getApplicationContext(), getString(R.string.selecionar_um_dos_filtros), Toast.LENGTH_LONG).show();
                    break;
            }
        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        } finally {
            // Running this in finally hides the loading indicator whether the request succeeded,
            // threw, or returned a non-success status.
            Utils.hidePaginationLoading(this.getWindow().getDecorView());
        }

        // Only status 1 reads "data" and "tempo". A JSONException here leaves the list empty and
        // the search panel open.
        if(status == 1){
            try {
                array = (JSONArray) result.get("data");
                cnt = (String) result.get("tempo");

                if(array != null){
                    // A TypeToken subclass captures List<HorasTrab> so Gson knows the element
                    // type, which a plain List.class would lose to erasure.
                    Type listType = new TypeToken<List<HorasTrab>>(){}.getType();
                    list = gson.fromJson(array.toString(), listType);
                }

                // A successful search collapses the search controls and shows the down arrow,
                // leaving the toggle state consistent with the toggle listener.
                ll_pesquisa.setVisibility(View.GONE);
                ll_pesquisa2.setVisibility(View.GONE);
                ll_dtinicial.setVisibility(View.GONE);
                ll_dtfinal.setVisibility(View.GONE);
                btn_buscar.setVisibility(View.GONE);
                btn_toogle.setBackgroundResource(R.drawable.baseline_keyboard_arrow_down_black_48dp);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        System.out.println(result);
        // The first search creates the adapter and attaches it. Later searches reuse it by
        // replacing its list and calling notifyDataSetChanged, which redraws every row.
        if(adapter == null) {
            //Criar o apdapter e ligar a lista
            adapter = new LogAdapter(getApplicationContext(), list);
            //LIGAR O ADAPTER AO RECYCLERVIEW
            recyclerView.setAdapter(adapter);
        }else{
            //Atualizar os dados do adapter
            adapter.list = list;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The adapter turns each HorasTrab into a header line with its code and a multi-line detail
     * text. It reads its own list field, which load replaces directly.
     */
    private class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {

        private Context context;
        private List<HorasTrab> list;

        //Adapter é uma classe de ponte, responsavel pela conexão
        LogAdapter(Context context, List<HorasTrab> list) {
            this.context = context;
            this.list = list;
        }

        @NonNull
        @Override
        public LogAdapter.LogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Infla o layout do item e o retorna para dentro de uma view holder
            //O Inflater olha no XML e solta em uma variavel para podermos utilizar no java
            return new LogViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false));

        }

        @Override
        public void onBindViewHolder(@NonNull LogAdapter.LogViewHolder holder, int position) {

            // Both dates are always shown after conversion by Utils.dataBD_PTBR. Each employee,
            // asset, department and sector line appears only when that item's code is non-null.
            // The sector line is last, so it has no trailing newline.
            HorasTrab item = list.get(position);
            String texto = "";

            texto += getString(R.string.dt_inicial) + ": " + Utils.dataBD_PTBR(item.getDt_inicio(), false) + '\n';
            texto += getString(R.string.dt_final) + ": " + Utils.dataBD_PTBR(item.getDt_fim(), false) + '\n';
            texto += getString(R.string.trabalhou) + ": " + item.getDiferenca() + '\n';
            texto += item.getFunc_codi() != null ? getString(R.string.funcionario) + ": " + item.getFunc_codi() + " - " + item.getFunc_nome() + '\n' : "";
            texto += item.getAtiv_codi() != null ? getString(R.string.ativos) + ": " + item.getAtiv_codi() + " - " + item.getAtiv_desc() + '\n' : "";
            texto += item.getDept_codi() != null ? getString(R.string.departamento) + ": " + item.getDept_codi() + " - " + item.getDept_desc() + '\n' : "";
            texto += item.getSet_codi() != null ? getString(R.string.setor) + ": " + item.getSet_codi() + " - " + item.getSet_desc() : "";

            // The header combines the "os" label with the record's code. The detail text built
            // above goes into the second TextView.
            holder.codTextView.setText(getString(R.string.os) + ": " + item.getCodigo());
            holder.nomeTextView.setText(texto);
        }

        @Override
        public int getItemCount() {
            //Se a lista não for nula ele conta, se não ele retorna 0 e nenhum item vai aparecer
            return (list != null) ? list.size() : 0;
        }

        /**
         * The shared list_item layout is reused here: its image is hidden and the code text is set
         * to size 14.
         */
        class LogViewHolder extends RecyclerView.ViewHolder {

            private TextView codTextView = null;
            private TextView nomeTextView = null;
            private ImageView imageView = null;

            LogViewHolder(@NonNull View itemView) {
                super(itemView);
                codTextView = itemView.findViewById(R.id.item_codTextView);
                codTextView.setTextSize(14);
                nomeTextView = itemView.findViewById(R.id.item_nomeTextView);
                imageView = itemView.findViewById(R.id.item_imageView);
                imageView.setVisibility(View.GONE);
            }
        }
    }

}
