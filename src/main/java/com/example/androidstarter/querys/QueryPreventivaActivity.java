/*
 * Shows a paged list of Preventiva records for the user's client, optionally narrowed by a text
 * filter, and returns the tapped record to the calling activity. The search button stores the
 * filter in condicao, resets paging and reloads. Because loadPreventivas reads condicao on each
 * call, the filter also applies to later scroll-triggered loads and to reloads from onResume.
 * loadPreventivas appends each page to the list it shares with the adapter. Tapping a row sets
 * RESULT_OK with the id, a "codigo - descricao" label and the periodicidade, then finishes.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Preventiva;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryPreventivaActivity extends AppCompatActivity {

    private Gson gson = new Gson();
    private Usuario usuario;

    private List<Preventiva> preventivasList;
    private RecyclerView preventivaRecyclerView;
    private FloatingActionButton btn;
    private PreventivaAdapter preventivaAdapter;

    /**
     * Zero-based page index for the request; end blocks further scroll loads after a request that
     * does not return status 1.
     */
    private int page = 0;
    private Boolean end = false;

    private FloatingActionButton fb_addpreventiva;
    private Button btn_buscar;

    private EditText filtro;
    /**
     * Stays null until the first search. After that it is sent with every request, even when it is
     * an empty string.
     */
    private String condicao = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lista);


        btn_buscar = findViewById(R.id.btn_buscar);
        filtro = findViewById(R.id.filtro);

        usuario = Utils.get_usuario(getBaseContext());


        //Exibir setinha de retorno no toolbar
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        preventivaRecyclerView = findViewById(R.id.recyclerView);
        preventivaRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        preventivaRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads the next page only when the list cannot scroll further down and has come
                // to rest, so it fires once per stop at the bottom.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE && !end && usuario != null){
                    page ++;
                    loadPreventivas();
                }

            }
        });

        btn = findViewById(R.id.fb_add);
        // The add button from the shared layout is hidden because this screen only selects a
        // record.
        btn.setVisibility(View.GONE);




        btn_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field yields "" rather than null, so the request still carries
                // "&condicao=" with an empty value.
                condicao = filtro.getText().toString();
                page = 0;
                end = false;
                // A fresh list and page 0 keep filtered results from being appended to the
                // previous search's rows.
                preventivasList = new ArrayList<Preventiva>();
                if(usuario != null){
                    loadPreventivas();
                }
                Log.d("Condicao ", "condicao= " + condicao);

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        page = 0;
        end = false;
        // Paging and the list are reset here, but condicao is kept, so returning to the screen
        // reloads page 0 of the last search.
        preventivasList = new ArrayList<Preventiva>();
        if(usuario != null){
            loadPreventivas();
        }
    }

    public void loadPreventivas(){
        super.onResume();
        Utils.showPaginationLoading(getWindow().getDecorView());
        JSONArray array;
        JSONObject response = null;
        array = new JSONArray();

        RetrieveHttp retrieveHttp = new RetrieveHttp();
        String condicao_formatada = "";
        if(condicao != null){
            // Uri.encode escapes the filter text for the query string, e.g. "troca oleo" becomes
            // "troca%20oleo".
            condicao_formatada = "&condicao="+Uri.encode(condicao);
        }
        // Example for page 1, client 5 and filter "abc":
        // "<servidor_key>/preventivas/get_preventivas?page=1&id_cliente=5&condicao=abc".
        String url = getString(R.string.servidor_key) + "/preventivas/get_preventivas" + "?page="+page+
                "&id_cliente="+usuario.getId_cliente() + condicao_formatada;
        // The default of 2 sends a request that throws, or a response without a readable status,
        // into the failure branch.
        int status = 2;
        String msg;

        try {
            //get json


            response = retrieveHttp.execute( url, "GET", "",
                    usuario.getAuth_token()).get();

            status = (int) response.get("status");
            msg = (String) response.get("message");

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Hidden in finally so the loading indicator goes away even when the request throws.
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }

        try {

            // Any status other than 1 moves page back by one and sets end. For example, a failed
            // page 3 leaves page at 2 and stops scroll loading until the next search or resume.
            if (status == 1){
                //Success
                array = (JSONArray) response.get("data");
                if (array != null){
                    // The TypeToken keeps the generic element type so Gson returns Preventiva
                    // objects.
                    Type listType = new com.google.gson.reflect.TypeToken<List<Preventiva>>(){}.getType();
                    List<Preventiva> novaListaPreventivas = gson.fromJson(array.toString(), listType);
                    for (Preventiva prev: novaListaPreventivas){
                        // Each page is appended, so the list grows with every successful scroll
                        // load.
                        preventivasList.add(prev);

                    }
                }
            }else{
                //Fail
                page--;
                end = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println(response);

        // The adapter is created once; later calls swap in the current list, which the search
        // button or onResume may have replaced, and then notify it.
        if (preventivaAdapter == null){
            preventivaAdapter = new PreventivaAdapter(getApplicationContext(), preventivasList);
            preventivaRecyclerView.setAdapter(preventivaAdapter);
        }else{
            preventivaAdapter.preventivaList = preventivasList;
            // Scrolls toward position page * 10 + 1, e.g. 21 after page 2.
            preventivaRecyclerView.smoothScrollToPosition(page * 10 + 1);

            preventivaAdapter.notifyDataSetChanged();
        }
    }


    //Adapter referente a Activity.
    private class PreventivaAdapter extends RecyclerView.Adapter<PreventivaAdapter.PreventivaViewHolder>{

        private List<Preventiva> preventivaList;
        private Context context;

        class PreventivaViewHolder extends RecyclerView.ViewHolder{

            private TextView codTextView;
            private TextView nomeTextView;
            private ImageView imageView;

            /**Construtor*/
            PreventivaViewHolder(View itemView){
                super(itemView);
                this.codTextView = itemView.findViewById(R.id.item_codTextView);
                this.nomeTextView = itemView.findViewById(R.id.item_nomeTextView);
                this.imageView = itemView.findViewById(R.id.item_imageView);

                //Definindo imagem
                this.imageView.setImageResource(R.drawable.prev_blue_48dp);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent returnIntent = new Intent();

                        // getAdapterPosition locates the tapped row in the adapter's current list.
                        int id = preventivaList.get(getAdapterPosition()).getId();
                        String codigo = preventivaList.get(getAdapterPosition()).getCodigo();
                        String dsc = preventivaList.get(getAdapterPosition()).getDescricao();
                        int periodicidade = preventivaList.get(getAdapterPosition()).getPeriodicidade();
                        returnIntent.putExtra(getString(R.string.type_query), "preventiva");
                        returnIntent.putExtra(getString(R.string.id_query), id);
                        // The description extra joins code and description, e.g. "P01" and
                        // "Filtro" become "P01 - Filtro".
                        returnIntent.putExtra(getString(R.string.dsc_query), codigo + " - " + dsc);
                        // The periodicidade extra is sent only by this screen, under its own
                        // resource key.
                        returnIntent.putExtra(getString(R.string.periodicidade_query), periodicidade);
                        setResult(Activity.RESULT_OK,returnIntent);
                        finish();
                    }
                });

            }

        }

        /**Construtor*/
        PreventivaAdapter(Context context, List<Preventiva> preventivaList){
            this.context = context;
            this.preventivaList = preventivaList;
        }

        /**
         * Will be called as many times as necessary to fill the screen.
         */
        @Override
        public PreventivaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            //Connect this adapter with other xml
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            //Return the view being build
            return new PreventivaViewHolder(view);
        }

        /**
         * Modified ViewHolder just to insert data
         */
        @Override
        public void onBindViewHolder(PreventivaViewHolder holder, int position) {
            //holder referent to the screen
            //Get the current data from the ArrayList
            Preventiva preventiva = preventivaList.get(position);
            holder.codTextView.setText(preventiva.getCodigo());
            holder.nomeTextView.setText(preventiva.getDescricao());
            // The icon is tinted with colorVermelho each time a row is bound, on top of the
            // drawable set in the view holder.
            holder.imageView.setColorFilter(getResources().getColor(R.color.colorVermelho));

        }

        /**
         * Used by Adapter to know how many times will call the OnBindViewHolder
         */
        @Override
        public int getItemCount() {
            return preventivaList.size();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Makes the toolbar's up arrow behave like the back button.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
