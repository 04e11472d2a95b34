/*
 * Shows the assets (Ativo) of one checklist passed in by the launching intent, and lets the user
 * close the checklist once every asset has been checked. Each onResume clears the list and calls
 * load, which fetches the assets from the server's get_ativoscheck endpoint, fills the
 * RecyclerView through AtivoAdapter and lets block_button decide whether the save button appears.
 * Tapping an asset opens ExeCheckItemActivity for it. The save button calls concluir_reprogramar,
 * which posts the completion date and the next scheduled date and closes the screen on success.
 * Both server calls use the usuario and checklist read in onCreate.
 */
package com.example.androidstarter.checklist;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Ativo;
import com.example.androidstarter.models.Checklist;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExeCheckAtivoActivity extends AppCompatActivity {

    /**
     * Assets currently shown. onResume replaces it with an empty list and load replaces it with
     * the parsed server data. The adapter is given this same instance, so the row click reads from
     * it too.
     */
    private ArrayList<Ativo> list = new ArrayList<Ativo>();
    private Gson gson = new Gson();
    private TextView tv_title;
    private RecyclerView recyclerView;
    private Button btn_salvar;
    private ProgressDialog pd;

    private Usuario usuario;
    /**
     * Stays null when the intent carries no extras; onResume then skips the title and load,
     * leaving the list empty.
     */
    private Checklist checklist = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exe_check_ativo);

        // Read once here; if it is null, onResume never loads anything.
        this.usuario = Utils.get_usuario(getBaseContext());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent().getExtras() != null) {
            // The checklist arrives as a Parcelable under the key from R.string.model, the same
            // key this screen uses when passing an asset on to ExeCheckItemActivity.
            checklist = getIntent().getExtras().getParcelable(getString(R.string.model));
        }

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        btn_salvar = findViewById(R.id.btn_salvar);
        // Hidden until block_button finds every asset checked; nothing in this class hides it
        // again afterwards.
        btn_salvar.setVisibility(View.GONE);
        btn_salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                concluir_reprogramar();
            }
        });


        tv_title = findViewById(R.id.tv_title);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared on every resume so that returning from ExeCheckItemActivity reloads fresh
        // completion counts. If the fetch fails, this empty list is what the adapter gets.
        list = new ArrayList<>();

        if(this.usuario != null && checklist != null) {
            tv_title.setText(checklist.getCodigo().toUpperCase() + " - " + checklist.getDescricao().toUpperCase());
            load();
        }
    }

    public void concluir_reprogramar() {
        // The same pattern formats both dates sent to the server.
        Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String dt_conclusao = formatter.format(date);

        Calendar c = Calendar.getInstance();
        // The next due date is now plus the checklist's periodicity in days. With a periodicity of
        // 7, the scheduled date is one week after the completion timestamp, at the same time of
        // day.
        c.add(Calendar.DATE, checklist.getPeriodicidade());
        Date dt_programada = c.getTime();
        String dt_prog = formatter.format(dt_programada);

        // These defaults stand if the request throws: the user sees the server error text and,
        // with status 2, the screen stays open.
        String mensagem = getString(R.string.erro_servidor);
        int status = 2;

        pd = new ProgressDialog(this);
        // Not cancelable, so the user can't dismiss it while the call is waiting; the finally
        // block dismisses it whatever happens.
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.AGUARDE));
        pd.show();

        RetrieveHttp retrieveHttp = new RetrieveHttp();

        try {

            // get() waits for the request's result before the method continues, so the response is
            // handled in line here.
            JSONObject response = retrieveHttp.execute(
                    getString(R.string.servidor_key) + "/concluir_checklist"
                    , "POST",
                    "id=" + checklist.getId() + "&dt_conclusao=" + dt_conclusao + "&dt_programada=" + dt_prog
                    , usuario.getAuth_token()
            ).get();

            System.out.println(response);

            status = ((Integer) response.get("status"));

            // The shown text comes from Utils.retornaString, chosen by the status code and the
            // operation name.
            mensagem = Utils.retornaString(status, "concluir_reprogramar", getBaseContext());

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            pd.dismiss();
        }

        Toast.makeText(ExeCheckAtivoActivity.this, mensagem, Toast.LENGTH_LONG).show();

        // Only a status below 2 counts as success and closes the screen, returning to the previous
        // one.
        if (status < 2) {
            finish();
        }
    }



    public void load() {
        super.onResume();

        // The loading indicator is hidden in the finally block, whatever the outcome.
        Utils.showPaginationLoading(getWindow().getDecorView());


        RetrieveHttp retrieveHttp = new RetrieveHttp();

        int status = 2;
        String message = "";
        JSONObject response = null;

        try {

            response = retrieveHttp.execute(
                    getString(R.string.servidor_key) + "/get_ativoscheck?id_checklist=" + checklist.getId()
                    , "GET",
                    ""
                    , this.usuario.getAuth_token()
            ).get();

            status = ((Integer) response.get("status"));

            message = ((String) response.get("message"));

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }

        // Only status 1 replaces the list. Any other status, or an exception, leaves the list
        // empty and skips block_button, so the save button keeps its current visibility.
        if (status == 1) {

            try {
                JSONArray data = (JSONArray) response.get("data");
                if (data != null) {
                    // The TypeToken keeps the generic List<Ativo> type so Gson builds Ativo
                    // objects rather than plain maps.
                    Type itemType = new TypeToken<List<Ativo>>() {
                    }.getType();
                    list = gson.fromJson(data.toString(), itemType);
                }

                block_button();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        System.out.println(response);

        // The first load creates the adapter; later loads swap its list and redraw every row.
        if (adapter == null) {
            adapter = new AtivoAdapter(getApplicationContext(), list);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.ativosList = list;
            adapter.notifyDataSetChanged();
        }
    }

    private AtivoAdapter adapter;

    /**
     * Binds each asset to a list_item row showing its code, its description and a check box icon
     * that reflects whether any of its items were concluded.
     */
    private class AtivoAdapter extends RecyclerView.Adapter<AtivoAdapter.AtivoViewHolder> {
        private List<Ativo> ativosList;
        private Context context;

        AtivoAdapter(Context context,  List<Ativo> ativos) {
            this.context = context;
            this.ativosList = ativos;
        }

        class AtivoViewHolder extends RecyclerView.ViewHolder {
            private TextView codTextView;
            private TextView nomeTextView;
            private ImageView imageView;

            AtivoViewHolder(View itemView) {
                super(itemView);
                codTextView = itemView.findViewById(R.id.item_codTextView);
                nomeTextView = itemView.findViewById(R.id.item_nomeTextView);
                imageView = itemView.findViewById(R.id.item_imageView);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // An asset opens only while it has no concluded items, or at any time when
                        // the checklist status is C. Otherwise a snackbar says it was already
                        // checked.
                        Ativo check = list.get(getAdapterPosition());

                        if(check.getItens_concluidos() == 0 || checklist.getStatus().equals("C")) {

                            Intent intent = new Intent(ExeCheckAtivoActivity.this, ExeCheckItemActivity.class);
                            // The asset goes under the model key and the checklist under the
                            // id_query key; these are the two extras handed to
                            // ExeCheckItemActivity.
                            intent.putExtra(getString(R.string.model), ativosList.get(getAdapterPosition()));
                            intent.putExtra(getString(R.string.id_query), checklist);
                            startActivity(intent);

                        } else {

                            Snackbar.make(v, getString(R.string.ativo_ja_checado), Snackbar.LENGTH_LONG).show();
                        }



                    }
                });
            }
        }

        @Override
        public AtivoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            View listItem = layoutInflater.inflate(R.layout.list_item, viewGroup, false);
            AtivoViewHolder viewHolder = new AtivoViewHolder(listItem);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(AtivoViewHolder viewHolder, int position) {
            final Ativo ativo = this.ativosList.get(position);

            viewHolder.codTextView.setText(getString(R.string.codigo) + ": " + ativo.getCodigo());
            viewHolder.nomeTextView.setText(getString(R.string.descricao) + ": " + ativo.getDescricao());

            // Zero concluded items shows the indeterminate box, untinted even in a reused row. Any
            // other count shows the checked box tinted green.
            if(ativo.getItens_concluidos() == 0) {
                viewHolder.imageView.setImageResource(R.drawable.baseline_indeterminate_check_box_black_48dp);
                viewHolder.imageView.clearColorFilter();
            } else {
                viewHolder.imageView.setImageResource(R.drawable.baseline_check_box_black_48dp);
                viewHolder.imageView.setColorFilter(getResources().getColor(R.color.colorVerde));
            }
        }

        @Override
        public int getItemCount() {
            return ativosList.size();
        }
    }

    /**
     * Shows the save button when no asset has zero concluded items and the checklist status isn't
     * C. An empty list passes the loop, so a non-C checklist with no assets also gets the button.
     */
    public void block_button() {

        boolean todos_check = true;

        for (Ativo ativo:list) {

            if(ativo.getItens_concluidos() == 0) {
                todos_check = false;
                break;
            }
        }

        if(todos_check && !checklist.getStatus().equals("C")) {
            btn_salvar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The action bar's up arrow acts as back, and the call then still falls through to the
        // superclass.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
