/*
 * Edits the list of assets attached to a checklist and hands it back to the calling screen. The
 * list arrives through the intent or, when it is empty, is fetched from the server by load(). The
 * add button picks one more asset through QueryAtivoActivity, and a long press removes one after
 * confirmation. The done button returns the current list, tagged "ativos_check", as the result.
 * Each change is made to the activity's list field, and then the adapter is repointed and
 * refreshed, so the list returned is the one shown.
 */
package com.example.androidstarter.checklist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Ativo;
import com.example.androidstarter.models.Checklist;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.querys.QueryAtivoActivity;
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

public class ListaAtivoCheckActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private AtivoAdapter adapter;
    private FloatingActionButton fb_add,fb_done;
    /**
     * The assets shown and returned by the done button; it may be replaced by the intent extra or
     * by load().
     */
    private ArrayList<Ativo> list = new ArrayList<>();
    private Usuario usuario;
    private Gson gson = new Gson();
    /**
     * Stays null without extras, which keeps load() from running.
     */
    private Checklist checklist = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);
        usuario = Utils.get_usuario(getBaseContext());
        fb_add = findViewById(R.id.fb_add);
        fb_done = findViewById(R.id.fb_done);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getApplicationContext()));


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
        if (getIntent().getExtras() != null) {
            // The checklist comes under the model key and the assets under ativos_query.
            checklist = getIntent().getExtras().getParcelable(getString(R.string.model));
            list = getIntent().getParcelableArrayListExtra(getString(R.string.ativos_query));
            // The caller leaves the list out when it is empty (an edited checklist whose assets were
            // all removed); that counts as no assets given.
            if (list == null) list = new ArrayList<>();
            if (adapter == null) {
                adapter = new AtivoAdapter(getApplicationContext(), list);
                recyclerView.setAdapter(adapter);

            } else {
                adapter.ativosList = list;
                adapter.notifyDataSetChanged();
            }
        }
        fb_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ListaAtivoCheckActivity.this, QueryAtivoActivity.class);
                // Request code 200 is the one onActivityResult checks before it accepts the picked
                // asset.
                startActivityForResult(intent, 200);
            }
        });

        fb_done.setVisibility(View.VISIBLE);
        fb_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The type tag lets the caller tell this result apart from its others; the list
                // goes back in its current order, with every addition and removal made here.
                intent.putExtra(getString(R.string.type_query), "ativos_check");
                intent.putParcelableArrayListExtra(getString(R.string.ativos_query),list);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // The server is asked only when the list is empty, so a non-empty list from the intent,
        // edited or not, takes priority over the stored one.
        if (usuario != null && checklist != null) {
            if (list.size() == 0)
                load();

        }


    }

    /**
     * Fetches the assets stored for the checklist and, only on status 1, replaces list with them;
     * on failure or any other status the current list stays bound.
     */
    public void load() {
        super.onResume();
        Utils.showPaginationLoading(getWindow().getDecorView());
        String message = "";
        Integer status = 2;
        JSONObject json_request = null;
        JSONArray array = new JSONArray();

        RetrieveHttp http = new RetrieveHttp();
        try {


            json_request = http.execute(getString(R.string.servidor_key) + "/get_ativoscheck?id_checklist=" + checklist.getId(), "GET", "", this.usuario.getAuth_token()).get();

            status = (Integer) json_request.get("status");
            message = (String) json_request.get("message");

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }


        if (status == 1) {
            try {
                array = (JSONArray) json_request.get("data");
                if (array != null) {
                    // The anonymous TypeToken subclass gives Gson the generic List<Ativo> type.
                    Type listType = new TypeToken<List<Ativo>>() {
                    }.getType();
                    list = gson.fromJson(array.toString(), listType);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        System.out.println(json_request);
        // The adapter is created if absent, otherwise repointed at the new list object so later
        // edits and the done button use what is shown.
        if (adapter == null) {
            adapter = new AtivoAdapter(getApplicationContext(), list);
            recyclerView.setAdapter(adapter);

        } else {
            adapter.ativosList = list;
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This screen keeps the default back action, which closes it without setting a
                // result, so the caller receives no list.
                onBackPressed();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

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
            Ativo ativo = ativosList.get(position);

            // Code and description each get a label prefix, and every row's icon is tinted with
            // the primary color.
            holder.codTextView.setText(getString(R.string.codigo) + ": " + ativo.getCodigo());
            holder.nomeTextView.setText(getString(R.string.descricao) + ": " + ativo.getDescricao());
            holder.imageView.setColorFilter(getResources().getColor(R.color.colorPrimary));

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
                imageView.setImageResource(R.drawable.ativo_48dp);

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ListaAtivoCheckActivity.this);
                        builder.setMessage(String.format(getString(R.string.deseja_excluir), getString(R.string.ativos)));
                        builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Here list is the activity's field, since AtivoAdapter has no
                                // field by that name; removing from it and then repointing
                                // ativosList keeps the shown and returned lists the same. The
                                // position is read when yes is pressed.
                                list.remove(getAdapterPosition());
                                if (adapter == null) {
                                    adapter = new AtivoAdapter(getApplicationContext(), list);
                                    recyclerView.setAdapter(adapter);

                                } else {
                                    adapter.ativosList = list;

                                    adapter.notifyDataSetChanged();
                                }

                            }
                        });
                        builder.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();

                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });


            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results from the add button's request 200 are handled; a cancelled pick
        // changes nothing.
        if (resultCode == RESULT_OK && requestCode == 200) {
            if (data != null) {

                // Only the "ativo" tag is handled; any other tag is ignored.
                switch (data.getExtras().getString(getString(R.string.type_query))) {


                    case "ativo":
                        Ativo ativo = data.getExtras().getParcelable(getString(R.string.model));
                        // The picked asset is appended without a duplicate check, so picking the
                        // same asset twice lists it twice.
                        list.add(ativo);

                        if (adapter == null) {
                            adapter = new AtivoAdapter(getApplicationContext(), list);
                            recyclerView.setAdapter(adapter);
                        } else {
                            adapter.ativosList = list;
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    default:
                        break;


                }
            }
        }
    }
}
