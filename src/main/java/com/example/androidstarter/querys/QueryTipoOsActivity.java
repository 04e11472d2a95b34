/*
 * Shows a list of service order types fetched page by page from the server, with an optional text
 * filter, and hands the tapped entry back to the calling activity as its result. onResume and the
 * search button reset the page, the end flag and the list, then call loadTipoOS, while the scroll
 * listener moves to the next page when the list is idle at its bottom. loadTipoOS waits for the
 * HTTP response, parses its data array with Gson, appends it to the shared tipoOSList, and then
 * creates or refreshes the adapter. A non-success status steps the page back and sets end, so no
 * further pages are requested until the next reset.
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
import com.example.androidstarter.models.TipoOS;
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

public class QueryTipoOsActivity extends AppCompatActivity {
    private List<TipoOS> tipoOSList;
    private Gson gson = new Gson();
    /**
     * Page index sent to the server, starting at 0. The scroll listener increments it and a failed
     * load decrements it.
     */
    private int page = 0;
    /**
     * Becomes true when a load returns a status other than 1. Scroll loads stay blocked until
     * onResume or a search resets it.
     */
    private Boolean end = false;
    /**
     * Stays null until the first search, so those requests carry no condicao parameter. After any
     * search, even an empty filter is sent as "&condicao=".
     */
    private String condicao = null;
    private TipoOSAdapter tipoOSAdapter;
    private RecyclerView tipoOSRecyclerView;
    private FloatingActionButton btn;
    private EditText filtro;
    private Button btn_buscar;

    private Usuario usuario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);
        this.btn_buscar           = findViewById(R.id.btn_buscar);
        this.filtro               = findViewById(R.id.filtro);
        // Can be null, so every call to loadTipoOS is guarded, since the request reads the auth
        // token from this object.
        this.usuario              = Utils.get_usuario(this.getBaseContext());


        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.tipoOSRecyclerView = findViewById(R.id.recyclerView);
        this.tipoOSRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        this.tipoOSRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) returning false means the list is at its bottom.
                // Requiring the IDLE state triggers one load when scrolling stops, rather than one
                // for each scroll event.
                if((!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) && end == false && usuario != null){
                    page++;
                    loadTipoOS();
                }
            }
        });

        this.btn = findViewById(R.id.fb_add);
        btn.setVisibility(View.GONE);


        this.btn_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new list is created so the filtered results do not mix with pages already
                // loaded. The adapter receives this new list at the end of loadTipoOS.
                condicao = filtro.getText().toString();
                page = 0;
                end = false;
                tipoOSList = new ArrayList<>();
                if(usuario != null) {
                    loadTipoOS();
                }

                Log.d("Condicao ", "condicao= " +condicao);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including the first one after onCreate, so returning to the
        // screen reloads from page 0.
        page = 0;
        end = false;
        tipoOSList = new ArrayList<>();
        if(usuario != null){
            loadTipoOS();
        }
    }

    public void loadTipoOS(){
        super.onResume();
        JSONObject retorno = null;
        // stays 2 when the request fails, which ends the pagination below
        int resp = 2;
        String message = "";
        JSONArray jsonArray = new JSONArray();

        Utils.showPaginationLoading(getWindow().getDecorView());

        RetrieveHttp request = new RetrieveHttp();
        String get_condicao = "";
        if (condicao != null){
            // Uri.encode percent-escapes the filter text, so "a b" is sent as "a%20b".
            get_condicao = "&condicao=" + Uri.encode(condicao);
        }

        try {
            // get() waits for the task's result, so the parsing below always sees the finished
            // response. The finally block hides the loading indicator whether or not the request
            // threw.
            retorno = request.execute(getString(R.string.servidor_key) + "/tiposos/get_tiposos?page=" + page + get_condicao,
                    "GET", "",
                    usuario.getAuth_token()).get();
            resp = (int) retorno.get("status");
            message = (String) retorno.get("message");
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
            // Status 1 means success. Each element of data is appended, so successive pages
            // accumulate in tipoOSList.
            if(resp == 1){
                jsonArray = (JSONArray) retorno.get("data");

                if (jsonArray != null) {

                    Type userListType = new TypeToken<List<TipoOS>>() {
                    }.getType();
                    List<TipoOS> data = gson.fromJson(jsonArray.toString(), userListType);


                    for (int i = 0; i < data.size(); i++) {
                        tipoOSList.add(data.get(i));
                    }
                }
            }else{
                // Undoes the scroll listener's increment so page points back at the last page that
                // loaded. For example, a failed page 3 leaves page at 2 and end set to true.
                page--;
                end = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println(retorno);

        // The first load creates the adapter around the current list. Later loads hand the adapter
        // the list reference, because a search or resume replaces the list object.
        if(tipoOSAdapter == null) {
            tipoOSAdapter = new TipoOSAdapter(this.getApplicationContext(), tipoOSList);
            this.tipoOSRecyclerView.setAdapter(tipoOSAdapter);
        }else {
            this.tipoOSAdapter.tipoOSList = tipoOSList;
            // The position is computed as ten rows per page, so page 2 scrolls toward position 21.
            tipoOSRecyclerView.smoothScrollToPosition(page*10+1);
            this.tipoOSAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds its own reference to the list, which the activity reassigns directly before calling
     * notifyDataSetChanged.
     */
    private class TipoOSAdapter extends RecyclerView.Adapter<TipoOSAdapter.TipoOSViewHolder> {

        private Context context;
        private List<TipoOS> tipoOSList;

        TipoOSAdapter(Context context, List<TipoOS> tipoOSList) {
            this.context = context;
            this.tipoOSList = tipoOSList;
        }

        @NonNull
        @Override
        public TipoOSViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View userView = layoutInflater.inflate(R.layout.list_item, parent, false);
            return new TipoOSViewHolder(userView);
        }


        @Override
        public void onBindViewHolder(@NonNull TipoOSViewHolder holder, int position) {
            TipoOS tipoOS = tipoOSList.get(position);
            holder.codTextView.setText(tipoOS.getTipo());
            // Only the tipo text is shown; the second text view is hidden on every bind.
            holder.nomeTextView.setVisibility(View.GONE);
        }


        @Override
        public int getItemCount() {
            return tipoOSList.size();
        }

        class TipoOSViewHolder extends RecyclerView.ViewHolder {

            private TextView codTextView;
            private TextView nomeTextView;
            private ImageView imageView;

            TipoOSViewHolder(View itemView) {
                super(itemView);

                codTextView = itemView.findViewById(R.id.item_codTextView);
                nomeTextView = itemView.findViewById(R.id.item_nomeTextView);
                imageView = itemView.findViewById(R.id.item_imageView);
                // The icon is set once, when the holder is created, because it is the same for
                // every row.
                imageView.setImageResource(R.drawable.baseline_notes_black_48dp);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent returnIntent = new Intent();
                        // getAdapterPosition is read at click time, so the item resolves to the
                        // row's current position rather than the one it had when bound.
                        int id = tipoOSList.get(getAdapterPosition()).getId();
                        String obj = tipoOSList.get(getAdapterPosition()).getTipo();
                        // Extras are keyed by string resources, and the "tipo_os" marker tells the
                        // caller which query produced the id and description.
                        returnIntent.putExtra(getString(R.string.type_query), "tipo_os");
                        returnIntent.putExtra(getString(R.string.id_query), id);
                        returnIntent.putExtra(getString(R.string.dsc_query), obj);
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                });
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onCreate acts like back, closing without calling setResult, so
        // the caller gets the default canceled result.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
