/*
 * Shows a paged, filterable list of centros from the server and returns the picked centro, with
 * its department and sector, to the calling activity. page, end, condicao and list hold the paging
 * state. onResume and the search button reset them and call load. The scroll listener moves to the
 * next page, and load appends each page to list and refreshes the adapter. The floating button
 * opens CentroActivity, and onResume reloads the list when the user comes back.
 */
package com.example.androidstarter.querys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.example.androidstarter.centro.CentroActivity;
import com.example.androidstarter.models.Centro;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryCentroActivity extends  AppCompatActivity {

    private RecyclerView recyclerView;
    private Adapter adapter;
    /**
     * Holds every page loaded since the last reset. onResume and the search button replace it with
     * an empty list, and load appends to it.
     */
    private List<Centro> list;
    private Gson gson = new Gson();
    private Usuario usuario;
    private FloatingActionButton fb_add;
    private EditText filtro;
    private Button btn_buscar;

    /**
     * Zero-based page sent as page. It is raised before each scroll load and stepped back when a
     * load does not return status 1.
     */
    private int page = 0;
    /**
     * Becomes true when a load returns any status other than 1, failures included, which stops
     * further scroll loads until the next reset.
     */
    private Boolean end = false;
    /**
     * Null until the first search. onResume keeps it, so reloads reuse the last filter.
     */
    private String condicao = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);
        btn_buscar = findViewById(R.id.btn_buscar);
        filtro = findViewById(R.id.filtro);
        // Each call to load is guarded by usuario != null, since load reads the user's ids and
        // token.
        usuario = Utils.get_usuario(getBaseContext());


        // Codigo que adiciona a setinha no menu de voltar
        if(getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // Carrega a próxima página ao chegar ao fim da lista
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The list is at the bottom and scrolling is idle, so the next page
                // loads once per stop rather than on every scroll frame.
                if (recyclerView.canScrollVertically(1) == false) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (!end && usuario != null) {
                            // Raised first so load fetches the next page; a response without
                            // status 1 makes load step it back.
                            page++;
                            load();
                        }
                    }
                }
            }
        });

        fb_add = findViewById(R.id.fb_add);
        fb_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After CentroActivity closes, onResume here reloads from page 0, so the list
                // reflects the server again.
                Intent i = new Intent(QueryCentroActivity.this, CentroActivity.class);
                startActivity(i);
            }
        });

        btn_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field still sends condicao, with an empty value, because getText gives
                // "" rather than null.
                condicao = filtro.getText().toString();
                page    =  0;
                end     = false;
                list = new ArrayList<>();
                if(usuario != null) {
                    load();
                }
                Log.d("Condicao ", "condicao= " + condicao);
            }
        });
    }


    protected void onResume(){
        super.onResume();
        // onResume also runs right after onCreate, so this loads the first page; each return to
        // the screen starts again at page 0.
        page    =  0;
        end     = false;
        list = new ArrayList<>();
        if(usuario != null) {
            load();
        }
    }


    public void load() {
        super.onResume();
        // Hidden again in the finally block, whether or not the request throws.
        Utils.showPaginationLoading(getWindow().getDecorView());
        JSONArray jsonArray = new JSONArray();

        RetrieveHttp retrieveHttp = new RetrieveHttp();
        // Optional parameters; for condicao "sala 2" and department 3 this becomes
        // &condicao=sala+2&id_departamento=3. A department id of 0 adds no filter.
        String link = "";
        if(condicao != null){
            try {
                link = link + "&condicao=" + URLEncoder.encode(condicao, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                link = link + "&condicao=" + condicao;
            }
        }
        if(usuario.getId_departamento() != 0) {
            link = link + "&id_departamento="+ usuario.getId_departamento();
        }
        // Starts at 2, so an exception leaves status unequal to 1 and the block below treats it
        // like an empty page: page-- and end = true.
        int status = 2;
        String message;
        JSONObject response = null;
        try {
            // get() waits for the response before the list is touched. The URL carries page and
            // id_cliente, then the optional filters.
            response = retrieveHttp.execute(getString(R.string.servidor_key) + "/get_centros?page="+ page + "&id_cliente=" + usuario.getId_cliente() + link,
                    "GET", "",usuario.getAuth_token()).get();
            status  = (int) response.get("status") ;
            message = (String) response.get("message");
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }
        try {
            if(status == 1){
                // Gson turns the data array into Centro objects appended after the earlier pages.
                jsonArray = (JSONArray) response.get("data");
                if(jsonArray != null) {
                    Type listType = new TypeToken<List<Centro>>() {}.getType();
                    List<Centro> data = gson.fromJson(jsonArray.toString(),listType);
                    for (Centro d : data) {
                        list.add(d);
                    }
                }
            } else {
                // Sem mais resultados: volta a página e para a paginação
                page--;
                end = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println(response);

        // The first load creates the adapter. Later loads point it at the current list, a new
        // object after a reset, and then refresh it.
        if (adapter == null) {
            adapter = new Adapter(getApplicationContext(), list);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.list = list;
            // Targets position page*10+1, for example 21 when page is 2.
            recyclerView.smoothScrollToPosition(page*10+1);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Makes the up arrow act like back; the item still goes to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Renders list. load reassigns the field to the activity's list rather than copying it, so
     * both refer to the same rows.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        private Context context;
        private List<Centro> list;

        Adapter(Context context, List<Centro> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public Adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new Adapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(Adapter.ViewHolder viewHolder, int i) {
            final Centro c = list.get(i);
            viewHolder.codTextView.setText(getString(R.string.codigo) +": "+ c.getCodigo());
            viewHolder.nomeTextView.setText(getString(R.string.descricao) +": "+ c.getDescricao());
            // Every bind tints the row icon with colorPrimary.
            int myColor = getResources().getColor(R.color.colorPrimary);
            viewHolder.imageView.setColorFilter(myColor);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView codTextView;
            private TextView nomeTextView;
            private TextView dataTextView;
            private ImageView imageView;

            ViewHolder(final View itemView) {
                super(itemView);
                codTextView = itemView.findViewById(R.id.item_codTextView);
                nomeTextView = itemView.findViewById(R.id.item_nomeTextView);
                dataTextView = itemView.findViewById(R.id.item_data);
                imageView = itemView.findViewById(R.id.item_imageView);
                // Icone do item
                imageView.setImageResource(R.drawable.depto_blue_48dp);

                // Returns the clicked centro with RESULT_OK and closes. The centro, department and
                // sector are each sent as an id and a "code - description" text, such as "10 -
                // Pintura".
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        final int id = list.get(getAdapterPosition()).getId();
                        final String cod = list.get(getAdapterPosition()).getCodigo();
                        final String desc = list.get(getAdapterPosition()).getDescricao();
                        final String cod_depto = list.get(getAdapterPosition()).getDept_codigo();
                        final String desc_depto = list.get(getAdapterPosition()).getDept_desc();
                        final int id_depto = list.get(getAdapterPosition()).getId_departamento();
                        final String cod_setor = list.get(getAdapterPosition()).getSet_codigo();
                        final String desc_setor = list.get(getAdapterPosition()).getSet_desc();
                        final int id_setor = list.get(getAdapterPosition()).getId_setor();
                        intent.putExtra(getString(R.string.type_query), "centro");
                        intent.putExtra(getString(R.string.id_query), id);
                        intent.putExtra(getString(R.string.dsc_query), cod + " - " + desc);
                        intent.putExtra(getString(R.string.dept_dsc),cod_depto + " - " + desc_depto);
                        intent.putExtra(getString(R.string.dept_id), id_depto);
                        intent.putExtra(getString(R.string.set_dsc),cod_setor + " - " + desc_setor);
                        intent.putExtra(getString(R.string.set_id), id_setor);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }
    }
}
