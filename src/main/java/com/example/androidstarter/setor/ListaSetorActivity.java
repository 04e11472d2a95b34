/*
 * Shows the client's sectors as a paged, filterable list and lets the user open one, add a new
 * one, or delete one with a long press. Paging state is shared through page, end and condicao.
 * onResume and the search button reset to page 0 with a fresh list, and reaching the bottom while
 * idle asks for the next page. load fetches one page, appends it to list and hands that list to
 * the Adapter, whose row clicks and deletes read from the same list. A successful delete calls
 * onResume, so the whole list is rebuilt from page 0.
 */
package com.example.androidstarter.setor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Setor;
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

public class ListaSetorActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private Adapter adapter;
    private FloatingActionButton fb_add;

    private Usuario usuario;

    /**
     * Accumulates rows across pages. It is replaced by a new list on every reset, so old pages do
     * not mix with a new filter.
     */
    private List<Setor> list;

    private EditText filtro;
    private Button btn_buscar;

    /**
     * Zero-based page index sent to the server; load steps it back by one when a request does not
     * succeed.
     */
    private int page = 0;
    /**
     * Set once a page comes back with a status other than 1. It stops the scroll listener from
     * asking for more pages until the next reset.
     */
    private Boolean end = false;
    /**
     * Null until the first search. After that, even an empty filter string is sent, as an empty
     * condicao parameter.
     */
    private String condicao = null;

    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);

        btn_buscar = findViewById(R.id.btn_buscar);
        filtro = findViewById(R.id.filtro);

        usuario = Utils.get_usuario(getBaseContext());

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false only when the list cannot move further down,
                // meaning the last rows are in view.
                if(!recyclerView.canScrollVertically(1)){
                    // Waiting for SCROLL_STATE_IDLE gives one request when scrolling stops at the
                    // bottom, not one for every scroll event there.
                    if(newState == RecyclerView.SCROLL_STATE_IDLE && !end && usuario != null){
                        page = page + 1;
                        load();
                    }
                }
            }
        });

        fb_add = findViewById(R.id.fb_add);
        fb_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ListaSetorActivity.this, SetorActivity.class);
                startActivity(intent);
            }
        });

        btn_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter takes effect only here. Typing without pressing search leaves
                // condicao unchanged for later pages.
                condicao = filtro.getText().toString();
                page = 0;
                end = false;
                list = new ArrayList<>();
                if (usuario != null){
                    load();
                }
                Log.d("Condicao ", "condicao= "+condicao);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        page = 0;
        end = false;
        list = new ArrayList<>();
        if (usuario != null){
            load();
        }
    }

    /**
     * Fetches page number page with the current filter and the user's department, appends its rows
     * to list and refreshes the RecyclerView. status starts at 2, so a request that throws also
     * counts as a failed page.
     */
    public void load(){
        super.onResume();
        Utils.showPaginationLoading(getWindow().getDecorView());
        JSONArray jsonArray = new JSONArray();
        RetrieveHttp retrieveHttp = new RetrieveHttp();

        String parametros = "";

        // Uri.encode keeps spaces and symbols in the filter from breaking the query string.
        if(condicao != null){
            parametros = parametros + "&condicao="+Uri.encode(condicao);
        }

        // A department id of 0 adds no department parameter, so the query is limited only by
        // client and filter.
        if(usuario.getId_departamento() != 0){
            parametros = parametros + "&id_departamento="+usuario.getId_departamento();
        }

        int status = 2;

        JSONObject retorno = null;

        try {

            retorno = retrieveHttp.execute(getString(R.string.servidor_key)+"/get_setores"+"?page="+page+"&id_cliente="+usuario.getId_cliente()+parametros, "GET", "", usuario.getAuth_token()).get();
            status = (int) retorno.get("status");
            String s = (String) retorno.get("message");

        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        }finally {
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }

        try{

            if(status == 1){
                jsonArray = (JSONArray) retorno.get("data");

                if(jsonArray != null){
                    Type listType = new TypeToken<List<Setor>>() {}.getType();
                    List<Setor> temp_list = gson.fromJson(jsonArray.toString(), listType);

                    for (Setor model: temp_list) {
                        list.add(model);
                    }
                }
            }else{
                // Undoes the increment made by the scroll listener: a failed request for page 3
                // leaves page at 2 and end true. After a reset, the same path leaves page at -1.
                page = page - 1;
                end = true;
            }

        }catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println(retorno);

        // The adapter is built once. Later loads swap in the list reference and notify, which
        // keeps it pointed at the list just filled, even after a reset replaced that list.
        if (adapter == null){
            adapter = new Adapter(getApplicationContext(), list);
            recyclerView.setAdapter(adapter);
        }else{
            adapter.list = list;
            // The target is page * 10 + 1: page 2 gives position 21, and page 0 gives 1.
            recyclerView.smoothScrollToPosition(page * 10 + 1);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    //ADAPTER
    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

        private Context context;
        /**
         * The same list object the activity passes in or later assigns from load. The row
         * listeners below read through this field.
         */
        private List<Setor> list;

        Adapter(Context context, List<Setor> list){
            this.context = context;
            this.list = list;
        }

        /**
         * Holds one row's views. Its listeners look up the row's Setor when the click happens, not
         * when the holder is created.
         */
        class ViewHolder extends RecyclerView.ViewHolder{

            private TextView codTextView;
            private TextView nomeTextView;
            private TextView dataTextView;
            private ImageView imageView;

            ViewHolder(View itemView) {
                super(itemView);

                codTextView = itemView.findViewById(R.id.item_codTextView);
                nomeTextView = itemView.findViewById(R.id.item_nomeTextView);
                dataTextView = itemView.findViewById(R.id.item_data);
                imageView = itemView.findViewById(R.id.item_imageView);
                // The icon is set once per holder because every row uses the same image;
                // onBindViewHolder only retints it.
                imageView.setImageResource(R.drawable.depto_blue_48dp);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ListaSetorActivity.this, SetorActivity.class);
                        // The position is read at click time so it reflects the row's current
                        // place.
                        intent.putExtra(getString(R.string.model), list.get(getAdapterPosition()));
                        startActivity(intent);

                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        // A long press asks for confirmation first; only the positive button sends
                        // the delete request.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(ListaSetorActivity.this);

                        String mensagem = String.format(getString(R.string.deseja_excluir), getString(R.string.setor));

                        dialog.setMessage(mensagem);
                        dialog.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                RetrieveHttp retrieveHttp = new RetrieveHttp();

                                JSONObject jsonRetorno = null;

                                try {

                                    // The sector id comes from the row's current position, and the
                                    // request carries the user's auth token, like the list query.
                                    jsonRetorno = retrieveHttp.execute(getString(R.string.servidor_key)+"/excluir_setor"+"?id="+ list.get(getAdapterPosition()).getId(), "GET", "", usuario.getAuth_token()).get();
                                    System.out.println(jsonRetorno);

                                    int status = (int) jsonRetorno.get("status");

                                    // Utils.retornaString turns the status into a message for the
                                    // delete action. Status 1 replaces that with the item-deleted
                                    // text.
                                    String mensagem = Utils.retornaString(status, "excluir", getBaseContext());

                                    if(status == 1){
                                        mensagem = String.format(getString(R.string.item_excluido), getString(R.string.setor));
                                        // Reloads from page 0 so the deleted row disappears and
                                        // paging starts over.
                                        onResume();
                                    }
                                    Toast.makeText(ListaSetorActivity.this, mensagem, Toast.LENGTH_LONG).show();

                                } catch (ExecutionException | InterruptedException | JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        dialog.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        dialog.create().show();

                        // Returning true consumes the long press, so the row's ordinary click
                        // listener does not also fire.
                        return true;
                    }
                });
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Setor item = list.get(position);
            // Code and description are shown with their localized labels as prefixes, in the form
            // label, colon, value.
            holder.codTextView.setText(getString(R.string.codigo)+": "+item.getCodigo());
            holder.nomeTextView.setText(getString(R.string.descricao)+": "+item.getDescricao());
            holder.imageView.setColorFilter(getResources().getColor(R.color.colorPrimary));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}
