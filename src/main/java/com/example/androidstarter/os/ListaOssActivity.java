/*
 * Shows a paged list of service orders fetched from the server, filtered by a situation picked in
 * a spinner, an optional search text and the user's department. onCreate wires the views and
 * listeners, and onResume resets paging. For a user tied to an employee, onResume first asks the
 * server for an order in progress and opens it; otherwise it loads page 0. loadOss appends each
 * page to osList, which is shared by reference with OsAdapter. Every reset (search, spinner
 * change, resume) must clear page, end and osList before calling loadOss, or results from
 * different filters would mix.
 */
package com.example.androidstarter.os;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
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

public class ListaOssActivity extends AppCompatActivity  {
    private RecyclerView osRecyclerView;
    private OsAdapter osAdapter;
    /**
     * Holds every page loaded so far. Resets replace it with a new list, and loadOss then hands
     * the new reference to the adapter.
     */
    private List<Os> osList;
    private Gson gson = new Gson();
    /**
     * Zero-based page index sent to the server. It is raised before a scroll-triggered load and
     * lowered again when that load does not return status 1.
     */
    private int page = 0;
    private Usuario usuario;
    private FloatingActionButton fb_addos;
    private Spinner spinner_situacao;
    private Button btn_buscar;
    private EditText filtro;

