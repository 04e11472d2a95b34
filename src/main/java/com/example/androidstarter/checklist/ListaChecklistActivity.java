/*
 * Shows a paged list of checklists fetched from the server for the logged user's client, filtered
 * by a pending/concluded spinner and a free-text search. Each trigger (onResume, the spinner, the
 * search button and scrolling to the bottom) updates page, end, situacao or condicao in the shared
 * fields and then calls load(). load() waits for the HTTP result, appends the parsed Checklist
 * items to list and pushes them into the single ChecklistAdapter. Rows open the edit or execute
 * screens with the chosen Checklist as an extra. The delete button asks for confirmation, calls
 * the server and reloads from page 0 through onResume().
 */
package com.example.androidstarter.checklist;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.example.androidstarter.models.Checklist;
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

public class ListaChecklistActivity extends AppCompatActivity {

    private Gson gson = new Gson();
    private Usuario usuario;
    private List<Checklist> list;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    /**
     * Zero-based page index sent to the server; load() steps it back by one when a request returns
     * no data, so the next scroll asks for the same number again.
     */
    private int page = 0;
    /**
     * Set once a load returns a status other than 1; it stops the scroll listener from requesting
     * more pages until a reset clears it.
     */
    private Boolean end = false;
    private FloatingActionButton fb_add;
    /**
     * Status code sent as the status query parameter: "P" for the spinner's first entry, "C" for
     * the second.
     */
    private String situacao = "P";
    private Spinner spinner_situacao;
    /**
     * True until the spinner's first onItemSelected call, which is fired when its adapter is set
     * rather than by the user, so that call does not start a second load next to the one in
     * onResume.
     */
    private boolean flagBlockLoad = true;
    private EditText filtro;
    private Button btn_buscar;
    /**
     * Search text from the last press of btn_buscar; while it is null, load() adds no condicao
     * parameter.
     */
    private String condicao = null;

    /**
     * Wires the views and listeners but requests no data itself; the first page is loaded by
     * onResume, which runs right after.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);


        btn_buscar = findViewById(R.id.btn_buscar);
        filtro = findViewById(R.id.filtro);

        /** get logged user */
        this.usuario = Utils.get_usuario(this.getBaseContext());

