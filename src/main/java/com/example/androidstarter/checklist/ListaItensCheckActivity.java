/*
 * Shows the items of one checklist in a RecyclerView, lets the user add, rename and delete them,
 * and hands the whole list back to the calling activity. onCreate takes the checklist and any item
 * list from the intent extras. When a user is stored and a checklist arrived with no items, load
 * fetches them from the server. The activity's list field is shared by the add, edit and delete
 * dialogs, and each change points the adapter at that list and notifies it. Edits stay in memory
 * until the done button returns the list as the result, with type "itens_check".
 */
package com.example.androidstarter.checklist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Checklist;
import com.example.androidstarter.models.Item_check;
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

public class ListaItensCheckActivity extends AppCompatActivity {

    /**
     * fb_add opens the add dialog and fb_done returns the list as this activity's result.
     */
    private FloatingActionButton fb_add, fb_done;
    private RecyclerView recyclerView;
    private ItemCheckAdapter adapter;
    private Usuario usuario;
    /**
     * Working copy of the items; onCreate and load replace it with a new instance rather than
     * filling it, so the adapter has to be pointed at it again after each replacement.
     */
    private ArrayList<Item_check> list = new ArrayList<>();
    private Gson gson = new Gson();
    /**
     * Stays null when no extras arrive; load reads its id for the query, so load is only called
     * when it is set.
     */
    private Checklist checklist = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);
        // May be null, in which case load is never called and only the items passed in the intent
        // are shown.
        usuario = Utils.get_usuario(getBaseContext());

        fb_add = findViewById(R.id.fb_add);
        fb_done = findViewById(R.id.fb_done);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Without extras no adapter is attached here; the first add through add_item creates one.
        if (getIntent().getExtras() != null) {
            checklist = getIntent().getExtras().getParcelable(getString(R.string.model));
            list = getIntent().getParcelableArrayListExtra(getString(R.string.itens_query));
            // The caller leaves the list out when it is empty (an edited checklist whose items were
            // all removed); that counts as no items given.
            if (list == null) list = new ArrayList<>();

            // On a freshly created activity adapter is still null here, so this branch builds it.
            if (adapter == null) {
                adapter = new ItemCheckAdapter(getApplicationContext(), list);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.list = list;
                adapter.notifyDataSetChanged();
            }
        }
        fb_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                add_item();
            }
        });
        fb_done.setVisibility(View.VISIBLE);
        fb_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result carries the same list instance the dialogs edit, so every add, rename
                // and delete made before this tap is returned.
                Intent returnIntent = new Intent();
                returnIntent.putExtra(getString(R.string.type_query), "itens_check");
                returnIntent.putParcelableArrayListExtra(getString(R.string.itens_query), list);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

        // The server is asked only when a user exists, whose auth token goes with the request, and
        // a checklist came with no items; a checklist passed with items keeps those local items.
        if (usuario != null) {
            if (checklist != null && list.size() == 0)
                this.load();
        }

    }

    /**
     * Asks for a description in a dialog; Sim appends a new Item_check built from the text, and
     * the negative button leaves the list unchanged.
     */
    public void add_item() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.descricao));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty text adds nothing, but whitespace-only text is added because nothing is
                // trimmed.
                if (!input.getText().toString().isEmpty()) {
                    Item_check item_check = new Item_check(input.getText().toString());
                    list.add(item_check);
                    // Covers the case where onCreate got no extras and never attached an adapter.
                    if (adapter == null) {
                        adapter = new ItemCheckAdapter(getApplicationContext(), list);
                        recyclerView.setAdapter(adapter);
                    } else {
                        adapter.list = list;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        builder.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Fetches the checklist's items and waits for them, since get() blocks until the request
     * finishes. The loading indicator is shown first and hidden in finally, whether the call
     * returns or throws.
     */
    public void load() {
        super.onResume();
        // Starts at 2 so a request that throws skips the parse below and keeps the current list.
        int status = 2;
        Utils.showPaginationLoading(getWindow().getDecorView());
        JSONArray result = new JSONArray();
        JSONObject finalResult = null;
        RetrieveHttp request = new RetrieveHttp();
        try {

            // The URL is the server key plus "/get_itenscheck?id_checklist=" and the id, so id 7
            // ends in "get_itenscheck?id_checklist=7"; the body is empty and the user's auth token
            // is the fourth argument.
            finalResult = request.execute(getString(R.string.servidor_key) + "/get_itenscheck?id_checklist=" + checklist.getId(), "GET", "", this.usuario.getAuth_token()).get();

            status = (Integer) finalResult.get("status");
            String message = (String) finalResult.get("message");

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }

        // Only status 1 counts as success; the "data" array is then parsed with Gson, and the
        // TypeToken supplies the List<Item_check> element type, which a plain class literal cannot
        // carry.
        if (status == 1) {
            try {
                result = (JSONArray) finalResult.get("data");
                if (result != null) {
                    Type listType = new TypeToken<List<Item_check>>() {
                    }.getType();
                    // Replaces list with a new instance; the done button returns this one from now
                    // on.
                    list = gson.fromJson(result.toString(), listType);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        System.out.println(finalResult);
        // Runs whether or not the request succeeded, so an adapter is attached either way.
        if (adapter == null) {
            adapter = new ItemCheckAdapter(getApplicationContext(), list);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.list = list;
            adapter.notifyDataSetChanged();
        }

    }


    /**
     * The up arrow goes through onBackPressed, so leaving this way skips the result the done
     * button sets.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Shows each Item_check's description in a list_item row; a tap renames the item and a long
     * press deletes it after confirmation. Its list field is refreshed to the activity's list on
     * every change, so edits through either field reach the same items.
     */
    private class ItemCheckAdapter extends RecyclerView.Adapter<ItemCheckAdapter.ItemCheckViewHolder> {

        private Context context;
        private List<Item_check> list;

        ItemCheckAdapter(Context context, List<Item_check> list) {
            this.context = context;
            this.list = list;
        }

        @NonNull
        @Override
        public ItemCheckViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            View view = mInflater.inflate(R.layout.list_item, parent, false);
            return new ItemCheckViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemCheckViewHolder holder, int position) {
            // Only the description is shown; the second text view is hidden in every row.
            Item_check obj = list.get(position);
            holder.codTextView.setText(obj.getDescricao());
            holder.nomeTextView.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class ItemCheckViewHolder extends RecyclerView.ViewHolder {

            private ImageView imageView;
            private TextView codTextView, nomeTextView;

            ItemCheckViewHolder(View itemView) {
                super(itemView);
                codTextView = itemView.findViewById(R.id.item_codTextView);
                nomeTextView = itemView.findViewById(R.id.item_nomeTextView);
                imageView = itemView.findViewById(R.id.item_imageView);
                // Every row uses the same icon, so it is set once when the holder is created.
                imageView.setImageResource(R.drawable.baseline_notes_black_48dp);
                // Opens an edit dialog with an empty field; Sim overwrites the description of this
                // row's item, and unlike add_item an empty text is accepted.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ListaItensCheckActivity.this);
                        builder.setMessage(getString(R.string.descricao));
                        final EditText input = new EditText(ListaItensCheckActivity.this);
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        builder.setView(input);
                        builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This Item_check only carries the typed text into setDescricao;
                                // the item already in the list is kept and changed.
                                Item_check item_check = new Item_check(input.getText().toString());
                                // getAdapterPosition is read when Sim is tapped, so it gives the
                                // row's position at that moment.
                                list.get(getAdapterPosition()).setDescricao(item_check.getDescricao());
                                if (adapter == null) {
                                    adapter = new ItemCheckAdapter(getApplicationContext(), list);
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    adapter.list = list;
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                        builder.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.create().show();
                    }
                });
                // A long press asks for confirmation, then removes the item at this row's
                // position.
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ListaItensCheckActivity.this);
                        // deseja_excluir is a format string filled with the item_check label.
                        builder.setMessage(String.format(getString(R.string.deseja_excluir), getString(R.string.item_check)));
                        builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // getAdapterPosition returns an int, so this removes by index, not
                                // by object.
                                list.remove(getAdapterPosition());
                                if (adapter == null) {
                                    adapter = new ItemCheckAdapter(getApplicationContext(), list);
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    adapter.list = list;
                                    // notifyDataSetChanged rebinds every row, so the rows after
                                    // the removed one shift up a position.
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                        builder.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.create().show();
                        // Returning true consumes the long press, so its release is not also taken
                        // as a click that would open the edit dialog.
                        return true;
                    }
                });
            }
        }

    }
}
