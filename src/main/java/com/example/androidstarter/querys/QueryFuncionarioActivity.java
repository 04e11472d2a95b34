/*
 * Lets the user pick an active worker (Maodeobra) from a paged server list and returns the choice
 * to the caller. onResume and the search button reset the page counter, the end flag and the list,
 * then call loadMaodeobra. loadMaodeobra requests one page with the client id, ativo=S and the
 * optional search text, blocking on get() for the JSON reply. It appends the parsed "data" rows to
 * maodeobrasList, which MaodeobraAdapter displays. Scrolling to the bottom loads the next page
 * while end is false. A row tap returns type "funcionario", the id and "code - name".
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
import com.example.androidstarter.models.Maodeobra;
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

public class QueryFuncionarioActivity extends AppCompatActivity {

    private RecyclerView maodeobrasRecyclerView;
    private MaodeobraAdapter maodeobraAdapter;
    /**
     * Accumulates every page loaded since the last reset and is shared by reference with the
     * adapter.
     */
    private List<Maodeobra> maodeobrasList;
    private Usuario usuario;

    private Gson gson = new Gson();

    //Parametros de pesquisa
    private int page = 0;
    /**
     * Becomes true as soon as a response has a status other than 1, which stops the scroll
     * listener from asking for more pages.
     */
    private Boolean end = false;
    private EditText filtro;
    private Button btn_buscar;
    /**
     * Null until the first search, so the condicao parameter is left out until then; afterwards it
     * may be an empty string.
     */
    private String condicao = null;
    private FloatingActionButton btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lista);

        btn_buscar = findViewById(R.id.btn_buscar);
        filtro = findViewById(R.id.filtro);

        this.usuario = Utils.get_usuario(getBaseContext());

        if (getSupportActionBar() !=  null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        maodeobrasRecyclerView = findViewById(R.id.recyclerView);
        maodeobrasRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        maodeobrasRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads the next page only when the list is at its bottom, scrolling is idle, more
                // pages may exist and a user is stored.
                if (!recyclerView.canScrollVertically(1)
                        && newState == RecyclerView.SCROLL_STATE_IDLE
                        && end == false && usuario != null) {
                    page++;
                    loadMaodeobra();
                }
            }
        });

        btn = findViewById(R.id.fb_add);
        // The floating add button from the shared activity_lista layout is hidden here.
        btn.setVisibility(View.GONE);

        btn_buscar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                condicao = filtro.getText().toString();
                page = 0;
                end = false;// fim da pagina
                // Replacing the list discards earlier results before the search reloads page 0.
                maodeobrasList = new ArrayList<Maodeobra>();
                if(usuario != null) {
                    loadMaodeobra();
                }
                Log.d("Condicao ", "condicao= " + condicao);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning to the screen always rebuilds the list from page 0.
        page = 0;
        end = false;//fim da pagina
        maodeobrasList = new ArrayList<Maodeobra>();
        if(usuario != null){
            loadMaodeobra();
        }
    }

    public void loadMaodeobra(){
        super.onResume();

        Utils.showPaginationLoading(getWindow().getDecorView());

        JSONObject json = null;

        // Stays 2 when the request throws one of the caught exceptions, which sends control to the
        // end-of-list branch.
        int status = 2;
        String message = "";


        RetrieveHttp task = new RetrieveHttp();
        String filtro = "";
        if(condicao != null) {
            filtro = "&condicao=" + Uri.encode(condicao);
        }

        try {
            // Unlike the department query, this one always sends ativo=S and has no department
            // filter. For page 1, client 5 and the search "ana", it requests
            // "/maodeobras/get_maodeobras?page=1&ativo=S&id_cliente=5&condicao=ana".
            json = task.execute(
                    getString(R.string.servidor_key) + "/maodeobras/get_maodeobras?page=" + this.page + "&ativo=S&id_cliente=" + usuario.getId_cliente() + filtro,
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
            // The loading indicator is hidden whether the request succeeded or threw.
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }
        try {
            if(status == 1) {
                JSONArray jsonarray = (JSONArray) json.get("data");
                if (jsonarray != null) {
                    // The TypeToken carries List<Maodeobra> so Gson can build typed elements from
                    // the JSON array.
                    Type listType = new TypeToken<List<Maodeobra>>() {}.getType();
                    List<Maodeobra> maodeobras = gson.fromJson(jsonarray.toString(), listType);
                    for(Maodeobra maodeobra: maodeobras){
                        this.maodeobrasList.add(maodeobra);
                    }
                }
            }else{
                // Rolls back the page the scroll listener advanced and marks the end, so no
                // further page is requested until a search or resume resets the flag.
                page--;
                end = true;
            }
        } catch(JSONException jsonexeption) {

            jsonexeption.printStackTrace();
        }

        System.out.println(json);

        // The adapter is created once. Later loads give it the current list reference, which may
        // have been replaced by a reset, and notify it of the change.
        if (maodeobraAdapter == null) {
            maodeobraAdapter = new MaodeobraAdapter(getApplicationContext(), this.maodeobrasList);
            maodeobrasRecyclerView.setAdapter(maodeobraAdapter);
        } else {
            maodeobraAdapter.maodeobraList = this.maodeobrasList;
            // Targets row page * 10 + 1, so page 3 scrolls toward row 31.
            maodeobrasRecyclerView.smoothScrollToPosition(page * 10 + 1);
            maodeobraAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Displays maodeobraList, which the activity reassigns after every load.
     */
    private class MaodeobraAdapter extends RecyclerView.Adapter<MaodeobraAdapter.MaodeobraViewHolder> {

        private Context context;
        private List<Maodeobra> maodeobraList;

        MaodeobraAdapter(Context context, List<Maodeobra> maodeobraList) {
            this.context = context;
            this.maodeobraList = maodeobraList;
        }

        @Override
        public MaodeobraViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new MaodeobraViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MaodeobraViewHolder holder, int position) {
            Maodeobra maodeobra = maodeobraList.get(position);
            holder.codTextView.setText(getString(R.string.codigo)+": "+maodeobra.getCodigo());
            // The name, not a description, fills the second text line, labeled with the nome
            // string resource.
            holder.nomeTextView.setText(getString(R.string.nome)+": "+maodeobra.getNome());
            holder.imageView.setColorFilter(getResources().getColor(R.color.colorPrimary));
        }

        @Override
        public int getItemCount() {
            return maodeobraList.size();
        }

        class MaodeobraViewHolder extends RecyclerView.ViewHolder {
            private TextView codTextView;
            private TextView nomeTextView;
            private ImageView imageView;

            MaodeobraViewHolder(View itemView) {
                super(itemView);
                codTextView = itemView.findViewById(R.id.item_codTextView);
                nomeTextView = itemView.findViewById(R.id.item_nomeTextView);
                imageView = itemView.findViewById(R.id.item_imageView);
                imageView.setImageResource(R.drawable.maoobra_yellow_48dp);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent resultIntent = new Intent();

                        // The clicked row's current position looks up the worker whose id, code
                        // and name are returned.
                        int id = maodeobraList.get(getAdapterPosition()).getId();
                        String cod = maodeobraList.get(getAdapterPosition()).getCodigo();
                        String nome = maodeobraList.get(getAdapterPosition()).getNome();

                        resultIntent.putExtra(getString(R.string.type_query), "funcionario");
                        resultIntent.putExtra(getString(R.string.id_query), id);
                        // The description is the code and name joined by " - ", for example "07 -
                        // Ana".
                        resultIntent.putExtra(getString(R.string.dsc_query), cod+" - "+nome);

                        // Delivers the choice with RESULT_OK to the activity that started this
                        // picker for a result, then closes it.
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }
                });
            }
        }
    }
}
