/*
 * Lets the user pick a department from a paged server list and hands the choice back to the
 * calling activity. onResume and the search button reset page, end and list, then call load. load
 * builds a GET URL from the page, client id, optional search text and the user's department, and
 * blocks on the task's get() for the JSON reply. It then parses "data" with Gson and appends the
 * rows to list. The scroll listener advances page and calls load again at the bottom while end is
 * false. Tapping a row returns type, id and "code - description" in a result Intent and finishes.
 */
package com.example.androidstarter.querys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Departamento;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryDepartamentoActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private DepartamentoAdapter adapter;
    /**
     * Holds every row loaded since the last reset. The adapter is pointed at this same list, so
     * load only appends to it and then notifies the adapter.
     */
    private List<Departamento> list;
    private Usuario usuario;

    private Gson gson = new Gson();

    //Parametros de pesquisa
    private int page = 0;
    /**
     * Set once the server answers with any status other than 1; while true, scrolling to the
     * bottom requests no more pages.
     */
    private Boolean end = false;
    private EditText filtro;
    private Button btn_buscar;
    /**
     * Stays null until the first search, so the condicao parameter is left out of the URL. After a
     * search it holds the typed text, even when that text is empty.
     */
    private String condicao = null;
    private FloatingActionButton fb_add;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lista);

        btn_buscar = findViewById(R.id.btn_buscar);
        filtro = findViewById(R.id.filtro);

        // May be null; load reads the client id and token from it, so every call to load is
        // guarded by a null check.
        this.usuario = Utils.get_usuario(getBaseContext());

        if (getSupportActionBar() !=  null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires only when the list cannot scroll further down and scrolling has stopped,
                // so one fling to the end requests a single page.
                if (!recyclerView.canScrollVertically(1)
                        && newState == RecyclerView.SCROLL_STATE_IDLE
                        && end == false && usuario != null) {
                    // The page is advanced before loading; load steps it back if the server does
                    // not return status 1.
                    page++;
                    load();
                }
            }
        });

        fb_add = findViewById(R.id.fb_add);
        // The add button from the shared layout is hidden, so this screen only selects.
        fb_add.setVisibility(View.GONE);

        btn_buscar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                condicao = filtro.getText().toString();
                page = 0;
                end = false;// fim da pagina
                // A fresh list drops the previous results, so a new search starts from page 0 with
                // an empty list.
                list = new ArrayList<Departamento>();
                if(usuario != null) {
                    load();
                }
                Log.d("Condicao ", "condicao= " + condicao);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume reloads from page 0, so the list is rebuilt whenever the screen comes back
        // into view.
        page = 0;
        end = false;//fim da pagina
        list = new ArrayList<Departamento>();
        if(usuario != null){
            load();
        }
    }

    public void load(){
        super.onResume();

        Utils.showPaginationLoading(getWindow().getDecorView());

        JSONObject json = null;

        // If the request throws ExecutionException, InterruptedException or JSONException, status
        // keeps this value 2 and the else branch below marks the end of the list.
        int status = 2;
        String message = "";


        RetrieveHttp task = new RetrieveHttp();
        String filtro = "";

        if(condicao != null) {
            // Uri.encode escapes the typed text, so "a b" is sent as "&condicao=a%20b".
            filtro = "&condicao=" + Uri.encode(condicao);
        }

        // A department id of 0 leaves the parameter out and lists every department of the client;
        // any other value narrows the query to that department.
        if(usuario.getId_departamento() != 0) {
            filtro += "&id_departamento="+usuario.getId_departamento();
        }

        try {
            // With page 0, client 5, no search and department 0, the URL is the server key
            // followed by "/get_departamentos?page=0&id_cliente=5". The user's auth token is
            // passed as the fourth argument.
            json = task.execute(
                    getString(R.string.servidor_key) + "/get_departamentos?page=" + this.page + "&id_cliente=" + usuario.getId_cliente() + filtro,
                    "GET",
                    "",
                    usuario.getAuth_token()).get();

            status = (Integer) json.get("status");
            message = (String) json.get("message");
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }finally{
            // Runs whether or not the request threw, so the loading indicator is always hidden.
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }
        try {
            if(status == 1) {
                JSONArray jsonarray = (JSONArray) json.get("data");
                if (jsonarray != null) {
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds Departamento objects instead of maps.
                    Type listType = new TypeToken<List<Departamento>>() {}.getType();
                    List<Departamento> departamentos = gson.fromJson(jsonarray.toString(), listType);
                    for(Departamento departamento: departamentos){
                        this.list.add(departamento);
                    }
                }
            }else{
                // Undoes the scroll listener's increment. After a failed first load, page becomes
                // -1 until the next reset sets it back to 0.
                page--;
                end = true;
            }
        } catch(JSONException jsonexeption) {

            jsonexeption.printStackTrace();
        }

        System.out.println(json);

        // The first load creates the adapter. Later loads reuse it and point it at the current
        // list, which a search or resume may have replaced.
        if (adapter == null) {
            adapter = new DepartamentoAdapter(getApplicationContext(), this.list);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.list = this.list;
            // Scrolls to row page * 10 + 1; for page 2 that is row 21.
            recyclerView.smoothScrollToPosition(page * 10 + 1);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads from the list reference the activity assigns it, so it shows exactly what load has
     * collected so far.
     */
    private class DepartamentoAdapter extends RecyclerView.Adapter<DepartamentoAdapter.DepartamentoViewHolder> {

        private Context context;
        private List<Departamento> list;

        DepartamentoAdapter(Context context, List<Departamento> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public DepartamentoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new DepartamentoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DepartamentoViewHolder holder, int position) {
            Departamento departamento = list.get(position);
            holder.codTextView.setText(getString(R.string.codigo)+": "+departamento.getCodigo());
            holder.nomeTextView.setText(getString(R.string.descricao)+": "+departamento.getDescricao());
            holder.imageView.setColorFilter(getResources().getColor(R.color.colorPrimary));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class DepartamentoViewHolder extends RecyclerView.ViewHolder {
            private TextView codTextView;
            private TextView nomeTextView;
            private TextView dataTextView;
            private ImageView imageView;

            DepartamentoViewHolder(View itemView) {
                super(itemView);
                codTextView = itemView.findViewById(R.id.item_codTextView);
                nomeTextView = itemView.findViewById(R.id.item_nomeTextView);
                dataTextView = itemView.findViewById(R.id.item_data);
                imageView = itemView.findViewById(R.id.item_imageView);
                imageView.setImageResource(R.drawable.depto_blue_48dp);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent resultIntent = new Intent();

                        // getAdapterPosition gives the clicked row's current index in the list,
                        // which supplies the id, code and description.
                        int id = list.get(getAdapterPosition()).getId();
                        String cod = list.get(getAdapterPosition()).getCodigo();
                        String nome = list.get(getAdapterPosition()).getDescricao();

                        resultIntent.putExtra(getString(R.string.type_query), "departamento");
                        resultIntent.putExtra(getString(R.string.id_query), id);
                        // A department with code "010" and description "Sales" is returned as "010
                        // - Sales".
                        resultIntent.putExtra(getString(R.string.dsc_query), cod+" - "+nome);

                        // RESULT_OK with this Intent is delivered to the activity that started
                        // this one for a result, and finish closes the picker.
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }
                });
            }
        }
    }
}
