/*
 * Shows a scrolling list of Preventiva records that the server returns for the stored user's
 * client, one page at a time, with a text filter, a button to create a record, a tap to open one
 * and a long press to delete one. The fields page, end, condicao and preventivasList are shared
 * state: the search button and onResume reset them and then call loadPreventivas, while the scroll
 * listener only advances page. loadPreventivas sends a GET request, waits for the reply, appends
 * the parsed records and hands the list to the adapter. The inner adapter binds each record to a
 * row and starts the open and delete actions.
 */
package com.example.androidstarter.preventiva;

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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Preventiva;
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

public class ListaPreventivasActivity extends AppCompatActivity {

    private RecyclerView preventivaRecyclerView;
    private PreventivaAdapter preventivaAdapter;
    /**
     * Holds every page loaded since the last reset; search and onResume swap in a new list rather
     * than clearing this one.
     */
    private List<Preventiva> preventivasList;
    private Gson gson = new Gson();
    /**
     * Zero-based page index sent as the page query parameter; the scroll listener raises it and a
     * failed load lowers it again.
     */
    private int page = 0;
    private Usuario usuario;
    private Button btn_buscar;
    private FloatingActionButton fb_addpreventiva;
    /**
     * Becomes true once a load returns a status other than 1, which stops the scroll listener from
     * asking for more pages until a search or onResume sets it back to false.
     */
    private Boolean end = false;
    private EditText filtro;
    private Spinner spinner_situacao;
    /**
     * Filter text from the search box; it stays null until the first search, and while null no
     * condicao parameter is sent.
     */
    private String condicao = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);

        btn_buscar = findViewById(R.id.btn_buscar);
        filtro = findViewById(R.id.filtro);
        // Every load below is skipped when this is null, because the request needs the user's
        // client id and auth token.
        usuario = Utils.get_usuario(getBaseContext());
        fb_addpreventiva = findViewById(R.id.fb_add);
        spinner_situacao = findViewById(R.id.spinner_situacao);
        //Spinner desabilitado
        spinner_situacao.setVisibility(View.GONE);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //btn fb_addpreventiva
        fb_addpreventiva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ListaPreventivasActivity.this, PreventivaActivity.class);
                startActivity(intent);
            }
        });

        preventivaRecyclerView = findViewById(R.id.recyclerView);
        preventivaRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        preventivaRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                // Fires only once scrolling has stopped and the list cannot scroll
                // further down, so one swipe to the bottom asks for one more page.
                if (!rv.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //scrolledDown
                    if (!end && usuario != null) { // se ainda houver itens a carregar
                        // If this page comes back with a status other than 1, loadPreventivas
                        // undoes this increment.
                        ListaPreventivasActivity.this.page++; //incrementa e carrega mais posts
                        loadPreventivas();
                    }
                }
            }
        });



        //botão pesquisa
        btn_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new filter restarts paging from page 0 with an empty list; end is reset too,
                // otherwise a search made after the last page was reached could never load further
                // pages.
                condicao = filtro.getText().toString();
                page = 0;
                end = false;
                preventivasList = new ArrayList<Preventiva>();
                if (usuario != null) {
                    loadPreventivas(); //função que requisita do servidor
                }
                Log.d("Condicao ", "condicao= "+condicao);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from the first page each time the screen comes back to the front, so records
        // created or edited in PreventivaActivity show up; the delete dialog also calls this to
        // refresh the list.
        page = 0;
        end = false;
        preventivasList = new ArrayList<Preventiva>();
        if (usuario != null) {
            loadPreventivas(); //função que requisita do servidor
        }
    }

    /**
     * Requests the page held in page, filtered by condicao, appends the returned records to
     * preventivasList and then either creates the adapter or points it at that list.
     */
    public void loadPreventivas() {

        super.onResume();
        Utils.showPaginationLoading(getWindow().getDecorView());

        JSONObject jsonObject = null;
        JSONArray dataArray = new JSONArray();

        //instância da classe retrive no Http facilitar a chamada http
        RetrieveHttp retrieveHttp = new RetrieveHttp();

        // Starts at a value other than 1, so that if the request or reading its status throws, the
        // code below takes the failure branch.
        int status = 2;
        String message;

        //configuração da condição
        String condicaoquery;
        if(condicao!=null){
            // Uri.encode escapes the filter text so spaces and symbols survive inside the query
            // string.
            condicaoquery = "&condicao="+Uri.encode(condicao);
        }else{
            condicaoquery = "";
        }

        //chamada http
        try{
            // For page 0 the URL ends in get_preventivas?page=0&id_cliente= followed by the client
            // id and any condicao part, and get() waits for the request's result before the method
            // continues.
            jsonObject = retrieveHttp.execute(
                    getString(R.string.servidor_key) + "/preventivas/get_preventivas?page="+ page +"&id_cliente="+usuario.getId_cliente() + condicaoquery,
                    "GET",
                    "",
                    usuario.getAuth_token()
            ).get();
            status = (int) jsonObject.get("status");
            message = (String) jsonObject.get("message");

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }finally {
            // Runs in finally so the loading indicator is hidden whether the request succeeded or
            // threw.
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }



        try {
            if (status == 1) { //se for sucesso

                dataArray = (JSONArray) jsonObject.get("data");
                if (dataArray != null) { //se não estiver null
                    // The TypeToken keeps the element type List<Preventiva> that Gson needs, since
                    // a plain List class would lose it.
                    Type listType = new TypeToken<List<Preventiva>>() {
                    }.getType();
                    for (Preventiva preventiva : (List<Preventiva>)  gson.fromJson(dataArray.toString(), listType)) {
                        preventivasList.add(preventiva);
                    }
                }
            }
            else {
                // Undoes the scroll increment; for example, a scroll raises page from 2 to 3, the
                // server returns status 0, page drops back to 2 and end blocks further scroll
                // loads.
                page--;
                end = true; // não vai carregar mais post
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println(jsonObject);

        if (preventivaAdapter == null) { //adapter ainda não criado
            preventivaAdapter = new PreventivaAdapter(getApplicationContext(), preventivasList);
            preventivaRecyclerView.setAdapter(preventivaAdapter);
        } else {
            // Search and onResume build a new list, so the adapter must be pointed at it;
            // otherwise it would keep showing the old one.
            preventivaAdapter.preventivaList = preventivasList;
            // Moves toward the first row of the page just loaded by counting ten rows per page;
            // with page 2 it scrolls toward position 21.
            preventivaRecyclerView.smoothScrollToPosition((page*10)+1);
            preventivaAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the up arrow enabled in onCreate the same way as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    //classe do Adapter
    private class PreventivaAdapter extends RecyclerView.Adapter<PreventivaAdapter.PreventivaViewHolder> {
        /**
         * The activity replaces this field directly in loadPreventivas instead of building a new
         * adapter.
         */
        private List<Preventiva> preventivaList;
        private Context context;

        //construtor do adapter
        PreventivaAdapter(Context context, List<Preventiva> preventivaList) {
            this.context = context;
            this.preventivaList = preventivaList;
        }

        @NonNull
        @Override //criar fichas
        public PreventivaViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View preventivaListItem = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item, viewGroup, false);
            return new PreventivaViewHolder(preventivaListItem);
        }

        @Override //alterar fichas
        public void onBindViewHolder(@NonNull PreventivaViewHolder holder, int position) {
            Preventiva preventiva = preventivaList.get(position);

            holder.codTextView.setText(preventiva.getCodigo());
            holder.nomeTextView.setText(preventiva.getDescricao());
            // Every row's icon is tinted with the same colour whatever the record holds.
            holder.imageView.setColorFilter(getResources().getColor(R.color.colorVermelho));
        }

        //tamanho da lista para saber quantas fichas vão ter
        @Override
        public int getItemCount() {
            return preventivaList.size();
        }

        //classe que define cada item do layout
        class PreventivaViewHolder extends RecyclerView.ViewHolder {

            private TextView codTextView;
            private TextView nomeTextView;
            private ImageView imageView;

            PreventivaViewHolder(@NonNull View itemView) {
                super(itemView);
                codTextView = itemView.findViewById(R.id.item_codTextView);
                nomeTextView = itemView.findViewById(R.id.item_nomeTextView);
                imageView = itemView.findViewById(R.id.item_imageView);
                // The icon is set once when the row view is created; binding only changes its
                // tint.
                imageView.setImageResource(R.drawable.prev_blue_48dp);

                //quando clicar na ficha
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ListaPreventivasActivity.this, PreventivaActivity.class);
                        // getAdapterPosition is read at click time, so the record passed on under
                        // the R.string.model key is the one now shown in this row.
                        intent.putExtra(getString(R.string.model), preventivaList.get(getAdapterPosition()));
                        startActivity(intent);
                    }
                });

                //quando segurar a ficha
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ListaPreventivasActivity.this);
                        builder.setMessage(String.format(getString(R.string.deseja_excluir), getString(R.string.preventiva)));

                        builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                RetrieveHttp retrieveHttp = new RetrieveHttp();
                                try {
                                    // Deletes by the id of the record now in this row and waits
                                    // for the server's reply before showing any message.
                                    JSONObject jsonObject = retrieveHttp.execute(
                                            getString(R.string.servidor_key) + "/preventivas/excluir_preventiva?id=" + preventivaList.get(getAdapterPosition()).getId(),
                                            "GET",
                                            "",
                                            usuario.getAuth_token()
                                    ).get();
                                    System.out.println(jsonObject);
                                    int status = (int) jsonObject.get("status");

                                    // RetornaString picks the message for this status and the
                                    // excluir action; on status 1 it is replaced by the
                                    // item_excluido text and the list reloads through onResume.
                                    String retorno = Utils.retornaString(status, "excluir", getBaseContext());
                                    if (status == 1) {
                                        retorno = String.format(getString(R.string.item_excluido),getString(R.string.preventiva));
                                        onResume();
                                    }

                                    Toast.makeText(ListaPreventivasActivity.this, retorno, Toast.LENGTH_LONG).show();

                                } catch (ExecutionException | InterruptedException | JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        //botao não exclusão de ficha

                        builder.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });

                        builder.create().show();


                        // Returns true, so the release does not also fire the row's click.
                        return true;
                    }
                });
            }
        }
    }
}
