/*
 * Lists the users of the logged-in user's client in pages fetched from /usuarios/get_usuarios,
 * with a text filter, infinite scroll, an add button, tap-to-edit and long-press-to-delete on each
 * row. onResume and the search button reset page, end and the list, then call loadUsuarios. The
 * scroll listener calls it again for the next page when the list reaches its bottom. loadUsuarios
 * appends each parsed page to usuariosList and hands that list to the single UsuarioAdapter. The
 * adapter's row handlers either open UsuarioActivity or send a delete request and then reload
 * through onResume.
 */
package com.example.androidstarter.usuario;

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
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListaUsuarioActivity extends AppCompatActivity {
    private RecyclerView usuariosRecyclerView;
    private UsuarioAdapter usuarioAdapter;
    /**
     * Holds the rows of every page loaded since the last reset. A reset replaces it with a new
     * list instead of clearing it, which is why loadUsuarios reassigns it to the adapter.
     */
    private List<Usuario> usuariosList;
    private Gson gson = new Gson();
    /**
     * The logged-in user from Utils.get_usuario, whose id, client, department and token build each
     * request. Loads are only started while it is non-null.
     */
    private Usuario usuario;
    /**
     * Zero-based page index sent to the server. It is incremented before each scroll load and
     * decremented again when a load does not return status 1.
     */
    private int page = 0;
    /**
     * Set when a load fails or returns a status other than 1, which stops further scroll loads
     * until the next reset.
     */
    private Boolean end = false;
    private FloatingActionButton fb_addusuario;
    private Button btn_buscar;
    private EditText filtro;
    /**
     * Filter text from the search box. It stays null until the first search, so no condicao
     * parameter is sent before then.
     */
    private String condicao = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lista);

        btn_buscar  = findViewById(R.id.btn_buscar);
        filtro = findViewById(R.id.filtro);
        usuario = Utils.get_usuario(getBaseContext());

        fb_addusuario = findViewById(R.id.fb_add);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        fb_addusuario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pagina = new Intent(ListaUsuarioActivity.this, UsuarioActivity.class);
                startActivity(pagina);
            }
        });

        usuariosRecyclerView = findViewById(R.id.recyclerView);

        usuariosRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        usuariosRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) returning false means the list cannot move further down.
                // Waiting for SCROLL_STATE_IDLE gives one load per settled scroll rather than one
                // per scroll event.
                if (!recyclerView.canScrollVertically(1)
                        && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if(!end && usuario != null){
                        page++;
                        loadUsuarios();
                    }
                }
            }});

        btn_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The filter is read only on click, so typing without pressing the button does not
                // change the query. An empty box still sends an empty condicao parameter.
                condicao = filtro.getText().toString();
                page = 0;
                end = false;
                usuariosList = new ArrayList<>();
                if(usuario != null)
                    loadUsuarios();

                Log.d("Condicao ", "condicao= "+ condicao);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return to the screen, including after UsuarioActivity closes and
        // after a delete, so the list restarts from page 0.
        page = 0;
        end = false;
        usuariosList = new ArrayList<>();
        if(usuario != null)
            loadUsuarios();
    }


    public void loadUsuarios()
    {
        super.onResume();
        Utils.showPaginationLoading(getWindow().getDecorView());

        JSONArray res = new JSONArray();
        RetrieveHttp retrieveHttp = new RetrieveHttp();

        // Starts at a value other than 1, so a thrown exception, which leaves resultado null,
        // falls to the else branch below instead of reading data.
        int status = 2;
        String mensagem = "";
        String condicao_str = "";
        if(condicao != null){
            condicao_str = condicao_str + "&condicao=" + Uri.encode(condicao);
        }

        // A department id of 0 sends no department filter. For example, page 2, client 5,
        // department 0 and filter "ana" give ?page=2&id_cliente=5&condicao=ana.
        if(usuario.getId_departamento() != 0) {
            condicao_str = condicao_str + "&id_departamento=" + usuario.getId_departamento();
        }
        JSONObject resultado = null;
        try {
            try {
                resultado = retrieveHttp.execute(getString(R.string.servidor_key) + "/usuarios/get_usuarios?page=" + page + "&id_cliente=" + usuario.getId_cliente() + condicao_str,
                        "GET", "", usuario.getAuth_token()).get();
                status = (int) resultado.get("status");
                mensagem = (String) resultado.get("message");
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } finally {
            // Hiding the pagination spinner in finally removes it whether or not the request
            // threw.
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }
        try {
            // Only status 1 reads data. Any other value, including the initial 2 left by a failed
            // request, undoes the page increment and sets end so that scrolling stops asking for
            // more.
            if(status == 1){
                res = (JSONArray) resultado.get("data");
                if (res != null) {
                    Type usuariosListType = new TypeToken<List<Usuario>>(){}.getType();
                    List<Usuario> models = gson.fromJson(res.toString(), usuariosListType);
                    // This loop variable hides the usuario field only inside the loop. Appending,
                    // rather than replacing, keeps the earlier pages in the list.
                    for(Usuario usuario : models)
                        usuariosList.add(usuario);
                }
            } else {
                page--;
                end = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println(resultado);


        // The adapter is created on the first load only. Later loads hand it the current list,
        // because a reset replaces usuariosList with a new object that the adapter would not
        // otherwise see.
        if (usuarioAdapter == null) {
            usuarioAdapter = new UsuarioAdapter(getApplicationContext(), usuariosList);
            usuariosRecyclerView.setAdapter(usuarioAdapter);
        }else {
            usuarioAdapter.usuariosList = usuariosList;
            // Scrolls to position page*10+1, for example 21 for page 2, before
            // notifyDataSetChanged refreshes the rows.
            usuariosRecyclerView.smoothScrollToPosition((page * 10)+1);
            usuarioAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onCreate acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }



    private class UsuarioAdapter extends RecyclerView.Adapter<UsuarioAdapter.UsuarioViewHolder> {
        private List<Usuario> usuariosList;
        private Context context;

        UsuarioAdapter(Context context, List<Usuario> usuariosList) {
            this.context = context;
            this.usuariosList = usuariosList;

        }

        @NonNull
        @Override
        public UsuarioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.list_item, parent, false);

            return new UsuarioViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull UsuarioViewHolder holder, int position) {
            Usuario usuario = usuariosList.get(position);
            // codTextView shows the name and nomeTextView shows the email, each prefixed with its
            // localized label.
            holder.codTextView.setText(getString(R.string.nome) + ": " + usuario.getNome());
            holder.nomeTextView.setText(getString(R.string.email)+ ": "+usuario.getEmail());
            holder.imageView.setColorFilter(getResources().getColor(R.color.colorPrimary));
        }

        @Override
        public int getItemCount() {
            return usuariosList.size();
        }

        class UsuarioViewHolder extends RecyclerView.ViewHolder {
            private TextView codTextView;
            private TextView nomeTextView;
            private ImageView imageView;

            UsuarioViewHolder(View itemView) {
                super(itemView);

                codTextView = itemView.findViewById(R.id.item_codTextView);
                nomeTextView = itemView.findViewById(R.id.item_nomeTextView);
                imageView = itemView.findViewById(R.id.item_imageView);
                imageView.setImageResource(R.drawable.user_red_48dp);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Here usuario is the activity's logged-in user, not the row. A row opens
                        // for editing when its perfil is 2 and it is the logged-in user, or when
                        // its perfil is 3. The long-press delete below uses the same test.
                        if ((usuariosList.get(getAdapterPosition()).getId_perfil() == 2
                                && usuario.getId() == usuariosList.get(getAdapterPosition()).getId()
                            ) || usuariosList.get(getAdapterPosition()).getId_perfil() == 3) {
                            Intent pagina = new Intent(ListaUsuarioActivity.this, UsuarioActivity.class);
                            // The row's Usuario goes to UsuarioActivity under the model string
                            // key, while the add button starts the same activity without it.
                            pagina.putExtra(getString(R.string.model), usuariosList.get(getAdapterPosition()));
                            startActivity(pagina);
                        } else {
                            Snackbar.make(v, getString(R.string.usuario_nao_editavel), Snackbar.LENGTH_LONG).show();
                        }
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View v) {
                        if ((usuariosList.get(getAdapterPosition()).getId_perfil() == 2
                                && usuario.getId() == usuariosList.get(getAdapterPosition()).getId()
                        ) || usuariosList.get(getAdapterPosition()).getId_perfil() == 3) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ListaUsuarioActivity.this);
                            builder.setMessage(String.format(getString(R.string.deseja_excluir), getString(R.string.usuario)));
                            builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    RetrieveHttp retrieveHttp = new RetrieveHttp();
                                    try {
                                        // The delete request is a GET with the row's id in the
                                        // query and the logged-in user's token, and get() waits
                                        // for its result.
                                        JSONObject res = retrieveHttp.execute(getString(R.string.servidor_key) + "/usuarios/excluir_usuario?id=" + usuariosList.get(getAdapterPosition()).getId(),
                                                "GET", "", usuario.getAuth_token()).get();
                                        System.out.println(res);

                                        int status = (int) res.get("status");
                                        // retornaString gives the message for any status. On
                                        // status 1 that message is replaced by the item_excluido
                                        // text, and onResume reloads the list from page 0 so the
                                        // removed row disappears.
                                        String mensagem = Utils.retornaString(status, "excluir", getBaseContext());
                                        if (status == 1) {
                                            mensagem = String.format(getString(R.string.item_excluido), getString(R.string.usuario));
                                            onResume();
                                        }
                                        Toast.makeText(ListaUsuarioActivity.this, mensagem, Toast.LENGTH_LONG).show();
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
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            Snackbar.make(v, getString(R.string.usuario_nao_excluido), Snackbar.LENGTH_LONG).show();
                        }
                        // Returning true consumes the long press, so its release does not also
                        // run the tap handler.
                        return true;
                    }
                });
            }
        }
    }
}
