/*
 * Shows a paged, filterable list of assets fetched from the server and returns the one the user
 * picks to the calling activity as a result. The fields page, end, condicao and ativosList hold
 * the paging state. onResume and the search button reset that state and call loadAtivos. The
 * scroll listener advances page and calls loadAtivos again. loadAtivos appends each page to
 * ativosList and refreshes AtivoAdapter, whose row clicks return the chosen asset. A QR scan
 * started from the floating button comes back through onActivityResult to carregaAtivo, which
 * looks the code up and returns that asset instead.
 */
package com.example.androidstarter.querys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Ativo;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryAtivoActivity extends  AppCompatActivity {

    private RecyclerView ativosRecyclerView;
    /**
     * Accumulates every page loaded since the last reset. onResume and the search button replace
     * it with a new empty list, and loadAtivos appends to it and hands it to the adapter.
     */
    private List<Ativo> ativosList;
    private Gson gson = new Gson();
    private AtivoAdapter ativoAdapter;
    private Usuario usuario;
    private FloatingActionButton btnScanner;
    private EditText filtro;
    private Button btn_buscar;

    /**
     * Zero-based page number sent to the server. The scroll listener raises it before each further
     * load, and loadAtivos steps it back by one when a load does not return status 1.
     */
    private int page = 0;
    /**
     * Set once a load returns any status other than 1, including failures. While true, reaching
     * the bottom no longer requests pages. Only onResume and the search button clear it.
     */
    private Boolean end = false;
    /**
     * Stays null until the search button is first pressed. onResume does not clear it, so a reload
     * after returning to this screen still sends the last search.
     */
    private String condicao = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);
        btn_buscar = findViewById(R.id.btn_buscar);
        filtro = findViewById(R.id.filtro);

        // Every call to loadAtivos is guarded by usuario != null, because loadAtivos reads the
        // user's ids and token; with no stored user nothing is loaded.
        usuario = Utils.get_usuario(getBaseContext());


        // Codigo que adiciona a setinha no menu de voltar
        if(getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ativosRecyclerView = findViewById(R.id.recyclerView);
        ativosRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // Carrega a próxima página ao chegar ao fim da lista
        ativosRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) false means the list is at the bottom. The next page
                // therefore loads once per stop at the bottom, not on every scroll frame.
                if (recyclerView.canScrollVertically(1) == false) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (!end && usuario != null) {
                            // page is raised before the call so loadAtivos asks for the next page;
                            // if that request does not return status 1, loadAtivos undoes the
                            // increment.
                            page++;
                            loadAtivos();
                        }
                    }
                }
            }
        });


        final Activity activity = this;
        btnScanner = findViewById(R.id.fb_add);
        Drawable myIcon = ContextCompat.getDrawable(getBaseContext(), R.drawable.baseline_qr_code_black_24dp);
        btnScanner.setImageDrawable(myIcon);
        btnScanner.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The scan is started from this activity, so its result arrives in
                // onActivityResult, which hands the scanned text to carregaAtivo.
                IntentIntegrator integrator = new IntentIntegrator(activity);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                integrator.setPrompt(getString(R.string.camera_scan));
                integrator.setCameraId(0);
                integrator.initiateScan();
            }
        });

        btn_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field gives an empty string, not null, so the request still carries
                // condicao, with an empty value.
                condicao = filtro.getText().toString();
                // Restarting at page 0 with a fresh list drops the previous search's rows instead
                // of appending to them.
                page    =  0;
                end     = false;
                ativosList = new ArrayList<>();
                if(usuario != null) {
                    loadAtivos();
                }
                Log.d("Condicao ", "condicao= " + condicao);
            }
        });
    }


    protected void onResume(){
        super.onResume();
        // onResume also follows onCreate, so this is what loads the first page; coming back to the
        // screen reloads from page 0 as well.
        page    =  0;
        end     = false;
        ativosList = new ArrayList<>();
        if(usuario != null) {
            loadAtivos();
        }
    }


    public void loadAtivos() {
        super.onResume();
        // The indicator is hidden in the finally block below, so it goes away whether or not the
        // request throws.
        Utils.showPaginationLoading(getWindow().getDecorView());
        JSONArray jsonArrayAtivos = new JSONArray();

        RetrieveHttp retrieveHttp = new RetrieveHttp();
        // Collects the optional query parameters appended after the fixed ones. Example: condicao
        // "bomba 1" and department 4 give &condicao=bomba+1&id_departamento=4.
        String link = "";
        if(condicao != null){
            try {
                link = link + "&condicao=" + URLEncoder.encode(condicao, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                link = link + "&condicao=" + condicao;
            }
        }
        // A department id of 0 sends no department filter.
        if(usuario.getId_departamento() != 0) {
            link = link + "&id_departamento="+ usuario.getId_departamento();
        }
        // Starts at 2, so if the request or reading status throws, status is not 1 and the block
        // below handles the failure like an empty page: page-- and end = true.
        int status = 2;
        String message;
        JSONObject response = null;
        try {
            // get() waits for the request's result, so the list is only touched once the response
            // is in. The URL always carries page, id_cliente and ativo=S, followed by the optional
            // parameters.
            response = retrieveHttp.execute(getString(R.string.servidor_key) + "/ativos/get_ativos?page="+ page + "&id_cliente=" + usuario.getId_cliente() +"&ativo=S" + link,
                    "GET", "",usuario.getAuth_token()).get();
            status  = (int) response.get("status") ;
            message = (String) response.get("message");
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
            if(status == 1){
                // Gson turns the data array into Ativo objects that are appended, so earlier pages
                // stay in the list.
                jsonArrayAtivos = (JSONArray) response.get("data");
                if(jsonArrayAtivos != null) {
                    Type listType = new TypeToken<List<Ativo>>() {}.getType();
                    List<Ativo> listAtivos = gson.fromJson(jsonArrayAtivos.toString(),listType);
                    for (Ativo ativo : listAtivos) {
                        ativosList.add(ativo);
                    }
                }
            } else {
                // Sem mais resultados: volta a página e para a paginação
                page--;
                end = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println(response);

        // The first load creates the adapter. Later loads point it at the current list, which is a
        // new object after a reset, and then refresh it.
        if (ativoAdapter == null) {
            ativoAdapter = new AtivoAdapter(getApplicationContext(), ativosList);
            ativosRecyclerView.setAdapter(ativoAdapter);
        } else {
            ativoAdapter.ativosList = ativosList;
            // Targets position page*10+1: for page 1 that is 11, for page 0 it is 1.
            ativosRecyclerView.smoothScrollToPosition(page*10+1);
            ativoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow enabled in onCreate acts like the back button; the item is still passed to
        // super afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int request, int resuls, Intent Data){
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those go to super. A scanner result with null contents means the scan was cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(request, resuls, Data);
        if (result != null){
            if (result.getContents() != null) {
                carregaAtivo(result.getContents());
            } else {
                alert(getString(R.string.leitor_cancelado));
            }
        }else{
            super.onActivityResult(request, resuls, Data);
        }
    }

    private void alert(String mess){
        Toast.makeText(getApplicationContext(),mess,Toast.LENGTH_LONG).show();
    }



    /**
     * Looks up an asset by its scanned code. On status 1 it returns the asset with the same type,
     * id, description and model extras a row tap sends, then closes; id_horimetro is not sent on
     * this path.
     */
    public void carregaAtivo(String codigo){
        RetrieveHttp retrieveHttp = new RetrieveHttp();
        JSONObject response = null;
        // Starts at 0. If the request or reading status throws, the exception is only printed, and
        // neither a result nor the not-found message appears.
        int status = 0;
        String codigoParam;
        try {
            // Encoding the scanned text keeps characters such as & or spaces from breaking the
            // query string.
            codigoParam = URLEncoder.encode(codigo, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            codigoParam = codigo;
        }
        try {
            response = retrieveHttp.execute(getString(R.string.servidor_key)+ "/ativos/get_ativoByCodigo?id_cliente="+usuario.getId_cliente()+"&codigo="+codigoParam,
                    "GET", "",usuario.getAuth_token()).get();
            System.out.println(response);
            status = (int) response.get("status");
            if(status == 1){
                JSONObject item = response.getJSONObject("data");
                Ativo ativo = gson.fromJson(String.valueOf(item), Ativo.class);

                Intent intent = new Intent();
                intent.putExtra(getString(R.string.type_query), "ativo");
                intent.putExtra(getString(R.string.id_query), ativo.getId());
                intent.putExtra(getString(R.string.dsc_query), ativo.getCodigo() + " - " + ativo.getDescricao());
                // Passing the whole Ativo as an extra compiles only if the model is Serializable
                // or Parcelable; the caller reads it under the key "model".
                intent.putExtra("model", ativo);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }else{
                Toast.makeText(this, getString(R.string.nao_encontrou_ativo), Toast.LENGTH_LONG).show();
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Renders ativosList. loadAtivos reassigns this field to the activity's list rather than
     * copying it, so both refer to the same rows.
     */
    private class AtivoAdapter extends RecyclerView.Adapter<AtivoAdapter.AtivoViewHolder> {
        private Context context;
        private List<Ativo> ativosList;

        AtivoAdapter(Context context, List<Ativo> ativosList) {
            this.context = context;
            this.ativosList = ativosList;
        }

        @Override
        public AtivoViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new AtivoViewHolder(v);
        }

        @Override
        public void onBindViewHolder(AtivoViewHolder ativoViewHolder, int i) {
            Ativo ativo = ativosList.get(i);
            ativoViewHolder.codTextView.setText(getString(R.string.codigo) +": "+ ativo.getCodigo());
            ativoViewHolder.nomeTextView.setText(getString(R.string.descricao) +": "+ ativo.getDescricao());
            // The row icon is tinted with colorPrimary on every bind.
            int myColor = getResources().getColor(R.color.colorPrimary);
            ativoViewHolder.imageView.setColorFilter(myColor);
        }

        @Override
        public int getItemCount() {
            return ativosList.size();
        }

        class AtivoViewHolder extends RecyclerView.ViewHolder {
            private TextView codTextView;
            private TextView nomeTextView;
            private ImageView imageView;

            AtivoViewHolder(final View itemView) {
                super(itemView);
                codTextView = itemView.findViewById(R.id.item_codTextView);
                nomeTextView = itemView.findViewById(R.id.item_nomeTextView);
                imageView = itemView.findViewById(R.id.item_imageView);
                // Icone do item
                imageView.setImageResource(R.drawable.ativo_48dp);

                // Reads the clicked row through getAdapterPosition, its current position in the
                // list, sets RESULT_OK with the row's extras and finishes this activity.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        final int id = ativosList.get(getAdapterPosition()).getId();
                        final int id_horimetro = ativosList.get(getAdapterPosition()).getId_horimetro();
                        final String codigo = ativosList.get(getAdapterPosition()).getCodigo();
                        final String desc = ativosList.get(getAdapterPosition()).getDescricao();

                        intent.putExtra(getString(R.string.type_query), "ativo");
                        intent.putExtra(getString(R.string.id_query), id);
                        intent.putExtra(getString(R.string.id_hori_query), id_horimetro);
                        intent.putExtra(getString(R.string.dsc_query), codigo + " - " + desc);
                        intent.putExtra("model", ativosList.get(getAdapterPosition()));
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }
    }
}
