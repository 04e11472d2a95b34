/*
 * Shows the client's labor records, fetched from the server one page at a time, with a text
 * filter, an add button, and edit and delete on each row. onResume and the search button reset
 * page, end and maodeobrasList and then call loadMaodeobra, while the scroll listener advances
 * page before calling it. loadMaodeobra waits for the HTTP reply, appends the decoded page to
 * maodeobrasList and hands that list to the adapter. Tapping a row opens MaodeobraActivity with
 * that row's item as an extra, and the add button opens it with none. A confirmed long press
 * deletes the item on the server and reloads from the first page.
 */
package com.example.androidstarter.maodeobra;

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
import android.widget.TextView;
import android.widget.Toast;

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

public class ListaMaodeobraActivity extends AppCompatActivity{

    /**
     * Reused by loadMaodeobra to decode each page's data array.
     */
    private Gson gson = new Gson();
    private RecyclerView maodeobrasRecyclerView;
    private MaodeobraAdapter maodeobraAdapter;
    /**
     * Holds every page loaded since the last reset. onResume and the search button replace it with
     * a new list, and the adapter shares it by reference.
     */
    private List<Maodeobra> maodeobrasList;
    private Button btn_buscar;
    private EditText filtro;
    private Usuario usuario;
    /**
     * Zero-based page index sent to the server. It is incremented before a scroll-triggered load
     * and stepped back when a load does not succeed, so it stays on the last page that loaded.
     */
    private int page = 0;
    /**
     * Set when a request does not return status 1, which blocks further scroll-triggered loads
     * until the next reset.
     */
    private Boolean end = false;
    /**
     * Null until the first search, and while null no condicao parameter is sent. An empty filter
     * field sets it to an empty string, which still sends an empty condicao parameter.
     */
    private String condicao = null;
    private FloatingActionButton fb_addmaodeobra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);
        btn_buscar = findViewById(R.id.btn_buscar);
        filtro = findViewById(R.id.filtro);
        // usuario may be null, so every load is guarded on it; the request URL reads its
        // id_cliente and auth token.
        usuario = Utils.get_usuario(getBaseContext());
        fb_addmaodeobra= findViewById(R.id.fb_add);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        fb_addmaodeobra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started with no extra, so MaodeobraActivity opens an empty form and saves a new
                // record.
                Intent intent = new Intent(ListaMaodeobraActivity.this, MaodeobraActivity.class);
                startActivity(intent);
            }
        });

        maodeobrasRecyclerView = findViewById(R.id.recyclerView);
        maodeobrasRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        maodeobrasRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) returns false only when the list is at its bottom. The
                // next page is therefore requested only after scrolling stops at the end and while
                // end is unset.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE && !end && usuario != null) {
                    page++;
                    loadMaodeobra();
                }
            }


        });

        btn_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A search restarts paging at page 0 with a new empty list, so results from the
                // previous filter are not mixed in.
                condicao = filtro.getText().toString();
                page = 0;
                end = false;
                maodeobrasList = new ArrayList<Maodeobra>();
                if (usuario != null) {
                    loadMaodeobra();
                }
                Log.d("Condicao ", "condicao= "+condicao);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume makes the screen show the server's current list from page 0
        // after returning from the form or after a delete. It also covers the first display after
        // onCreate.
        page = 0;
        end = false;
        maodeobrasList = new ArrayList<>();
        if (usuario != null) {
            loadMaodeobra();
        }
    }

    public void loadMaodeobra(){
        super.onResume();
        Utils.showPaginationLoading(getWindow().getDecorView());
        // Defaults to 2 so that an exception thrown before the status is read falls through to the
        // end-of-list branch below.
        int status = 2;

        JSONObject jsonObject = null;
        RetrieveHttp retrieveHttp = new RetrieveHttp();

        //essa função pega a lista de máo-de-obra
        String strCondicao = "";
        if (condicao != null){
            // Uri.encode escapes the filter so that spaces or & in it cannot break the query
            // string.
            strCondicao = "&condicao="+Uri.encode(condicao);
        }

        try {
            // get() waits for the request to finish, so the loading indicator is hidden in finally
            // only after the result or the exception is in.
            jsonObject = retrieveHttp.execute(getString(R.string.servidor_key) + "/maodeobras/get_maodeobras?page=" + page + "&id_cliente=" + usuario.getId_cliente() + strCondicao,
                    "GET", "", usuario.getAuth_token()).get();
            status = (int) jsonObject.get("status");
            String message = (String) jsonObject.get("message");
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally{
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }
        try{
            if (status == 1) {
                JSONArray jsonArray = (JSONArray) jsonObject.get("data");

                if (jsonArray != null) {
                    // The TypeToken keeps the generic List<Maodeobra> type, so Gson builds
                    // Maodeobra objects rather than generic maps.
                    Type tipo = new TypeToken<List<Maodeobra>>() {}.getType();
                    List<Maodeobra> list = gson.fromJson(jsonArray.toString(), tipo);

                    // Rows are appended rather than replaced, so the list grows by one page with
                    // each scroll-triggered load.
                    for (Maodeobra maodeobra   : list) {
                        maodeobrasList.add(maodeobra);
                    }
                }
            } else{
                // Any status other than 1 is treated as no more data: page steps back to the last
                // loaded page and end stops scroll loads. For example, a failed page 3 leaves page
                // at 2.
                page--;
                end = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println(jsonObject);

        // The adapter is created once. Later loads point it at the current list, which is a fresh
        // one after a reset, and then refresh it.
        if (maodeobraAdapter == null) {
            maodeobraAdapter = new MaodeobraAdapter(getApplicationContext(), maodeobrasList);
            maodeobrasRecyclerView.setAdapter(maodeobraAdapter);
        } else {
            maodeobraAdapter.maodeobraList = maodeobrasList;
            // Scrolls toward position page * 10 + 1; for example, page 2 gives position 21.
            maodeobrasRecyclerView.smoothScrollToPosition(page * 10 + 1);
            maodeobraAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Makes the up arrow enabled in onCreate act like the back button.
        if(item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds each Maodeobra to a list_item row. loadMaodeobra reassigns its list field directly, so
     * after a reset the adapter reads the newly built list.
     */
    private class MaodeobraAdapter extends RecyclerView.Adapter<MaodeobraAdapter.MaodeobraViewHolder> {
        private List<Maodeobra> maodeobraList;
        private Context context;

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
            // Each label is the string resource followed by ": " and the value, for example the
            // codigo text and then the record's code.
            holder.codTextView.setText(getString(R.string.codigo) + ": " + maodeobra.getCodigo());
            holder.nomeTextView.setText(getString(R.string.nome) + ": " + maodeobra.getNome());
            holder.imageView.setColorFilter(getResources().getColor(R.color.colorPrimary));


        }

        @Override
        public int getItemCount() {
            return maodeobraList.size();
        }

        class MaodeobraViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            private TextView codTextView;
            private TextView nomeTextView;

            MaodeobraViewHolder(View itemView) {
                super(itemView);
                codTextView = itemView.findViewById(R.id.item_codTextView);
                nomeTextView = itemView.findViewById(R.id.item_nomeTextView);
                imageView = itemView.findViewById(R.id.item_imageView);
                // The icon is set once per holder here, while onBindViewHolder only tints it.
                imageView.setImageResource(R.drawable.maoobra_yellow_48dp);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ListaMaodeobraActivity.this, MaodeobraActivity.class);
                        // The item goes under the R.string.model key, which MaodeobraActivity
                        // reads back with getParcelable to open in edit mode. getAdapterPosition
                        // gives the row's position at the moment of the click.
                        intent.putExtra(getString(R.string.model), maodeobraList.get(getAdapterPosition()));
                        startActivity(intent);
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener(){

                    @Override
                    public boolean onLongClick(View v) {
                        AlertDialog.Builder alerta = new AlertDialog.Builder(ListaMaodeobraActivity.this);
                        alerta.setMessage(String.format(getString(R.string.deseja_excluir), getString(R.string.maodeobra)));

                        alerta.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RetrieveHttp retrieveHttp = new RetrieveHttp();

                                try {
                                    // The delete is a GET request carrying the item's id and the
                                    // user's auth token, and get() waits for the reply on this
                                    // thread.
                                    JSONObject jsonObject = retrieveHttp.execute(getString(R.string.servidor_key)+"/maodeobras/excluir_maodeobra?id="+maodeobraList.get(getAdapterPosition()).getId(), "GET", "", usuario.getAuth_token()).get();
                                    System.out.println(jsonObject);
                                    int status = (int) jsonObject.get("status");
                                    // retornaString picks the message for the status. Only status
                                    // 1 replaces it with the item-deleted text and reloads the
                                    // list from page 0 through onResume.
                                    String message = Utils.retornaString(status,"excluir",getBaseContext());

                                    if (status == 1) {
                                        message = String.format(getString(R.string.item_excluido), getString(R.string.maodeobra));

                                        onResume();
                                    }
                                    Toast.makeText(ListaMaodeobraActivity.this, message, Toast.LENGTH_LONG).show();
                                } catch (ExecutionException | InterruptedException | JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        alerta.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        AlertDialog dialog = alerta.create();
                        dialog.show();
                        // Returning true reports the long click as consumed.
                        return true;
                    }
                });

            }
        }
    }
}
