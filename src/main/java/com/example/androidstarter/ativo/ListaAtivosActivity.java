/*
 * Lists assets fetched page by page from the server, with a text filter, an add button,
 * tap-to-edit rows and long-press deletion. onResume, the search button and the scroll listener
 * all share the page, end, condicao and ativosList fields, and each of them ends in loadAtivos.
 * loadAtivos builds the query, waits for the RetrieveHttp result and appends the parsed Ativo
 * objects to ativosList. It then creates the adapter or points it at the current list. Loads run
 * only while usuario is non-null, because loadAtivos reads its ids and token.
 */
package com.example.androidstarter.ativo;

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
import com.example.androidstarter.models.Ativo;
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

public class ListaAtivosActivity extends AppCompatActivity {

    private FloatingActionButton fb_addativo;
    private Gson gson = new Gson();
    private Usuario usuario;
    /**
     * Holds rows from all pages loaded so far. Each reset replaces it with a new list, so
     * loadAtivos must hand the adapter the new reference.
     */
    private List<Ativo> ativosList;
    private AtivoAdapter ativoAdapter;
    private RecyclerView ativosRecyclerView;
    /**
     * Zero-based page index sent as the page parameter. The scroll listener raises it before
     * loading, search and onResume reset it to 0, and a load with a status other than 1 lowers it
     * again.
     */
    private int page = 0;
    /**
     * Set when a load does not return status 1. It blocks further scroll-triggered loads until
     * search or onResume clears it.
     */
    private Boolean end = false;
    private Button btn_buscar;
    private EditText filtro;
    /**
     * While null, no condicao parameter is sent. After any search it is non-null, so even an empty
     * search box adds "&condicao=".
     */
    private String condicao = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);
        btn_buscar= findViewById(R.id.btn_buscar);
        filtro=findViewById(R.id.filtro);
        // May be null; every call to loadAtivos is guarded on it.
        usuario= Utils.get_usuario(getBaseContext());
        fb_addativo = findViewById(R.id.fb_add);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        fb_addativo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(ListaAtivosActivity.this, AtivoActivity.class);

                startActivity(i);
            }
        });

        ativosRecyclerView = findViewById(R.id.recyclerView);
        ativosRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // carrega a proxima pagina ao chegar no fim da lista
        ativosRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false only when nothing is left below the last row.
                // Requiring the IDLE state triggers one load when a scroll settles, rather than
                // one per scroll callback.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE && !end && usuario != null) {
                    page = page + 1;
                    loadAtivos();
                }
            }
        });

        btn_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the page, end flag and list before reloading, so rows from the previous
                // filter are not mixed with the new results.
                condicao = filtro.getText().toString();
                page = 0;
                end = false;
                ativosList = new ArrayList<>();
                if (usuario != null) {
                    loadAtivos();
                }
                Log.d("Condicao ", "condicao= "+ condicao);

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on first display and again after returning from AtivoActivity, so the list
        // is rebuilt from page 0 and picks up adds and edits.
        page = 0;
        end = false;
        ativosList = new ArrayList<>();
        if (usuario != null) {
            loadAtivos();
        }
    }

    public void loadAtivos() {
        super.onResume();
        Utils.showPaginationLoading(getWindow().getDecorView());
        JSONArray ativos_json = new JSONArray();
        RetrieveHttp retrieveHttp = new RetrieveHttp();
        // Defaults to 2, so a thrown exception or a null jsonObject falls into the non-success
        // branch below.
        int status = 2;
        JSONObject jsonObject = null;
        // Example: condicao "pump x" and department 3 give "&condicao=pump%20x&id_departamento=3".
        // A department of 0 omits that parameter.
        String condition = (condicao != null ) ? "&condicao=" + Uri.encode(condicao) : "";
        condition += (usuario.getId_departamento()!=0) ? "&id_departamento="+usuario.getId_departamento() : "";
        try {
            // get() waits for the request to finish, so the parsing below sees the completed
            // response. The finally block hides the loading indicator whether the request
            // succeeded or threw.
            jsonObject = retrieveHttp.execute(getString(R.string.servidor_key) + "/ativos/get_ativos?page=" + page + "&id_cliente=" + usuario.getId_cliente() + condition, "GET", "", usuario.getAuth_token()).get();
            status = (Integer) jsonObject.get("status");
            String message = (String) jsonObject.get("message");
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
            if (status == 1) {
                ativos_json = (JSONArray) jsonObject.get("data");
                if(ativos_json!=null){
                    // TypeToken supplies the generic List<Ativo> type, which Gson cannot recover
                    // from a plain class literal.
                    Type type = new TypeToken<List<Ativo>>(){}.getType();
                    List<Ativo> list = gson.fromJson(ativos_json.toString(),type);
                    for(Ativo ativo: list){
                        ativosList.add(ativo);
                    }
                }

            } else {
                // Rolls back the page that the scroll listener advanced and stops further paging.
                // Example: the scroll raises page to 3 and the server answers status 2, so page
                // returns to 2 and end becomes true.
                page = page - 1;
                end = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println(jsonObject);
        // The first load creates the adapter. Later loads re-point it at ativosList, because a
        // reset may have replaced that list object.
        if(ativoAdapter==null){
            ativoAdapter = new AtivoAdapter(getApplicationContext(), ativosList);
            ativosRecyclerView.setAdapter(ativoAdapter);
        }
        else{
            ativoAdapter.ativosList = ativosList;
            // For page 2, this scrolls to position 21.
            ativosRecyclerView.smoothScrollToPosition((page*10)+1);
            ativoAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);

    }


    /**
     * The adapter keeps its own ativosList field, which hides the activity's field inside this
     * class. The view holder click handlers read the adapter's copy of the reference.
     */
    private class AtivoAdapter extends RecyclerView.Adapter<AtivoAdapter.AtivoViewHolder> {
        private Context context;
        private List<Ativo> ativosList;

        AtivoAdapter(Context context, List<Ativo> ativosList) {
            this.context = context;
            this.ativosList = ativosList;
        }

        @Override
        public AtivoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new AtivoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AtivoViewHolder holder, int position) {
            Ativo model = ativosList.get(position);
            holder.codTextView.setText(getString(R.string.codigo) + ": " + model.getCodigo());
            holder.nomeTextView.setText(getString(R.string.descricao) + ": " + model.getDescricao());
            // Only the tint is applied per bind; the icon image is set once when the holder is
            // created.
            holder.imageView.setColorFilter(getResources().getColor(R.color.colorPrimary));
        }

        @Override
        public int getItemCount() {
            return ativosList.size();
        }

        /**
         * Listeners are attached once per holder. Because holders are recycled, they look up the
         * row through getAdapterPosition at event time rather than capturing a position.
         */
        class AtivoViewHolder extends RecyclerView.ViewHolder {
            private TextView codTextView;
            private TextView nomeTextView;
            private ImageView imageView;

            AtivoViewHolder(View view) {
                super(view);
                codTextView = view.findViewById(R.id.item_codTextView);
                nomeTextView = view.findViewById(R.id.item_nomeTextView);
                imageView = view.findViewById(R.id.item_imageView);
                imageView.setImageResource(R.drawable.ativo_48dp);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens AtivoActivity in edit mode for the tapped row; the add button
                        // opens it without the extra.
                        Intent intent = new Intent(ListaAtivosActivity.this, AtivoActivity.class);
                        // The row's Ativo is passed under the R.string.model key.
                        intent.putExtra(getString(R.string.model), ativosList.get(getAdapterPosition()));
                        startActivity(intent);
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The delete request is sent only from the positive button; the negative
                        // button just cancels the dialog.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ListaAtivosActivity.this);
                        alertDialogBuilder.setMessage(String.format(getString(R.string.deseja_excluir), getString(R.string.ativos)));
                        alertDialogBuilder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                RetrieveHttp retrieveHttp = new RetrieveHttp();
                                JSONObject jsonObject = null;
                                try {
                                    // Deletes by the row's id and waits for the server's status.
                                    jsonObject = retrieveHttp.execute(getString(R.string.servidor_key) + "/ativos/excluir_ativo?id=" + ativosList.get(getAdapterPosition()).getId(), "GET", "", usuario.getAuth_token()).get();
                                    System.out.println(jsonObject);
                                    int status = (Integer) jsonObject.get("status");
                                    // Utils.retornaString gives the default message for the
                                    // status; success replaces it with the item_excluido text.
                                    String message = Utils.retornaString(status, "excluir", getBaseContext());
                                    // recarrega a lista caso seja excluido
                                    if (status == 1) {
                                        message = String.format(getString(R.string.item_excluido), getString(R.string.ativos));
                                        // Calling onResume directly resets paging and reloads the
                                        // list from page 0, so the deleted row disappears.
                                        onResume();
                                    }
                                    Toast.makeText(ListaAtivosActivity.this, message, Toast.LENGTH_LONG).show();

                                } catch (ExecutionException | InterruptedException | JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        alertDialogBuilder.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        // Returns true, so the long press is reported as consumed.
                        return true;
                    }
                });
            }
        }
    }
}
