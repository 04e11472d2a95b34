/*
 * Shows a paged, searchable list of sectors fetched from the server and returns the one the user
 * taps to whichever activity started it. onCreate wires three triggers: a scroll listener that
 * fires at the bottom of the list, an add button, and a search button. onResume and a search both
 * reset the page, the end flag and the list before calling load, while reaching the bottom
 * increments page and calls load again. load builds the query from the filter, the user's
 * department and client, waits for the HTTP result, appends the parsed Setor rows to the shared
 * list and hands that list to the Adapter.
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
import com.example.androidstarter.models.Setor;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.setor.SetorActivity;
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

public class QuerySetorActivity extends AppCompatActivity {

    /**
     * Accumulates rows across pages; each resume or search replaces it with a new empty list, and
     * load points the adapter at whichever list is current.
     */
    private List<Setor> list;

    private Gson gson = new Gson();
    private RecyclerView recyclerView;
    private Adapter adapter;
    private FloatingActionButton fb_add;
    /**
     * Zero-based page number sent to the server; incremented before a scroll-triggered load and
     * decremented when a load does not return status 1.
     */
    private int page = 0;
    /**
     * Set once a load returns a status other than 1, which stops scroll-triggered loads until the
     * next resume or search resets it.
     */
    private Boolean end = false;
    private Button btn_buscar;
    private EditText filtro;
    /**
     * Search text; while null no condicao parameter is sent, but an empty search box gives an
     * empty string, which is still sent.
     */
    private String condicao = null;
    /**
     * User read in onCreate; when null, resume, search and scroll all skip load, which would
     * otherwise dereference it.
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
                // Fires only when the scroll has settled and the list cannot
                // move further down.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE && !end && usuario != null) {
                    // Incremented before load so the request asks for the following page; load
                    // steps it back if that page does not come back with status 1.
                    page++;
                    load();
                }
            }
        });

        fb_add = findViewById(R.id.fb_add);
        // Opens SetorActivity to create a sector; returning here runs onResume, which reloads the
        // list from page 0.
        fb_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QuerySetorActivity.this, SetorActivity.class);
                startActivity(intent);
            }
        });

        btn_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                condicao = filtro.getText().toString();
                // Starts a fresh query: page 0, paging re-enabled and a new list, so rows from the
                // previous filter are dropped.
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
        // Reloads from page 0 every time the activity comes to the front, so earlier pages are not
        // appended twice.
        page = 0;
        end = false;
        list = new ArrayList<>();

        if (usuario != null)
            load();
    }

    /**
     * Fetches the current page, appends it to list and refreshes the adapter; it runs on the
     * calling thread and blocks there until the HTTP result arrives, because of the get() on
     * execute's result, and it needs usuario to be non-null.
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
                // URL-encodes the filter so spaces and symbols survive in the query string; if
                // encoding throws, the parameter is left out.
                sCondicao = "&condicao=" + URLEncoder.encode(condicao, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // A department id of 0 adds no id_departamento parameter, so the request carries no
        // department restriction.
        if (usuario.getId_departamento() != 0)
            sCondicao = sCondicao + "&id_departamento=" + usuario.getId_departamento();
        // Starts at a value other than 1 so that an exception before the status is read leads into
        // the failure branch below.
        int status = 2;
        try {
            // For page 1, client 5, filter "ab" and department 3 the request path is
            // /get_setores?page=1&id_cliente=5&condicao=ab&id_departamento=3, sent as GET with the
            // user's auth token.
            obj = http.execute(
                    getString(R.string.servidor_key)  + "/get_setores?page=" +
                            page  + "&id_cliente=" + usuario.getId_cliente() +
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
            // Hides the loading indicator whether the request succeeded or threw.
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }

        try {
            if (status == 1) {
                array = (JSONArray) obj.get("data");
                if (array != null) {
                    Type listType = new TypeToken<List<Setor>>(){}.getType();
                    List<Setor> data = gson.fromJson(array.toString(), listType);
                    for (Setor s : data) {
                        list.add(s);
                    }

                }
            } else {
                // Any status other than 1 counts as no more data: page steps back by one and end
                // blocks further scroll loads.
                page--;
                end = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println(obj);

        // The first load creates the adapter around the current list; later loads hand it list,
        // which may be a new object after a reset, and then notify it.
        if (adapter == null) {
            adapter = new Adapter(getApplicationContext(), list);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.list = list;
            // Scrolls to position page*10+1; for page 2 that is position 21.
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
     * Binds each Setor to the list_item layout, showing its code and description with labels from
     * string resources.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

        private Context context;
        /**
         * Reassigned by load, so it is the activity's current list after every load.
         */
        private List<Setor> list ;

        Adapter(Context context, List<Setor> list) {
            this.context = context;
            this.list = list;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int i) {
            Setor setor = list.get(i);

            holder.codTextView.setText(getString(R.string.codigo) + ": " + setor.getCodigo());
            holder.nomeTextView.setText(getString(R.string.descricao) + ": " + setor.getDescricao());
            holder.imageView.setColorFilter(getResources().getColor(R.color.colorPrimary));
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

            ViewHolder(View itemView) {
                super(itemView);
                codTextView = itemView.findViewById(R.id.item_codTextView);
                nomeTextView = itemView.findViewById(R.id.item_nomeTextView);
                dataTextView = itemView.findViewById(R.id.item_data);
                imageView = itemView.findViewById(R.id.item_imageView);

                // The icon is set once per holder here rather than on every bind.
                imageView.setImageResource(R.drawable.depto_blue_48dp);


                // Return the selected sector to the calling activity
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent resultIntent = new Intent();
                        int id = list.get(getAdapterPosition()).getId();
                        String cod = list.get(getAdapterPosition()).getCodigo();
                        String desc = list.get(getAdapterPosition()).getDescricao();
                        String dept_cod = list.get(getAdapterPosition()).getDept_codigo();
                        String dept_desc = list.get(getAdapterPosition()).getDept_desc();
                        int id_dept = list.get(getAdapterPosition()).getId_departamento();

                        // Extras use string-resource keys; the type key carries "setor" here and
                        // "solicitante" in QuerySolicitanteActivity, and the description is sent
                        // as "code - description".
                        resultIntent.putExtra(getString(R.string.type_query),"setor");
                        resultIntent.putExtra(getString(R.string.id_query),id);
                        resultIntent.putExtra(getString(R.string.dsc_query),cod + " - " + desc);
                        resultIntent.putExtra(getString(R.string.dept_dsc), dept_cod + " - " + dept_desc);
                        resultIntent.putExtra(getString(R.string.dept_id),id_dept);
                        // RESULT_OK with the extras is delivered to the caller once finish closes
                        // this screen.
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                });

            }
        }
    }
}
