/*
 * Shows the check items of one checklist for one asset, lets the user mark each as conforming
 * ("C") or not ("N"), and posts every mark to the server once no item is left without one.
 * onCreate reads the checklist and asset from the intent, then carrega_itens fetches the items
 * into list and binds them to ItemCheckAdapter. The row dialogs write statuses into that same list
 * object, which the save button then scans and envia_itens_ativo serializes, so the adapter and
 * the activity must keep pointing at one list. A "N" mark also offers to open a service order for
 * the asset through cadastrar_os. Each server call waits on get() for the RetrieveHttp result
 * before the screen continues.
 */
package com.example.androidstarter.checklist;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Ativo;
import com.example.androidstarter.models.Checklist;
import com.example.androidstarter.models.Item_check;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExeCheckItemActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ItemCheckAdapter adapter;
    private Gson gson = new Gson();
    /**
     * Created anew on each cadastrar_os call and closed only in that method's finally block.
     */
    private ProgressDialog pd;
    /**
     * Replaced wholesale by carrega_itens; the adapter is then pointed at the new object, so marks
     * made in the rows land in this list.
     */
    private ArrayList<Item_check> list = new ArrayList<>();
    private TextView tv_title;
    private Usuario usuario;
    private Button btn_salvar;
    /**
     * Both stay null when the intent has no extras; then no items are loaded and the save button
     * is hidden.
     */
    private Ativo ativo = null;
    private Checklist checklist = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exe_check_ativo);


        // Its auth token goes with every request made by this screen.
        usuario = Utils.get_usuario(getBaseContext());

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        btn_salvar = findViewById(R.id.btn_salvar);
        if (getIntent().getExtras() != null) {
            // The checklist comes under the id_query key and the asset under model; if either is
            // missing, loading below is skipped.
            checklist = getIntent().getExtras().getParcelable(getString(R.string.id_query));
            ativo = getIntent().getExtras().getParcelable(getString(R.string.model));

        } else {
            btn_salvar.setVisibility(View.GONE);
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getApplicationContext()));
        tv_title = findViewById(R.id.tv_title);
        btn_salvar.setText(getString(R.string.finalizar_servico));
        btn_salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any item still without a status blocks sending; e.g. three items with statuses
                // C, null and N give the snackbar instead of a request.
                Boolean tem_pendente = false;
                for (Item_check item : list) {
                    if (item.getStatus() == null)
                        tem_pendente = true;
                }
                if (!tem_pendente)
                    envia_itens_ativo();
                else
                    Snackbar.make(view, getString(R.string.itens_n_finalizados), Snackbar.LENGTH_SHORT).show();

            }
        });
        if (checklist != null && ativo != null) {
            // A checklist with status "C" is shown read-only: the save button is hidden here and
            // the row click handler ignores taps.
            if (checklist.getStatus().equals("C"))
                btn_salvar.setVisibility(View.GONE);
            carrega_itens();
            tv_title.setText(ativo.getCodigo().toUpperCase() + " - " + ativo.getDescricao().toUpperCase());
        }


    }


    /**
     * Posts all items as indexed form fields together with the checklist and asset ids, toasts the
     * server's message, and closes the screen when the returned status is below 2.
     */
    public void envia_itens_ativo() {
        Utils.showPaginationLoading(getWindow().getDecorView());
        String message = getString(R.string.erro_servidor);
        // Stays 2 when the request or parsing fails, which keeps the screen open. The message then
        // is the server-error text.
        Integer status = 2;
        JSONObject json_request = null;
        String params = "";
        RetrieveHttp http = new RetrieveHttp();
        // For items "Pneu dianteiro"/C and "Freio"/N the loop yields
        // &itens[0][descricao]=Pneu%20dianteiro&itens[0][status]=C&itens[1][descricao]=Freio&itens[1][status]=N;
        // each piece starts with &, so it can follow the id fields directly. The status goes in
        // unencoded, and the save button only calls this method when no status is null.
        for (int x = 0; x < list.size(); x++) {

            params = params + "&itens[" + x + "][descricao]=" + Uri.encode(list.get(x).getDescricao())
                    + "&itens[" + x + "][status]=" + list.get(x).getStatus();

        }
        try {

            json_request = http.execute(getString(R.string.servidor_key) + "/send_itenscheck", "POST", "id_checklist=" + checklist.getId() + "&id_ativo=" + ativo.getId() + params, usuario.getAuth_token()).get();
            // The server's status picks the toast text through retornaString under the
            // finalizar_itens key; any status below 2, such as 0 or 1, then closes the screen
            // after the toast.
            status = (Integer) json_request.get("status");
            message = Utils.retornaString(status, "finalizar_itens", getBaseContext());

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The loading indicator is hidden whether the call succeeded or threw.
            Utils.hidePaginationLoading(getWindow().getDecorView());
        }
        System.out.println(json_request);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        if (status < 2) finish();
    }

    /**
     * Fetches the items for the current checklist and replaces list with them only when the
     * response status is 1; on any other status or failure the previous list, initially empty,
     * stays and is still bound.
     */
    public void carrega_itens() {
        Utils.showPaginationLoading(getWindow().getDecorView());
        Integer status = 2;
        JSONObject json_request = null;
        JSONArray array = new JSONArray();
        RetrieveHttp http = new RetrieveHttp();
        try {
            // A completed checklist reads the items for this asset, which needs both ids; any
            // other checklist is queried by checklist id alone.
            if (checklist.getStatus().equals("C"))
                json_request = http.execute(getString(R.string.servidor_key) + "/get_itenscheckativo?id_checklist=" + checklist.getId() + "&id_ativo=" + ativo.getId(), "GET", "", usuario.getAuth_token()).get();
            else
                json_request = http.execute(getString(R.string.servidor_key) + "/get_itenscheck?id_checklist=" + checklist.getId(), "GET", "", usuario.getAuth_token()).get();

            status = (Integer) json_request.get("status");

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
                    // The anonymous TypeToken subclass carries the generic List<Item_check> type
                    // to Gson, which a plain List.class could not express.
                    Type listType = new TypeToken<List<Item_check>>() {
                    }.getType();
                    list = gson.fromJson(array.toString(), listType);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        System.out.println(json_request);
        // The adapter is created once; later calls repoint its list field at the new list, so
        // rows, dialogs and the save check all see the same object.
        if (adapter == null) {
            adapter = new ItemCheckAdapter(getApplicationContext(), list);
            recyclerView.setAdapter(adapter);

        } else {
            adapter.list = list;
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed, so it asks for the same confirmation as the
            // back key.
            case android.R.id.home:
                onBackPressed();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inside this adapter and its holder the name list means the adapter's field, which shadows
     * the activity's field of the same name.
     */
    private class ItemCheckAdapter extends RecyclerView.Adapter<ItemCheckAdapter.ItemCheckViewHolder> {

        private Context context;
        private List<Item_check> list;

        ItemCheckAdapter(Context context, List<Item_check> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public ItemCheckViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new ItemCheckViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemCheckViewHolder holder, int position) {
            Item_check item = list.get(position);

            holder.codTextView.setText(item.getDescricao());
            // Only the description is shown; the second text line of list_item is hidden.
            holder.nomeTextView.setVisibility(View.GONE);
            // A reused row first gets the neutral icon back, so an item not yet answered never
            // shows the mark of the item bound before. Only "C" and "N" change it.
            holder.imageView.setImageResource(R.drawable.baseline_rule_black_48dp);
            holder.imageView.clearColorFilter();
            if (item.getStatus() != null) {
                if (item.getStatus().equals("C")) {
                    holder.imageView.setImageResource(R.drawable.baseline_done_black_48dp);
                    holder.imageView.setColorFilter(getResources().getColor(R.color.colorVerde));
                } else if (item.getStatus().equals("N")) {
                    holder.imageView.setImageResource(R.drawable.baseline_clear_black_48dp);
                    holder.imageView.setColorFilter(getResources().getColor(R.color.colorVermelho));
                }
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class ItemCheckViewHolder extends RecyclerView.ViewHolder {
            private TextView codTextView;
            private TextView nomeTextView;
            private ImageView imageView;

            ItemCheckViewHolder(View itemView) {
                super(itemView);
                codTextView = itemView.findViewById(R.id.item_codTextView);
                nomeTextView = itemView.findViewById(R.id.item_nomeTextView);
                imageView = itemView.findViewById(R.id.item_imageView);
                // Every new row starts with the neutral icon; onBindViewHolder sets it again on
                // each bind anyway.
                imageView.setImageResource(R.drawable.baseline_rule_black_48dp);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps open the conform/non-conform dialog only while the checklist is not
                        // "C".
                        if (!checklist.getStatus().equals("C")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ExeCheckItemActivity.this);
                            builder.setMessage(getString(R.string.conformidade));
                            builder.setPositiveButton(getString(R.string.conforme), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // getAdapterPosition is read when the button is pressed, so it
                                    // gives the row's position at that moment. The icon is changed
                                    // on this holder directly, and the status kept in the list
                                    // makes any later bind draw the same mark.
                                    list.get(getAdapterPosition()).setStatus("C");
                                    imageView.setImageResource(R.drawable.baseline_done_black_48dp);
                                    imageView.setColorFilter(getResources().getColor(R.color.colorVerde));

                                }
                            });
                            builder.setNegativeButton(getString(R.string.nconforme), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    list.get(getAdapterPosition()).setStatus("N");
                                    imageView.setImageResource(R.drawable.baseline_clear_black_48dp);
                                    imageView.setColorFilter(getResources().getColor(R.color.colorVermelho));
                                    // A non-conform mark leads straight to the service-order
                                    // question for the same item.
                                    dialog_gerar_os(list.get(getAdapterPosition()));

                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();

                        }
                    }
                });
            }
        }
    }

    /**
     * Asks whether to open a service order for the item; only yes calls cadastrar_os, and no
     * leaves the item's N mark as it is.
     */
    public void dialog_gerar_os(final Item_check item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.gerar_os));
        builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                cadastrar_os(item);
            }
        });
        builder.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Posts a new service order for the current asset, with the item's text as the description,
     * the user as requester and the local time as opening date, then toasts the server's message
     * or, if the call fails, the generic error text.
     */
    public void cadastrar_os(Item_check item) {
        String message = String.format(getString(R.string.erro), getString(R.string.os));
        Integer status = 2;
        JSONObject json_request = null;
        RetrieveHttp http = new RetrieveHttp();
        String descricao = item.getDescricao();
        // Formatted as yyyy-MM-dd HH:mm:ss in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dt_abertura = sdf.format(new Date());
        pd = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while the request waits.
        pd.setCancelable(false);
        pd.setMessage(this.getResources().getString(R.string.AGUARDE));
        pd.show();

        try {
            json_request = http.execute(getString(R.string.servidor_key) + "/oss/cadastrar_os", "POST", "id_cliente=" + usuario.getId_cliente() + "&id_solicitante=" + usuario.getId() + "&id_ativo=" + ativo.getId() + "&id_tipo_os=3"
                    + "&os_descricao=" + Uri.encode(descricao) + "&dt_abertura=" + dt_abertura, this.usuario.getAuth_token()).get();
            System.out.println(json_request);
            status = (Integer) json_request.get("status");
            // retornaString gives the text for the cadastrar key, which is then formatted with the
            // os name in the same way the default error message above is built.
            message = Utils.retornaString(status, "cadastrar", getBaseContext());
            message = String.format(message, getString(R.string.os));
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            pd.dismiss();
        }
        // The item's status and the screen stay unchanged whatever the outcome.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.perdera_serviço));
        builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