    /**
     * Becomes true after a load returns a status other than 1. It stops further scroll loads until
     * a search, spinner change or resume clears it.
     */
    private Boolean end = false;
    /**
     * Swallows the first onItemSelected call, which the spinner makes when its adapter is set, so
     * that call does not start a second load alongside onResume.
     */
    private boolean flagBlockLoad = true;
    /**
     * Situation code sent to the server: "P", "C" or "X", matching spinner positions 0, 1 and 2.
     */
    private String situacao = "P";
    /**
     * Null means no text filter; once a search runs, even an empty box gives "" and an empty
     * condicao parameter.
     */
    private String condicao = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lista);
        btn_buscar = findViewById(R.id.btn_buscar);
        filtro = findViewById(R.id.filtro);
        // Can be null; each load path checks usuario before building a request.
        usuario = Utils.get_usuario(getBaseContext());


        fb_addos = findViewById(R.id.fb_add);


        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        fb_addos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ListaOssActivity.this,OsActivity.class);
                startActivity(intent);
            }
        });

        osRecyclerView = findViewById(R.id.recyclerView);
        osRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));


        osRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads the next page only when the list cannot scroll further down, the scroll
                // has settled, the last load did not end paging, and a user is present. For
                // example, with page 0 shown, reaching the bottom sets page to 1 and loadOss
                // appends those rows.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE && !end && usuario != null) {
                    page++;
                    loadOss();
                }
            }
        });

        carrega_spinner();
        // Hides the add button when the user lacks the gerenciar_os permission.
        if (! Utils.tem_permissao("gerenciar_os", this.getBaseContext()))
            fb_addos.setVisibility(View.GONE);

        btn_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListaOssActivity.this.condicao = filtro.getText().toString();
                ListaOssActivity.this.page = 0;
                ListaOssActivity.this.end = false;
                // A fresh list makes the search results replace the current rows instead of being
                // appended to them.
                osList = new ArrayList<>();
                if (usuario != null)
                    loadOss();

                Log.d("Condicao ","condicao= "+condicao);
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();


        // Resets on every resume, so returning from the form or the details screen reloads from
        // page 0 with the current filters.
        this.page = 0;
        this.end = false;
        osList = new ArrayList<>();

        if (usuario != null){
            // A non-zero id_funcionario means the user is linked to an employee, so the
            // in-progress check runs before the list is loaded.
            if (usuario.getId_funcionario() != 0)
                verifica_os_maodeobra();
            else
                loadOss();
        }

    }

    /**
     * Blocks on the request result with get(). If status is 1 and data is present, it opens the
     * details screen with the order and the servico_iniciado flag, then finishes this activity so
     * Back does not return to the list. Any other status falls back to loadOss.
     */
    public void verifica_os_maodeobra(){
        Utils.showPaginationLoading(getWindow().getDecorView());
        RetrieveHttp retrieveHttp = new RetrieveHttp();
        JSONObject jsonObject = null;
        // Starting at 2 means any exception in the request or parsing is treated as no order in
        // progress.
        int status = 2;
        try{
            jsonObject = retrieveHttp.execute(getString(R.string.servidor_key) + "/verify_os_maodeobra?id_maodeobra="+usuario.getId_funcionario(), "GET", "",usuario.getAuth_token()).get();
            status = (Integer) jsonObject.get("status");
            String message = (String) jsonObject.get("message");
        }catch (ExecutionException e){
            e.printStackTrace();
        }catch (InterruptedException e){
            e.printStackTrace();
        }catch (JSONException e){
            e.printStackTrace();
        }finally {
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }

        System.out.println(jsonObject);
        try{
            if (status == 1) {
                JSONObject dataObject = (JSONObject) jsonObject.get("data");
                // With status 1 and no data, nothing happens: no screen opens and no list loads.
                if (dataObject != null) {
                    Type osType = new TypeToken<Os>() {}.getType();
                    Os os = gson.fromJson(dataObject.toString(), osType);
                    Intent intent = new Intent(ListaOssActivity.this, OsDetailsActivity.class);
                    intent.putExtra(getString(R.string.model), os);
                    intent.putExtra(getString(R.string.servico_iniciado), true);
                    startActivity(intent);
                    finish();
                }

            }else {
                loadOss();
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

    }
    /**
     * Builds the query from page, client, situation and the optional filters, waits for the
     * response, and appends the parsed orders to osList. It then creates the adapter or refreshes
     * it.
     */
    public void loadOss() {
        super.onResume();
        Utils.showPaginationLoading(getWindow().getDecorView());

        JSONArray osJSONArray = new JSONArray();
        RetrieveHttp retrieveHttp = new RetrieveHttp();
        JSONObject jsonObject = null;

        // Defaults to non-success, so a failed request rolls back page and ends paging in the same
        // way as an error status from the server.
        int status = 2;
        String filtros = "";
        if (this.condicao != null){
            // Uri.encode escapes spaces and symbols in the search text so they cannot break the
            // query string.
            filtros = "&condicao=" + Uri.encode(this.condicao);
        }

        // A department of 0 means no department filter is added.
        if (usuario.getId_departamento() != 0){
            filtros += "&id_departamento=" + usuario.getId_departamento();
        }
        try{

            // Example query: page=1&id_cliente=5&situacao=P&condicao=abc&id_departamento=3.
            jsonObject = retrieveHttp.execute(getString(R.string.servidor_key) + "/oss/get_oss?page="+this.page+"&id_cliente=" + usuario.getId_cliente()+ "&situacao=" + this.situacao+ filtros,"GET", "", usuario.getAuth_token()).get();
            status = (Integer) jsonObject.get("status");
            String message = (String) jsonObject.get("message");
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }

        try {
            if (status == 1) {
                osJSONArray = (JSONArray) jsonObject.get("data");
                if (osJSONArray != null) {
                    Type osListType = new TypeToken<List<Os>>() {}.getType();
                    List<Os> lista = gson.fromJson(osJSONArray.toString(), osListType);
                    for (Os os : lista) {
                        osList.add(os);
                    }
                }
            }else{
                // Lowers page back to the last page that loaded. For example, if page 2 fails,
                // page returns to 1 and end blocks further scroll loads.
                this.page--;
                this.end = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println(jsonObject);
        // The first load creates the adapter. Later loads pass it the current osList, because
        // resets replace that list with a new object.
        if (osAdapter == null) {
            osAdapter = new OsAdapter(getApplicationContext(), osList);
            osRecyclerView.setAdapter(osAdapter);
        } else {
            osAdapter.osList = osList;
            // Scrolls to position page*10+1; for page 1 that is position 11.
            osRecyclerView.smoothScrollToPosition((this.page*10) + 1);
            osAdapter.notifyDataSetChanged();
        }

    }
    /**
     * The order of the three labels must match the switch in onItemSelected: pending, then
     * completed, then cancelled.
     */
    public void carrega_spinner() {
        String[] opcoes = new String[3];
        opcoes[0] = getResources().getString(R.string.pendente);
        opcoes[1] = getResources().getString(R.string.concluida);
        opcoes[2] = getResources().getString(R.string.cancelada);


        spinner_situacao = findViewById(R.id.spinner_situacao);
        spinner_situacao.setVisibility(View.VISIBLE);
        ArrayAdapter<String> adp1 = new ArrayAdapter<String>(this,   android.R.layout.simple_spinner_dropdown_item, opcoes);

        spinner_situacao.setAdapter(adp1);

        spinner_situacao.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View arg1, int posicao, long arg3) {
                // Verifica se não é a primeira chamada
                if (!flagBlockLoad) {
                    switch (posicao) {
                        case 0:
                            // pendentes
                            ListaOssActivity.this.situacao = "P";
                            break;
                        case 1:
                            // Finalizadas
                            ListaOssActivity.this.situacao = "C";
                            break;
                        case 2:
                            // Canceladas
                            ListaOssActivity.this.situacao = "X";
                            break;
                    }
                    ListaOssActivity.this.osList = new ArrayList<>();
                    ListaOssActivity.this.page = 0;
                    ListaOssActivity.this.end = false;
                    loadOss();
                }
                // Cleared after the first call, so every later selection triggers a reload.
                flagBlockLoad = false;

            }

            // Metodo Obrigatorio
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /*
     * Adapter personalizado da recycler view
     * que lida com todos os itens da lista
     */
    private class OsAdapter extends RecyclerView.Adapter<OsAdapter.OsViewHolder> {
        private Context context;
        /**
         * Same list object as the activity's osList; loadOss reassigns it after a reset.
         */
        private List<Os> osList;

        OsAdapter(Context context, List<Os> osList) {
            this.context = context;
            this.osList = osList;
        }

        @NonNull
        @Override
        public OsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item, viewGroup, false);
            OsViewHolder viewHolder = new OsViewHolder(view);
            return viewHolder;

        }

        @Override
        public void onBindViewHolder(@NonNull OsViewHolder holder, int position) {

            // Builds the row text from the uppercased type, activity code and activity
            // description. The scheduled date and responsible person are added only when present.
            Os os = osList.get(position);
            holder.codTextView.setText(getString(R.string.os)+": " + os.getCodigo());


            String descricao_ss_os = String.format(getString(R.string.descricao_ss_os),
                    os.getTipo().toUpperCase(),
                    os.getAtiv_codi().toUpperCase(),
                    os.getAtiv_desc().toUpperCase());

            String programada = "";
            if(os.getDt_programada() != null) {
                programada = String.format(getString(R.string.programada_para),
                        Utils.dataBD_PTBR(os.getDt_programada(), true));
            }

            String responsavel = "";
            if(os.getFunc_nome() != null) {
                responsavel = String.format(getString(R.string.para_responsavel),
                        os.getFunc_nome().toUpperCase());
            }
            String concluida = "";
            // The completion date is appended only for situation "C"; other situations leave that
            // part empty.
            if(os.getSituacao().equals("C")){
                concluida = getString(R.string.concluida)+" "+ String.format(getString(R.string.em),
                        Utils.dataBD_PTBR(os.getDt_conclusao(),true));
            }
            holder.nomeTextView.setText(descricao_ss_os+" " + programada+" " + responsavel+". "+concluida);
            // Every row's icon is tinted with the same red color, whatever the order's situation.
            holder.imageView.setColorFilter(getResources().getColor(R.color.colorVermelho));
        }

        @Override
        public int getItemCount() {
            return osList.size();
        }

        class OsViewHolder extends RecyclerView.ViewHolder {
            private TextView codTextView;
            private TextView nomeTextView;
            private TextView dataTextView;
            private ImageView imageView;

            OsViewHolder(@NonNull View itemView) {
                super(itemView);
                codTextView = itemView.findViewById(R.id.item_codTextView);
                nomeTextView = itemView.findViewById(R.id.item_nomeTextView);
                dataTextView = itemView.findViewById(R.id.item_data);
                imageView = itemView.findViewById(R.id.item_imageView);
                // The icon image is set once per holder; onBindViewHolder applies only the tint.
                imageView.setImageResource(R.drawable.os_red_48dp);

                // Define o Click Listener do ítem como um todo
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ListaOssActivity.this, OsDetailsActivity.class);
                        // getAdapterPosition reads the row's position at click time, so a recycled
                        // holder opens the order it currently shows.
                        intent.putExtra(getString(R.string.model), OsAdapter.this.osList.get(getAdapterPosition()));
                        startActivity(intent);
                    }
                });
            }

        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clicked back button
        if (item.getItemId() == android.R.id.home) {
            // Handles the up arrow enabled in onCreate as a Back press.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
