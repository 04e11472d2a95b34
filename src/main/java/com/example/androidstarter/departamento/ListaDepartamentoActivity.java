/*
 * Shows a paged, searchable list of the user's departments and links to DepartamentoActivity for
 * creating, editing and, on long press, deleting entries. The fields page, end, list and condicao
 * are shared between onResume, the search button, the scroll listener and load. onResume and a
 * search reset paging and replace the list before loading. Reaching the bottom of the list
 * advances the page and appends results. load fetches one page through RetrieveHttp and waits for
 * the result, converts its "data" array with Gson, and then either creates the adapter or hands it
 * the current list.
 */
package com.example.androidstarter.departamento;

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
import com.example.androidstarter.models.Departamento;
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

public class ListaDepartamentoActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private DepartamentoAdapter adapter;
    private List<Departamento> list;
    private Gson gson = new Gson();
    /**
     * Zero-based page index sent as the page parameter. The scroll listener increments it,
     * onResume and search reset it, and load moves it back by one when a page is not returned.
     */
    private int page = 0;
    private FloatingActionButton fb_add;

    private Usuario usuario;

    /**
     * Set true after a response whose status is not 1, which stops further scroll loads until
     * onResume or a search resets it.
     */
    private Boolean end = false;

    private EditText filtro;
    private Button btn_buscar;
    /**
     * Stays null until the first search. After that, even an empty filter is sent as condicao=
     * with no value.
     */
    private String condicao = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);

        btn_buscar = findViewById(R.id.btn_buscar);
        filtro = findViewById(R.id.filtro);

        usuario = Utils.get_usuario(getBaseContext());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false only when no content remains below. Requiring
                // the idle state makes a load fire once the scroll settles at the bottom, not on
                // every scroll frame.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // load dereferences usuario, so no page is requested without a logged-in user.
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
            public void onClick(View v) {
                Intent intent = new Intent(ListaDepartamentoActivity.this, DepartamentoActivity.class);
                startActivity(intent);
            }
        });

        btn_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                condicao = filtro.getText().toString();
                // Resets paging and replaces the list, so the filtered results start at page 0
                // instead of being appended to the earlier ones.
                page = 0;
                end = false;
                list = new ArrayList<Departamento>();
                if (usuario != null) {
                    load();
                }
                Log.d("Condicao ", "condicao= " + condicao);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on first display and again on return from DepartamentoActivity, so any
        // create, edit or delete is seen after a full reload from page 0.
        page = 0;
        end = false;
        list = new ArrayList<Departamento>();
        if (usuario != null) {
            load();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    public void load() {
        super.onResume();

        // Hidden again in the finally block, so the indicator is removed even when the request
        // fails.
        Utils.showPaginationLoading(getWindow().getDecorView());

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = null;
        RetrieveHttp retrieveHttp = new RetrieveHttp();
        // Starts at 2 so that a failed request or a missing status takes the else branch below.
        int status = 2;

        String more = "";
        // Builds the optional query parts; for example, condicao "abc" and department 7 give
        // "&condicao=abc&id_departamento=7", appended after page and id_cliente.
        if (condicao != null) {
            more += "&condicao=" + Uri.encode(condicao);
        }
        if (usuario.getId_departamento() != 0) { // Se usuario for de um departamento especifico
            more += "&id_departamento=" + usuario.getId_departamento();
        }

        try {
            jsonObject = retrieveHttp.execute(getString(R.string.servidor_key) + "/get_departamentos?" + "page=" + page
                            + "&id_cliente=" + usuario.getId_cliente() + more,
                    "GET", "", usuario.getAuth_token()).get();
            status = (int) jsonObject.get("status");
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
                // A TypeToken is needed because a generic List type is erased at runtime, and Gson
                // needs the element type to build Departamento objects.
                jsonArray = (JSONArray) jsonObject.get("data");
                if (jsonArray != null) {
                    Type listType = new TypeToken<List<Departamento>>() {
                    }.getType();
                    List<Departamento> lista = gson.fromJson(jsonArray.toString(), listType);
                    // Appends to the current list, so pages pile up in order until the next reset.
                    for (Departamento departamento : lista) {
                        list.add(departamento);
                    }
                }
            } else {
                // Moves back to the last page that loaded; for example, if page 3 fails, page
                // returns to 2 and end is set, so later scrolls request nothing.
                page--;
                end = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println(jsonObject);

        // onResume and search assign a new ArrayList, so an existing adapter must be given the new
        // reference; otherwise it would keep showing the old list.
        if (adapter == null) {
            adapter = new DepartamentoAdapter(getApplicationContext(), list);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.list = list;
            // The target position grows with the page; for example, on page 2 it is 21.
            recyclerView.smoothScrollToPosition(page * 10 + 1);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds each Departamento to the list_item layout. load reassigns its list field, and the view
     * holder's click handlers read from that same field.
     */
    private class DepartamentoAdapter extends RecyclerView.Adapter<DepartamentoAdapter.DepartamentoViewHolder> {
        private Context context;
        private List<Departamento> list;

        DepartamentoAdapter(Context context, List<Departamento> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public DepartamentoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.list_item, parent, false);
            return new DepartamentoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DepartamentoViewHolder holder, int position) {
            Departamento departamento = list.get(position);
            holder.codTextView.setText(getString(R.string.codigo) + ": " + departamento.getCodigo());
            holder.nomeTextView.setText(getString(R.string.descricao) + ": " + departamento.getDescricao());
            holder.imageView.setColorFilter(getResources().getColor(R.color.colorPrimary));
        }

        /**
         * A tap opens the department in edit mode; a long press asks for confirmation and then
         * deletes it.
         */
        class DepartamentoViewHolder extends RecyclerView.ViewHolder {
            private TextView codTextView, nomeTextView, dataTextView;
            private ImageView imageView;

            DepartamentoViewHolder(View itemView) {
                super(itemView);
                codTextView = itemView.findViewById(R.id.item_codTextView);
                nomeTextView = itemView.findViewById(R.id.item_nomeTextView);
                dataTextView = itemView.findViewById(R.id.item_data);
                imageView = itemView.findViewById(R.id.item_imageView);
                imageView.setImageResource(R.drawable.depto_blue_48dp);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ListaDepartamentoActivity.this, DepartamentoActivity.class);
                        // getAdapterPosition is read at tap time, so the department passed is the
                        // one currently bound to this row.
                        intent.putExtra(getString(R.string.model), list.get(getAdapterPosition()));
                        startActivity(intent);
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ListaDepartamentoActivity.this);
                        String msg = String.format(getString(R.string.deseja_excluir), getString(R.string.departamento));
                        builder.setMessage(msg);
                        builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                int status;
                                String msg = "";
                                JSONObject jsonObject;
                                RetrieveHttp retrieveHttp = new RetrieveHttp();
                                try {
                                    // The department id goes in the query string, and the row
                                    // position is read only when "sim" is pressed.
                                    jsonObject = retrieveHttp.execute(getString(R.string.servidor_key) + "/excluir_departamento?id=" + list.get(getAdapterPosition()).getId(),
                                            "GET", "", usuario.getAuth_token()).get();
                                    System.out.println(jsonObject);
                                    status = (int) jsonObject.get("status");
                                    msg = Utils.retornaString(status, "excluir", getBaseContext());
                                    // On success the retornaString text is replaced by the
                                    // item_excluido message, and onResume reloads the list from
                                    // page 0. Any other status keeps the retornaString text.
                                    if (status == 1) {
                                        msg = String.format(getString(R.string.item_excluido), getString(R.string.departamento));
                                        onResume();
                                    }
                                    // This line is inside the try block, so if any exception is
                                    // caught no toast is shown.
                                    Toast.makeText(ListaDepartamentoActivity.this, msg, Toast.LENGTH_LONG).show();
                                } catch (ExecutionException | InterruptedException | JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        builder.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only closes the dialog; no delete request is sent.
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
