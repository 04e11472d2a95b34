/*
 * Lists Ss records from the server page by page, filtered by situation, by an optional free-text
 * condition and by the user's department. loadSss builds a GET URL from these values, waits on
 * RetrieveHttp and appends the returned data array to ssList. A status other than 1 steps the page
 * back and sets end. onResume, the search button and the spinner each reset page, end and ssList
 * before loading. The scroll listener loads the next page when the list comes to rest at its
 * bottom. Tapping a row opens SsDetailsActivity for that item, and the add button opens
 * SsActivity; the add button is hidden without the gerenciar_ss permission.
 */
package com.example.androidstarter.ss;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Ss;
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

public class ListaSssActivity extends AppCompatActivity {

    private FloatingActionButton fb_addss;
    private List<Ss> ssList;
    private RecyclerView ssRecyclerView;
    private SsAdapter ssAdapter;
    private Usuario usuario;
    private Button btn_buscar;
    private EditText filtro;
    private Spinner spinner_situacao;
    private Gson gson = new Gson();
    /**
     * Zero-based page index sent as the page query parameter; incremented by the scroll listener
     * and reset to 0 by each new search.
     */
    private int page = 0;
    /**
     * Set true when a load returns any status other than 1; it stops further scroll loads until a
     * reset clears it.
     */
    private Boolean end = false;
    /**
     * Swallows the first selection callback, which the spinner fires once its adapter is set, so
     * that only later user choices reload the list.
     */
    private boolean flagBlockLoad = true;
    /**
     * One of "X", "A" or "R", chosen by spinner positions 0, 1 and 2; "X" matches the spinner's
     * first entry.
     */
    private String situacao = "X";
    /**
     * Null until search is pressed; after that it holds the filter text, and even an empty string
     * is still sent as &condicao=.
     */
    private String condicao = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);

        btn_buscar = findViewById(R.id.btn_buscar);
        filtro = findViewById(R.id.filtro);

        usuario = Utils.get_usuario(getBaseContext());

        fb_addss = findViewById(R.id.fb_add);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        fb_addss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ListaSssActivity.this, SsActivity.class);
                startActivity(intent);
            }
        });
        ssRecyclerView = findViewById(R.id.recyclerView);
        ssRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        ssRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) returns false at the bottom of the list, and the idle
                // check waits until a fling has stopped, so one gesture triggers only one page
                // load.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE ) {
                    if (end == false && usuario != null) {
                        // The page is advanced before loading, and loadSss steps it back if that
                        // page brings no data.
                        page++;
                        loadSss();
                    }
                }
            }
        });

        carrega_spinner();

        if (!Utils.tem_permissao("gerenciar_ss", getBaseContext())) {
            fb_addss.setVisibility(View.GONE);
        }

        btn_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                condicao = filtro.getText().toString();
                page = 0;
                end = false;
                // A new list object replaces the old one, and loadSss hands it to the adapter, so
                // the results start over instead of adding to the previous search.
                ssList = new ArrayList<>();
                if (usuario != null) {
                    loadSss();
                }
                Log.d("Condicao ","condicao= "+condicao);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from page 0 every time the screen comes back, for example after SsActivity
        // closes, so newly added records appear.
        page = 0;
        end = false;
        ssList = new ArrayList<>();
        if (usuario != null) {
            loadSss();
        }
    }

    public void loadSss() {
        super.onResume();

        Utils.showPaginationLoading(getWindow().getDecorView());
        JSONObject response = null;
        JSONArray jsonArrayssList = new JSONArray();
        RetrieveHttp retrieveHttp = new RetrieveHttp();

        int status = 2; //Número referente à mensagem de Erro
        // The optional filters are appended to the query. For condicao "pump" and department 5,
        // condi becomes "&condicao=pump&id_departamento=5"; a department id of 0 adds no
        // department filter.
        String condi = "";
        if (condicao != null) {
            condi = "&condicao="+Uri.encode(condicao);
        }
        if (usuario.getId_departamento() != 0) {
            condi += "&id_departamento="+usuario.getId_departamento();
        }
        try {
            // For page 2, client 7 and situacao "X", the path is
            // "/sss/get_sss?page=2&id_cliente=7&situacao=X", followed by condi.
            String url = getString(R.string.servidor_key) + "/sss/get_sss?page=" + page + "&id_cliente=" + usuario.getId_cliente() + "&situacao=" + situacao + condi;

            //Chamando o metodo a partir da classe RetrieveHttp
            response = retrieveHttp.execute(url,
                    "GET",
                    "",
                    usuario.getAuth_token()
            ).get();

            //Resgata a resposta do servidor
            status = (int) response.get("status");
            String string = (String) response.get("message");
        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        } finally {
            // Hidden in finally, so the loading indicator goes away even when the request or the
            // status read throws.
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }

        try {
            // Only status 1 adds items; any other status, including the default 2 left after a
            // failed request or parse, undoes the page increment and sets end. For example,
            // scrolling to page 3 with a non-1 reply sets page back to 2 and stops further scroll
            // loads.
            if (status == 1) {
                jsonArrayssList = (JSONArray) response.get("data");
                if (jsonArrayssList != null) {
                    Type listType = new TypeToken<List<Ss>>() {
                    }.getType();
                    List<Ss> ssList1 = gson.fromJson(jsonArrayssList.toString(), listType);
                    // Appends instead of replacing, so earlier pages stay in the list.
                    for (Ss ss : ssList1) {
                        ssList.add(ss);
                    }
                }
            } else {
                page--;
                end = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println(response);

        // The first load creates the adapter. Later loads give it the current list again, because
        // each reset swaps ssList for a new object that the adapter would otherwise not see.
        if (ssAdapter == null) {
            ssAdapter = new SsAdapter(getApplicationContext(), ssList);
            ssRecyclerView.setAdapter(ssAdapter);
        } else {
            ssAdapter.ssList = ssList;
            // Scrolls toward position page*10+1, so page 2 gives position 21.
            ssRecyclerView.smoothScrollToPosition(page*10+1);
            ssAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The order of these labels must match the positions mapped to "X", "A" and "R" in the
     * listener below.
     */
    public void carrega_spinner() {
        String [] itens = {                                             //Array de String com cada situação
                getResources().getString(R.string.aguardando_aprovacao),
                getResources().getString(R.string.aprovada),
                getResources().getString(R.string.reprovada)
        };

        spinner_situacao = findViewById(R.id.spinner_situacao);
        spinner_situacao.setVisibility(View.VISIBLE);
        // Preenche o conteúdo do Spinner de
        // acordo com o array de String criado acima
        spinner_situacao.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, itens));
        spinner_situacao.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (!flagBlockLoad) {
                    switch (position) {
                        case 0:
                            situacao = "X";
                            break;
                        case 1:
                            situacao = "A";
                            break;
                        case 2:
                            situacao = "R";
                            break;
                    }
                    ssList = new ArrayList<>();
                    page = 0;
                    end = false;
                    loadSss();
                }
                flagBlockLoad = false;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }
    //================== RecyclerView Implementacao =================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)        //Botão Up/Home
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner class, so it can use the activity's getString and resources; its own ssList field is
     * separate from the activity's and is refreshed by loadSss.
     */
    private class SsAdapter extends RecyclerView.Adapter<SsAdapter.SsViewHolder> {

        private List<Ss> ssList;
        private Context context;

        SsAdapter(Context context, List<Ss> ssList){
            this.context = context;
            this.ssList = ssList;
        }

        @Override
        public SsAdapter.SsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item,parent,false);
            return new SsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SsViewHolder holder, int position) {
            Ss ss = ssList.get(position);
            String descricao;

            holder.codTextView.setText(getString(R.string.ss) + ": " + ss.getCodigo());

            descricao = String.format(
                    getString(R.string.descricao_ss_os),
                    ss.getTipo().toUpperCase(),
                    ss.getAtiv_codi().toUpperCase(),
                    ss.getAtiv_desc().toUpperCase()
            );
            String data = "";
            if (ss.getDt_programada() != null) {
                data = String.format(getString(R.string.programada_para), Utils.dataBD_PTBR(ss.getDt_programada(), true));
            }
            String responsavel = "";
            if (ss.getFunc_nome() != null) {
                responsavel = String.format(getString(R.string.para_responsavel), ss.getFunc_nome().toUpperCase());
            }
            String aprovada = "";
            if (ss.getSituacao().equals("A")) {
                aprovada = getString(R.string.aprovada) + " " + String.format(getString(R.string.em), Utils.dataBD_PTBR(ss.getDt_aprova_reprova(), true));
            }
            String reprovada = "";
            if (ss.getSituacao().equals("R")) {
                reprovada = getString(R.string.reprovada) + " " + String.format(getString(R.string.em), Utils.dataBD_PTBR(ss.getDt_aprova_reprova(), true));
            }
            holder.nomeTextView.setText(descricao +" "+ data +" "+ responsavel +". "+ aprovada + reprovada);


            // Every row gets the same red tint whatever its situation.
            holder.imageView.setColorFilter(getResources().getColor(R.color.colorVermelho));
        }

        @Override
        public int getItemCount(){return ssList.size();}

        class SsViewHolder extends RecyclerView.ViewHolder{

            private TextView codTextView;
            private TextView nomeTextView;
            private ImageView imageView;

            SsViewHolder(View view){
                super(view);
                codTextView = view.findViewById(R.id.item_codTextView);
                nomeTextView = view.findViewById(R.id.item_nomeTextView);
                imageView = view.findViewById(R.id.item_imageView);
                imageView.setImageResource(R.drawable.ss_red_48dp);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ListaSssActivity.this, SsDetailsActivity.class);
                        // getAdapterPosition is read at click time, so the Ss passed under the
                        // model key is the one the row shows at that moment.
                        intent.putExtra(getString(R.string.model), ssList.get(getAdapterPosition()));
                        startActivity(intent);
                    }
                });
            }


        }
    }
}
