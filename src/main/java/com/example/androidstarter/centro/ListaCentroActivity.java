/*
 * Shows a paginated list of cost centres fetched from the server for the logged-in user, with a
 * text filter, an add button, tap to edit and long-press to delete. The `page`, `end`, `condicao`
 * and `list` fields are shared state between the scroll listener, the search button, `onResume`
 * and `load`. Each of those callers adjusts the paging state first and then calls `load`, which
 * requests one page and appends its rows to `list`. The adapter reads that same list to draw rows
 * and to pick the item a tap or long press refers to.
 */
package com.example.androidstarter.centro;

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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Centro;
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

public class ListaCentroActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private Adapter adapter;
    /**
     * Accumulates every page loaded since the last reset; `onResume` and the search button replace
     * it with a new empty list before reloading from page 0.
     */
    private List<Centro> list;
    private Usuario usuario;
    private FloatingActionButton fb_add;
    private Gson gson = new Gson();
    /**
     * Zero-based index of the last page requested, sent as the `page` query parameter.
     */
    private int page = 0;
    /**
     * Set once a load returns a status other than 1, so the scroll listener stops asking for more
     * pages until the next reset.
     */
    private Boolean end = false;
    private Button btn_buscar;
    /**
     * Stays null until the search button is pressed, so the first loads send no `condicao`
     * parameter.
     */
    private String condicao = null;
    private EditText filtro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);
        btn_buscar =  findViewById(R.id.btn_buscar);
        filtro = findViewById(R.id.filtro);

        // When no user is stored, every path that would call `load` is skipped, because `load`
        // reads the user's ids and token without a null check.
        usuario = Utils.get_usuario(getBaseContext());

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                // Fires only when the list cannot scroll further down and scrolling has settled,
                // so a single fling to the end requests one page rather than several.
                if (!rv.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Reached the bottom of the list: load the next page
                    if (!end && usuario != null) {
                        page++;
                        load();
                    }
                }
            }
        });

        fb_add = findViewById(R.id.fb_add);
        fb_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ListaCentroActivity.this, CentroActivity.class);
                startActivity(intent);
            }
        });

        btn_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new search discards the loaded rows and restarts from page 0; an empty field
                // still sends `&condicao=` because the string is no longer null.
                condicao = filtro.getText().toString();
                page = 0;
                end = false;
                list = new ArrayList<>();
                if (usuario != null) {
                    load();
                }
                Log.d("Condicao ", "condicao= "+condicao);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show, on return from the add/edit screen and after a successful delete, so
        // the list always reloads from page 0 with the current filter.
        page = 0;
        end = false;
        list = new ArrayList<>();
        if (usuario != null) {
            load();
        }
    }

    /**
     * Fetches page `page` and appends its rows to `list`, then either attaches a new adapter or
     * hands the current list to the existing one.
     */
    public void load() {
        super.onResume();
        Utils.showPaginationLoading(getWindow().getDecorView());
        JSONArray jArray = new JSONArray();
        JSONObject jsonObject = null;
        RetrieveHttp retrieveHttp = new RetrieveHttp();
        // Starts at a non-success value, so if the request or JSON parsing throws, the code below
        // treats it like a failed status.
        int code = 2;
        String message;
        String condicao_str= "";
        // For example, filter "a b", client 7 and department 5 on page 0 build
        // `/get_centros?page=0&id_cliente=7&condicao=a%20b&id_departamento=5`. A department of 0
        // leaves that parameter out.
        if (condicao != null){condicao_str = "&condicao="+Uri.encode(condicao);}
        if (usuario.getId_departamento() != 0){condicao_str = condicao_str + "&id_departamento="+usuario.getId_departamento();}
        try {
            // The result is taken with `get()`, so this method waits for the response before
            // reading its status.
            jsonObject = retrieveHttp.execute(getString(R.string.servidor_key)+"/get_centros?page="+page+"&id_cliente="+usuario.getId_cliente()+condicao_str,
                    "GET", "", usuario.getAuth_token()).get();

            code = (int) jsonObject.get("status");
            message = (String) jsonObject.get("message");

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs even when an exception is thrown, so the loading indicator never stays visible
            // after a failed request.
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }

        try {
            if (code == 1) {
                jArray = (JSONArray) jsonObject.get("data");
                if (jArray != null) {
                    Type type = new TypeToken<List<Centro>>() {}.getType();
                    List<Centro> temp_list = gson.fromJson(jArray.toString(), type);
                    // Rows are appended, not replaced, so scrolling keeps earlier pages visible
                    // above the new ones.
                    for (Centro t: temp_list) { list.add(t); }
                }
            }
            else {
                // Undoes the increment made by the scroll listener and blocks further paging. For
                // example, a failed request for page 3 leaves `page` at 2 and `end` true.
                page--;
                end = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println(jsonObject);

        // The first load creates the adapter; later loads reuse it. The list is reassigned there
        // because resets replace `list` with a new object that the adapter would not otherwise
        // see.
        if (adapter == null) {
            adapter = new Adapter(getApplicationContext(), list);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.list = list;
            // Scrolls toward the first row past `page*10`; on page 2 that is position 21.
            recyclerView.smoothScrollToPosition(page*10+1);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds each `Centro` to a `list_item` row and wires tap-to-edit and long-press-to-delete on
     * every row holder.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        private List<Centro> list;
        private Context context;

        Adapter(Context context, List<Centro> list) {
            this.context = context;
            this.list = list;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Centro item = list.get(position);

            holder.codTextView.setText(getString(R.string.codigo)+": "+item.getCodigo());
            holder.nomeTextView.setText(getString(R.string.descricao)+": "+item.getDescricao());
            // The tint is applied on every bind, while the icon itself is set once per holder in
            // its constructor.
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
                imageView.setImageResource(R.drawable.depto_blue_48dp);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ListaCentroActivity.this, CentroActivity.class);
                        // Uses the holder's position at click time, not at bind time, so the item
                        // opened matches the row currently shown. The selected `Centro` is passed
                        // to `CentroActivity` as an extra.
                        intent.putExtra(getString(R.string.model), list.get(getAdapterPosition()));
                        startActivity(intent);
                    }
                });

                // Asks for confirmation before sending a delete request for the pressed row;
                // returning true consumes the press so the tap handler does not also run.
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ListaCentroActivity.this);
                        builder.setMessage(String.format(getString(R.string.deseja_excluir),getString(R.string.centro_custo)));
                        builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                RetrieveHttp retrieveHttp = new RetrieveHttp();
                                try {
                                    // The id is read from the row's current adapter position when
                                    // "yes" is pressed.
                                    JSONObject jsonObject = retrieveHttp.execute(getString(R.string.servidor_key)+"/excluir_centro?id="+
                                            list.get(getAdapterPosition()).getId(), "GET", "", usuario.getAuth_token()).get();
                                    System.out.println(jsonObject);
                                    int code = (int) jsonObject.get("status");
                                    // For any status other than 1, the toast shows the message
                                    // `Utils.retornaString` gives for that code and the "excluir"
                                    // action.
                                    String text = Utils.retornaString(code, "excluir",getBaseContext());
                                    int duration = Toast.LENGTH_LONG;
                                    if (code == 1) {
                                        text = String.format(getString(R.string.item_excluido),getString(R.string.centro_custo));
                                        // After a successful delete, the list is reloaded from
                                        // page 0 so the removed item disappears.
                                        onResume();
                                    }
                                    Toast toast = Toast.makeText(ListaCentroActivity.this, text, duration);
                                    toast.show();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // "No" only closes the dialog; nothing is sent to the server.
                        builder.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        builder.create().show();
                        return true;
                    }
                });
            }
        }
    }

}
