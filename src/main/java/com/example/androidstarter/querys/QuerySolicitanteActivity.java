/*
 * Shows a paged, searchable list of active users fetched from the server and returns the one the
 * user taps as the requester to the calling activity. onCreate wires a scroll listener that loads
 * the next page at the bottom and a search button, and it hides the add button. onResume and a
 * search both reset page, end flag and list and then call load. load builds the query from the
 * filter, client and department, waits for the HTTP result, appends parsed Usuario rows to the
 * shared list and hands that list to UsuarioAdapter.
 */
package com.example.androidstarter.querys;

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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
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

public class QuerySolicitanteActivity extends AppCompatActivity {

    /**
     * Rows accumulated across pages; replaced by a new empty list on each resume or search and
     * passed to the adapter by load.
     */
    private List<Usuario> list;
    private Gson gson = new Gson();
    private RecyclerView recyclerView;
    private UsuarioAdapter adapter;
    private FloatingActionButton btn;
    /**
     * Zero-based page sent to the server; incremented before a scroll-triggered load and
     * decremented when that load does not return status 1.
     */
    private int page = 0;
    /**
     * Becomes true after a non-1 status and stops scroll loads until a resume or search sets it
     * back.
     */
    private Boolean end = false;
    private Button btn_buscar;
    private EditText filtro;
    /**
     * Null until the first search, so no condicao parameter is sent before then; an empty box
     * still sends an empty value.
     */
    private String condicao = null;
    /**
     * Logged-in user; every caller of load checks it is non-null first, since load dereferences
     * it.
     */
    private Usuario usuario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);

        btn_buscar = findViewById(R.id.btn_buscar);
        filtro = findViewById(R.id.filtro);
        usuario = Utils.get_usuario(getBaseContext());

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView =  findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // Load the next page when the list reaches the bottom
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads the next page only when scrolling is idle at the bottom and
                // paging has not ended.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE && !end && usuario != null) {
                    // Moves to the next page before loading; load steps page back if the server
                    // answers without status 1.
                    page++;
                    load();
                }
            }
        });

        btn = findViewById(R.id.fb_add);
        // This list only selects existing users, so the shared layout's add button is hidden.
        btn.setVisibility(View.GONE);

        btn_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                condicao = filtro.getText().toString();
                // A new search restarts at page 0 with paging re-enabled and an empty list,
                // dropping rows from the previous filter.
                page = 0;
                end = false;
                list = new ArrayList<>();
                if (usuario != null)
                    load();
                Log.d("Condicao ", "condicao= " + condicao);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from page 0 each time the activity comes to the front, so rows are not appended
        // twice.
        page = 0;
        end = false;
        list = new ArrayList<>();

        if (usuario != null)
            load();
    }

    /**
     * Fetches one page of users, appends it to list and refreshes the adapter; the get() on
     * execute's result blocks the calling thread until the response arrives.
     */
    public void load() {
        super.onResume();
        Utils.showPaginationLoading(getWindow().getDecorView());

        JSONObject obj = null;
        JSONArray array = new JSONArray();
        RetrieveHttp http = new RetrieveHttp();
        String sCondicao = "";
        if (condicao != null) {
            try {
                // Encodes the filter as UTF-8 for the query string; if encoding throws, no
                // condicao parameter is added.
                sCondicao = "&condicao=" + URLEncoder.encode(condicao, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (usuario.getId_departamento() != 0)
            sCondicao = sCondicao + "&id_departamento=" + usuario.getId_departamento();
        // Any value other than 1 routes to the failure branch, so an exception before status is
        // read ends paging.
        int status = 2;
        try {
            // Always requests ativo=S; for page 0, client 5 and filter "ana" the path is
            // /usuarios/get_usuarios?page=0&id_cliente=5&ativo=S&condicao=ana, plus
            // id_departamento when the user's department is not 0.
            obj = http.execute(
                    getString(R.string.servidor_key)  + "/usuarios/get_usuarios?page=" +
                            page  + "&id_cliente=" + usuario.getId_cliente() + "&ativo=S" +
                            sCondicao,
                    "GET",
                    "", usuario.getAuth_token()
            ).get();
            status = (int) obj.get("status");
            String message = (String) obj.get("message");
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on every caught exception so the loading indicator never stays
            // visible.
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }

        try {
            if (status == 1) {
                array = (JSONArray) obj.get("data");
                if (array != null) {
                    Type listType = new TypeToken<List<Usuario>>(){}.getType();
                    List<Usuario> data = gson.fromJson(array.toString(), listType);
                    for (Usuario u : data) {
                        list.add(u);
                    }
                }
            } else {
                // A non-1 status marks the end: page goes back by one and end blocks more scroll
                // loads.
                page--;
                end = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println(obj);

        // Creates the adapter on the first load; afterwards it receives the current list, which
        // may be new after a reset, before being notified.
        if (adapter == null) {
            adapter = new UsuarioAdapter(getApplicationContext(), list);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.list = list;
            // Scrolls to position page*10+1, for example position 11 for page 1.
            recyclerView.smoothScrollToPosition(page*10+1);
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
     * Binds each Usuario to list_item, showing name and email with labels from string resources.
     */
    private class UsuarioAdapter extends RecyclerView.Adapter<UsuarioAdapter.UsuarioViewHolder> {

        private Context context;
        private List<Usuario> list ;

        UsuarioAdapter(Context context, List<Usuario> list) {
            this.context = context;
            this.list = list;
        }

        @NonNull
        @Override
        public UsuarioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new UsuarioViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final UsuarioViewHolder holder, int i) {
            Usuario obj = list.get(i);

            holder.codTextView.setText(getString(R.string.nome) + ": " + obj.getNome());
            holder.nomeTextView.setText(getString(R.string.email) + ": " + obj.getEmail());
            holder.imageView.setColorFilter(getResources().getColor(R.color.colorPrimary));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class UsuarioViewHolder extends RecyclerView.ViewHolder {
            private TextView codTextView;
            private TextView nomeTextView;
            private ImageView imageView;

            UsuarioViewHolder(View itemView) {
                super(itemView);
                codTextView = itemView.findViewById(R.id.item_codTextView);
                nomeTextView = itemView.findViewById(R.id.item_nomeTextView);
                imageView = itemView.findViewById(R.id.item_imageView);

                // Set once per holder; the tint is applied again on every bind.
                imageView.setImageResource(R.drawable.user_red_48dp);


                // Return the selected requester to the calling activity
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent resultIntent = new Intent();
                        int id = list.get(getAdapterPosition()).getId();
                        String desc = list.get(getAdapterPosition()).getNome();


                        // The type key carries "solicitante" and the description carries the
                        // user's name, with keys taken from string resources as in
                        // QuerySetorActivity.
                        resultIntent.putExtra(getString(R.string.type_query),"solicitante");
                        resultIntent.putExtra(getString(R.string.id_query),id);
                        resultIntent.putExtra(getString(R.string.dsc_query),desc);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                });

            }
        }
    }
}
