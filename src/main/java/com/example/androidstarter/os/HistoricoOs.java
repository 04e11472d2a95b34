/*
 * Shows the hours logged against one Os, which arrives in the intent extras, as a read-only list.
 * onCreate reuses the shared list layout, hides its search row and add button, and reads the
 * logged-in user and the Os. Each onResume starts a new empty list and, when a user exists, calls
 * load. load fetches the history from the server, turns the response's data array into HorasTrab
 * objects with Gson, and passes the list to the inner Adapter, which shows each entry as a worker
 * line and a detail block.
 */
package com.example.androidstarter.os;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.models.HorasTrab;
import com.example.androidstarter.models.Os;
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

public class HistoricoOs extends AppCompatActivity {

    /**
     * Read from the extras under the R.string.model key; load builds its request from this
     * object's id.
     */
    private Os os;
    private Usuario usuario;
    private RecyclerView recyclerView;
    /**
     * Replaced by an empty list on every onResume, so returning to the screen shows a new fetch
     * instead of adding the same entries again.
     */
    private List<HorasTrab> list;
    private Gson gson = new Gson();
    private Adapter adapter;

    private LinearLayout ll_pesquisa;
    private FloatingActionButton fb_add;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);

        ll_pesquisa = findViewById(R.id.ll_pesquisa);
        fb_add = findViewById(R.id.fb_add);
        // activity_lista is a shared layout; this screen uses neither the search row nor the add
        // button, so both are hidden.
        ll_pesquisa.setVisibility(View.GONE);
        fb_add.setVisibility(View.GONE);

        usuario = Utils.get_usuario(getBaseContext());
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent().getExtras() != null)
            os = getIntent().getExtras().getParcelable(getString(R.string.model));

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        list = new ArrayList<>();

        // Without a logged-in user nothing is fetched and no adapter is attached, so the list
        // stays blank.
        if (usuario != null)
            load();
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        private Context context;
        /**
         * load reassigns this list on later refreshes, so the adapter always shows what the most
         * recent load collected.
         */
        private List<HorasTrab> list;

        Adapter(Context context, List<HorasTrab> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new ViewHolder( view );
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView codTextView;
            private TextView nomeTextView;
            private ImageView imageView;

            ViewHolder(View itemView) {
                super(itemView);

                codTextView = itemView.findViewById(R.id.item_codTextView);
                codTextView.setTextSize(14);
                nomeTextView = itemView.findViewById(R.id.item_nomeTextView);
                imageView = itemView.findViewById(R.id.item_imageView);
                // The layout's image is not used for hour entries, so it is hidden; the code line
                // also has its text size set to 14.
                imageView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            HorasTrab horasTrab = list.get(position);

            // Builds four lines: a heading, the start and end dates through Utils.dataBD_PTBR, and
            // the description, which shows as empty when null.
            String descricao = getString(R.string.lancamentoHoras) +
                "\n" + getString(R.string.dt_inicial) + ": " + Utils.dataBD_PTBR(horasTrab.getDt_inicio(), false) +
                "\n" + getString(R.string.dt_final) + ": " + Utils.dataBD_PTBR(horasTrab.getDt_fim(), false) +
                "\n" + getString(R.string.descricao) + ": " + (horasTrab.getDescricao() != null ? horasTrab.getDescricao() : "");
            String codigo = getString(R.string.funcionario) + ": " + horasTrab.getFunc_codi() + " - " + horasTrab.getFunc_nome();

            holder.codTextView.setText( codigo );
            holder.nomeTextView.setText( descricao );
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows, so the RecyclerView shows nothing instead of
            // failing.
            return list != null ? list.size() : 0;
        }
    }

    public void load() {
        super.onResume();
        Utils.showPaginationLoading(getWindow().getDecorView());
        // Starts at 2 and becomes 1 only when the server says so; when the request throws, it
        // stays 2 and parsing is skipped.
        int http_status = 2;
        String message;
        JSONObject json = null;
        JSONArray jsonArray = new JSONArray();
        RetrieveHttp retrieveHttp = new RetrieveHttp();

        String url = getString(R.string.servidor_key) + "/historico_os?id_os=" + os.getId();
        try {
            // get() waits for RetrieveHttp to return the response JSONObject before the code goes
            // on.
            json = retrieveHttp.execute(
                    url,
                    "GET",
                    "",
                    usuario.getAuth_token()).get();
            http_status = (Integer) json.get("status");
            message = (String) json.get("message");
        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        } finally {
            // finally hides the loading indicator whether the request succeeded or threw.
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }

        if (http_status == 1) {
            try {
                jsonArray = (JSONArray) json.get("data");
                if (jsonArray != null) {
                    // A TypeToken is needed because List<HorasTrab> loses its element type at
                    // runtime; without it Gson could not build HorasTrab objects.
                    Type type = new TypeToken<List<HorasTrab>>(){}.getType();
                    List<HorasTrab> fetchedList = gson.fromJson(jsonArray.toString(), type);
                    for(HorasTrab o : fetchedList)
                        list.add(o);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        System.out.println(json);
        // The adapter is created and attached on the first load; later loads hand it the new list.
        if (adapter == null) {
            adapter = new Adapter(getApplicationContext(), list);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.list = list;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate does the same as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