        /** TOOLBAR */
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        /** RecyclerView */
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                boolean canScrollVertically = recyclerView.canScrollVertically(1);
                // canScrollVertically(1) is false when the list cannot move further down, so the
                // next page is requested only after scrolling stops at the bottom. For example,
                // page 0 becomes 1 and load() appends that page's rows.
                if (!canScrollVertically && newState == RecyclerView.SCROLL_STATE_IDLE && !end && usuario != null) {
                    page += 1;
                    load();
                }
            }
        });

        fb_add = findViewById(R.id.fb_add);
        fb_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ListaChecklistActivity.this, ChecklistActivity.class);
                startActivity(intent);
            }
        });

        carrega_spinner();

        // Without the gerenciar_checklists permission the add button is hidden, so only permitted
        // users reach ChecklistActivity to create a checklist.
        if (!Utils.tem_permissao("gerenciar_checklists", getApplicationContext())) {
            fb_add.setVisibility(View.GONE);
        }

        btn_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a fresh search from page 0 with an empty list; the text is kept in
                // condicao so later scroll pages and resumes keep the same filter.
                condicao = filtro.getText().toString();
                page = 0;
                end = false;
                list = new ArrayList<>();
                if (usuario != null) load();

                Log.d("Condicao ", "condicao= " + condicao);
            }
        });
    }

    /**
     * Runs on first display and on every return from another screen, so the list is rebuilt from
     * page 0 each time and reflects changes made elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        page = 0;
        end = false;
        list = new ArrayList<>();
        if (usuario != null) load();
    }

    /**
     * Blocks on get() until the request task returns, then parses "data" into Checklist objects
     * and appends them to list. Any exception leaves status at 0, which takes the same path as a
     * server status other than 1.
     */
    public void load() {
        super.onResume();
        Utils.showPaginationLoading(getWindow().getDecorView());

        RetrieveHttp retrieveHttp = new RetrieveHttp();

        int status = 0;

        JSONObject resultJSON = null;

        String cond = "";
        if (condicao != null) {
            // Uri.encode escapes the search text so spaces or & in it cannot break the query
            // string.
            cond = "&condicao=" + Uri.encode(condicao);
        }

        try {
            resultJSON = retrieveHttp.execute(getString(R.string.servidor_key) + "/get_checklists?page=" + page + "&id_cliente=" + usuario.getId_cliente() + "&status=" + situacao + cond, "GET", "", usuario.getAuth_token()).get();

            status = (int) resultJSON.get("status");
            String message = (String) resultJSON.get("message");

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The loading indicator is hidden in finally, so it disappears even when the request
            // throws.
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }

        try {
            if (status == 1) {
                JSONArray jsonArray = (JSONArray) resultJSON.get("data");
                if (jsonArray != null) {
                    Type listType = new TypeToken<List<Checklist>>() {
                    }.getType();
                    List<Checklist> _list = gson.fromJson(jsonArray.toString(), listType);
                    for (Checklist _checklist : _list) {
                        list.add(_checklist);
                    }
                }
            } else {
                // The page that returned nothing is undone and end blocks further scroll loads.
                // For example, asking for page 3 with no results leaves page at 2.
                page--;
                end = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println(resultJSON);

        // The adapter is built once and reads list by reference. On later loads its list field is
        // pointed at the current list, because resets replace it with a new ArrayList. The scroll
        // target page*10+1, for example 21 for page 2, moves the view toward the newly appended
        // rows.
        if (adapter == null) {
            adapter = new ChecklistAdapter(getApplicationContext(), list);
            recyclerView.setAdapter(adapter);
        } else {
            ((ChecklistAdapter) adapter).list = list;
            recyclerView.smoothScrollToPosition((page * 10) + 1);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the status spinner with the pending and concluded labels in that order; the listener
     * maps position 0 to "P" and 1 to "C", which matches the default situacao.
     */
    public void carrega_spinner() {

        final String[] situacoes = new String[]{
                getResources().getString(R.string.pendente)
                ,
                getResources().getString(R.string.concluida)};

        spinner_situacao = findViewById(R.id.spinner_situacao);
        spinner_situacao.setVisibility(View.VISIBLE);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, situacoes);
        spinner_situacao.setAdapter(arrayAdapter);
        spinner_situacao.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // After the first call, a user selection changes situacao and reloads from page 0
                // with an empty list; the search condicao is kept.
                if (!flagBlockLoad) {
                    // meaning that it's not first time activity onCreate
                    switch (position) {

                        case 0: {
                            situacao = "P";
                            break;
                        }
                        case 1: {
                            situacao = "C";
                            break;
                        }
                    }

                    list = new ArrayList<>();
                    page = 0;
                    end = false;
                    load();

                }
                // Cleared after every call, so only the very first selection is skipped.
                flagBlockLoad = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds each Checklist to a check_item row. Its list is replaced by load() rather than copied,
     * and all click handlers read the clicked item from it by getAdapterPosition().
     */
    private class ChecklistAdapter extends RecyclerView.Adapter<ChecklistAdapter.ChecklistViewHolder> {

        private Context context;
        private List<Checklist> list;

        ChecklistAdapter(Context context, List<Checklist> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public ChecklistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.check_item, parent, false);

            return new ChecklistViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ChecklistViewHolder holder, int position) {

            Checklist checklist = list.get(position);

            holder.codTextView.setText(getString(R.string.codigo) + ": " + checklist.getCodigo());
            // The description is upper-cased and combined with the scheduled date, converted by
            // Utils.dataBD_PTBR, through the descricao_check format string.
            String check = String.format(getString(R.string.descricao_check), checklist.getDescricao().toUpperCase(), Utils.dataBD_PTBR(checklist.getDt_programada(), true));
            holder.nomeTextView.setText(check + " ");
            // Checklists with status "C" (the concluded situation) never show edit or delete
            // buttons, and pending ones show them only with the gerenciar_checklists permission.
            if (checklist.getStatus().equals("C")) {
                holder.editarbtn.setVisibility(View.GONE);
                holder.excluirtbtn.setVisibility(View.GONE);
            } else if (Utils.tem_permissao("gerenciar_checklists", getApplicationContext())) {
                holder.editarbtn.setVisibility(View.VISIBLE);
                holder.excluirtbtn.setVisibility(View.VISIBLE);
            }

            // The icon set in the view holder is tinted with colorVermelho on every bind.
            holder.imageView.setColorFilter(getResources().getColor(R.color.colorVermelho));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class ChecklistViewHolder extends RecyclerView.ViewHolder {

            private TextView codTextView;
            private TextView nomeTextView;
            private TextView dataTextView;
            private ImageView imageView;
            private FloatingActionButton editarbtn;
            private FloatingActionButton exetbtn;
            private FloatingActionButton excluirtbtn;

            ChecklistViewHolder(View itemView) {
                super(itemView);
                codTextView = itemView.findViewById(R.id.item_codTextView);
                nomeTextView = itemView.findViewById(R.id.item_nomeTextView);
                dataTextView = itemView.findViewById(R.id.item_data);
                imageView = itemView.findViewById(R.id.item_imageView);
                imageView.setImageResource(R.drawable.check_green_48dp);
                editarbtn = itemView.findViewById(R.id.editarbtn);
                exetbtn = itemView.findViewById(R.id.exebtn);
                excluirtbtn = itemView.findViewById(R.id.excluirbtn);

                // Edit and delete start hidden without the permission. onBindViewHolder then sets
                // them per item, since a recycled holder keeps whatever visibility its previous
                // item left.
                if (!Utils.tem_permissao("gerenciar_checklists", getApplicationContext())) {
                    editarbtn.setVisibility(View.GONE);
                    excluirtbtn.setVisibility(View.GONE);
                }


                editarbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ListaChecklistActivity.this, ChecklistActivity.class);
                        // The row's Checklist is passed under the key from R.string.model, the
                        // same key the execute screen below receives.
                        intent.putExtra(getString(R.string.model), list.get(getAdapterPosition()));
                        startActivity(intent);
                    }
                });

                exetbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ListaChecklistActivity.this, ExeCheckAtivoActivity.class);
                        intent.putExtra(getString(R.string.model), list.get(getAdapterPosition()));
                        startActivity(intent);
                    }
                });

                excluirtbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ListaChecklistActivity.this);
                        builder.setMessage(String.format(getString(R.string.deseja_excluir), getString(R.string.checklist)));
                        builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                RetrieveHttp retrieveHttp = new RetrieveHttp();
                                JSONObject resultJSON = null;
                                try {
                                    // Deletes by the checklist's id with the user's token, waiting
                                    // on get() the same way load() does.
                                    resultJSON = retrieveHttp.execute(getString(R.string.servidor_key) + "/excluir_checklist?id=" + list.get(getAdapterPosition()).getId(), "GET", "", usuario.getAuth_token()).get();
                                    System.out.println(resultJSON);
                                    int status = (int) resultJSON.get("status");
                                    // Utils.retornaString picks the message for the returned
                                    // status. On status 1 it is replaced with the item-deleted
                                    // text, and onResume() reloads page 0 so the removed row
                                    // disappears.
                                    String message = Utils.retornaString(status, "excluir", getBaseContext());
                                    if (status == 1) {
                                        message = String.format(getString(R.string.item_excluido), getString(R.string.checklist));
                                        onResume();
                                    }
                                    Toast.makeText(ListaChecklistActivity.this, message, Toast.LENGTH_LONG).show();
                                } catch (ExecutionException | InterruptedException | JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        builder.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                });

            }
        }
    }
}
