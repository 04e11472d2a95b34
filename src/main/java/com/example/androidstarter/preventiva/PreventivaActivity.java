/*
 * Lets the user create or edit a preventive record with a code, a periodicity, a description and
 * an ordered list of Etapa steps. onCreate reads an optional Preventiva from the intent extras;
 * when present, it fills the form and getEtapas fetches that record's steps from the server. Every
 * step lives in etapasList, which EtapaAdapter displays, the add, edit and delete dialogs change,
 * and the save methods serialize. Saving first runs valida, then posts either to the edit endpoint
 * (record given) or the create endpoint (none), shows the server's message, and closes the screen
 * unless an error status came back. Each request waits for its response with get() before the
 * method goes on.
 */
package com.example.androidstarter.preventiva;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Etapa;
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

public class PreventivaActivity extends AppCompatActivity {
    private EditText et_codigo, et_periodicidade, et_descricao;
    private FloatingActionButton btn_add;
    private Button btn_salvar, btn_cancelar;
    /**
     * Null means create mode. It is set from the intent extra in onCreate and decides both whether
     * steps are fetched and which save method the save button calls.
     */
    private Preventiva preventiva = null;
    /**
     * Logged-in user, read in onCreate. It supplies the auth token sent with every request and the
     * id_cliente posted on save, so it must be set before getEtapas or either save method runs.
     */
    private Usuario usuario;
    private ProgressDialog pd;
    private RecyclerView etapasRecyclerView;
    private EtapaAdapter etapaAdapter;
    /**
     * The one list behind the screen: the adapter shows it, the dialogs mutate it and the save
     * methods encode it. It starts empty so a new record can collect steps even though no fetch
     * ever runs.
     */
    private List<Etapa> etapasList=new ArrayList<>();
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preventiva);
        if(getSupportActionBar()!=null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        et_codigo = findViewById(R.id.et_codigo);
        et_periodicidade = findViewById(R.id.et_periodicidade);
        et_descricao = findViewById(R.id.et_descricao);

        btn_add = findViewById(R.id.btn_add);

        btn_salvar = findViewById(R.id.btn_salvar);
        btn_cancelar = findViewById(R.id.btn_cancelar);

        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        usuario = Utils.get_usuario(getBaseContext());
        if (getIntent().getExtras() != null) {
            // The extra is stored under the string resource named model; with no extras at all,
            // preventiva stays null and the screen opens in create mode.
            preventiva = getIntent().getExtras().getParcelable(getString(R.string.model));
        }
        etapasRecyclerView = findViewById(R.id.etapa_recyclerView);
        etapasRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // Only edit mode pre-fills the form; periodicidade is converted with String.valueOf before
        // being shown as text.
        if (preventiva != null) {
            et_codigo.setText(preventiva.getCodigo());
            et_periodicidade.setText(String.valueOf(preventiva.getPeriodicidade()));
            et_descricao.setText(preventiva.getDescricao());

            // In create mode no adapter is attached here; add_etapa creates one when the first
            // step is added.
            getEtapas();
        }

        btn_salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (valida()) {
                    if (preventiva != null) {
                        editar_preventiva();
                    } else {
                        cadastrar_preventiva();
                    }
                }
            }
        });

        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                add_etapa();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar Up arrow acts like Back, and the event still goes on to the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the steps of the current record with a GET that carries id_preventiva as a query
     * parameter and the user's token. Only status 1 with a data array replaces etapasList. On any
     * other status, or on a caught exception, the previous list (empty at first) is kept, and the
     * adapter is bound or refreshed either way.
     */
    public void getEtapas() {

        JSONObject jsonObject=null;
        JSONArray jsonArray=new JSONArray();
        RetrieveHttp retrieveHttp = new RetrieveHttp();
        try {
            jsonObject = retrieveHttp.execute(
                    getString(R.string.servidor_key) + "/etapas/get_etapas?id_preventiva="+preventiva.getId(),
                    "GET",
                    "",
                    usuario.getAuth_token()
            ).get();

            // Both values are read before the status check, so a response missing status or
            // message throws JSONException and skips straight to the adapter update with the old
            // list.
            int status = (int) jsonObject.get("status");
            String strMessage=(String) jsonObject.get("message");

            if (status==1) {
                jsonArray = (JSONArray) jsonObject.get("data");
                if(jsonArray!=null){
                    Type listType = new TypeToken<List<Etapa>>(){}.getType();
                    // Gson builds a new list, so etapasList now points at a different object than
                    // the one the adapter may hold; the block below re-points the adapter at it.
                    etapasList = gson.fromJson(jsonArray.toString(), listType);
                }
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println(jsonObject);
        // The first call creates and attaches the adapter; later calls swap in the current list
        // and redraw every row.
        if (etapaAdapter == null) {
            etapaAdapter = new EtapaAdapter(getApplicationContext(), etapasList);
            etapasRecyclerView.setAdapter(etapaAdapter);
        } else {
            etapaAdapter.etapaList = etapasList;
            etapaAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows a free-text dialog and appends a new Etapa to the end of etapasList when confirmed.
     * Blank input is ignored, and Cancel closes the dialog without changes.
     */
    public void add_etapa() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PreventivaActivity.this);

        alertDialog.setMessage(getString(R.string.descricao));

        final EditText input = new EditText(PreventivaActivity.this);

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alertDialog.setView(input);

        alertDialog.setPositiveButton(getString(R.string.sim),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(!input.getText().toString().isEmpty()) {
                            Etapa e = new Etapa(input.getText().toString());
                            etapasList.add(e);

                            // The adapter may still be null here in create mode, because getEtapas
                            // never ran, so the first added step creates and attaches it.
                            if (etapaAdapter == null) {
                                etapaAdapter = new EtapaAdapter(getApplicationContext(), etapasList);
                                etapasRecyclerView.setAdapter(etapaAdapter);
                            } else {
                                etapaAdapter.etapaList = etapasList;
                                etapaAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });

        alertDialog.setNegativeButton(getString(R.string.nao),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alertDialog.create().show();
    }

    /**
     * Sends the form and the whole current step list to the edit endpoint, with a non-cancelable
     * progress dialog shown meanwhile. The toast always appears; the screen closes only when the
     * final status is below 2.
     */
    public void editar_preventiva() {
        String periodicidade = et_periodicidade.getText().toString();
        String descricao = et_descricao.getText().toString();
        String codigo = et_codigo.getText().toString();

        pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.AGUARDE));
        pd.show();

        RetrieveHttp retrieveHttp = new RetrieveHttp();
        JSONObject jsonObject;
        int status = 0;
        // If an exception is caught, the toast below shows erro_servidor.
        String str_message = getString(R.string.erro_servidor);

        String listEtapas="";

        // Each step becomes an indexed pair. For example, steps Limpar and Trocar filtro give
        // &etapas[0][descricao]=Limpar&etapas[1][descricao]=Trocar%20filtro, because Uri.encode
        // escapes the space while the brackets in the key stay as written.
        for(int i=0; i<etapasList.size();i++)
            listEtapas+="&etapas["+i+"][descricao]="+Uri.encode(etapasList.get(i).getDescricao());

        try {
            // The body carries the record id, the encoded description, periodicidade exactly as
            // typed, the step pairs, id_cliente and the encoded code.
            jsonObject = retrieveHttp.execute(
                    getString(R.string.servidor_key) + "/preventivas/editar_preventiva",
                    "POST",
                    "id=" + preventiva.getId() + "&descricao=" + Uri.encode(descricao) + "&periodicidade=" + periodicidade + listEtapas + "&id_cliente=" + usuario.getId_cliente() + "&codigo=" + Uri.encode(codigo),
                    usuario.getAuth_token()
            ).get();

            System.out.println(jsonObject);
            // The cast requires status to be an integer in the JSON; anything else is not caught
            // by the handlers below.
            status = (int) jsonObject.get("status");

            // Utils picks a message for this status and the edit action, and String.format inserts
            // the preventiva label into it.
            str_message = Utils.retornaString(status, "editar", getBaseContext());
            str_message = String.format(str_message, getString(R.string.preventiva));

        } catch (ExecutionException e) {
            status = 2;
            e.printStackTrace();
        } catch (InterruptedException e) {
            status = 2;
            e.printStackTrace();
        } catch (JSONException e) {
            status = 2;
            e.printStackTrace();
        } finally {
            // In a finally block, so the progress dialog closes whether the request succeeded or
            // one of the handled exceptions was thrown.
            pd.dismiss();
        }

        Toast.makeText(PreventivaActivity.this, str_message, Toast.LENGTH_LONG).show();
        // Status 0 or 1 closes the screen. Any status of 2 or more, including the 2 set by every
        // handler above, keeps the form open with its data so the user can try again.
        if (status < 2) {
            finish();
        }
    }

    /**
     * Same flow as editar_preventiva, but it posts to the create endpoint without an id and asks
     * Utils for the create-action message.
     */
    public void cadastrar_preventiva() {
        String codigo = et_codigo.getText().toString();
        String periodicidade = et_periodicidade.getText().toString();
        String descricao = et_descricao.getText().toString();

        pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.AGUARDE));
        pd.show();

        RetrieveHttp retrieveHttp = new RetrieveHttp();
        JSONObject jsonObject;
        int status = 0;
        // Stays the message shown when an exception skips the assignments inside the try block.
        String str_message = getString(R.string.erro_servidor);

        String listEtapas="";

        for(int i=0; i<etapasList.size();i++)
            listEtapas+="&etapas["+i+"][descricao]="+Uri.encode(etapasList.get(i).getDescricao());

        try {
            jsonObject = retrieveHttp.execute(
                    getString(R.string.servidor_key) + "/preventivas/cadastrar_preventiva",
                    "POST",
                    "id_cliente=" + usuario.getId_cliente() + "&descricao=" + Uri.encode(descricao) + "&periodicidade=" + periodicidade + "&codigo=" + Uri.encode(codigo) + listEtapas,
                    usuario.getAuth_token()
            ).get();

            System.out.println(jsonObject);
            status = (int) jsonObject.get("status");

            str_message = Utils.retornaString(status, "cadastrar", getBaseContext());
            str_message = String.format(str_message, getString(R.string.preventiva));

        } catch (ExecutionException e) {
            status = 2;
            e.printStackTrace();
        } catch (InterruptedException e) {
            status = 2;
            e.printStackTrace();
        } catch (JSONException e) {
            status = 2;
            e.printStackTrace();
        } finally {
            pd.dismiss();
        }

        Toast.makeText(PreventivaActivity.this, str_message, Toast.LENGTH_LONG).show();
        if (status < 2) {
            finish();
        }
    }

    /**
     * Checks all three fields without stopping at the first empty one, so every empty field gets
     * its own error marker in one pass. It returns false if any field was empty.
     */
    public boolean valida() {
        Boolean isValid = true;
        if (et_codigo.getText().toString().isEmpty()) {
            String error_msg = String.format(getString(R.string.campo_vazio), getString(R.string.codigo));
            et_codigo.setError(error_msg);
            isValid = false;
        }
        if (et_descricao.getText().toString().isEmpty()) {
            String error_msg = String.format(getString(R.string.campo_vazio), getString(R.string.descricao));
            et_descricao.setError(error_msg);
            isValid = false;
        }
        if (et_periodicidade.getText().toString().isEmpty()) {
            String error_msg = String.format(getString(R.string.campo_vazio), getString(R.string.periodicidade));
            et_periodicidade.setError(error_msg);
            isValid = false;
        }
        return isValid;
    }

    /**
     * Declared inside the activity and not static, so its holders can open dialogs on the activity
     * and change etapasList and etapaAdapter directly. The activity also assigns etapaList from
     * outside to point it at the current list.
     */
    private class EtapaAdapter extends RecyclerView.Adapter<EtapaAdapter.EtapaViewHolder>{
        private Context context;
        private List<Etapa> etapaList;

        EtapaAdapter(Context context, List<Etapa> etapaList) {
            this.context = context;
            this.etapaList = etapaList;
        }

        @NonNull
        @Override
        public EtapaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The row is inflated against the parent for its layout params but not attached,
            // because RecyclerView attaches rows itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.etapa_item, parent, false);
            return new EtapaViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull EtapaViewHolder holder, int position) {
            // Position indexes straight into etapaList, so the list order is the display order and
            // also the index order used when saving.
            Etapa etapa = etapaList.get(position);
            holder.nomeTextView.setText(etapa.getDescricao());
        }

        @Override
        public int getItemCount() {
            return etapaList.size();
        }

        /**
         * Every row gets two gestures: a tap edits that step's description, and a long press asks
         * before deleting it.
         */
        class EtapaViewHolder extends RecyclerView.ViewHolder {
            private TextView nomeTextView;

            EtapaViewHolder(@NonNull View itemView) {
                super(itemView);

                nomeTextView = itemView.findViewById(R.id.item_nomeTextView);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The edit dialog starts with an empty field rather than the current text.
                        // Unlike add_etapa, confirming with blank input sets an empty description.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PreventivaActivity.this);

                        alertDialog.setMessage(getString(R.string.descricao));

                        final EditText input = new EditText(PreventivaActivity.this);

                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        alertDialog.setView(input);

                        alertDialog.setPositiveButton(getString(R.string.sim),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Etapa e = new Etapa(input.getText().toString());
                                        // getAdapterPosition is read when the dialog is confirmed,
                                        // not when the row was tapped, and selects which element
                                        // of etapasList is changed in place.
                                        etapasList.get(getAdapterPosition()).setDescricao(e.getDescricao());
                                        if (etapaAdapter == null) {
                                            etapaAdapter = new EtapaAdapter(getApplicationContext(), etapasList);
                                            etapasRecyclerView.setAdapter(etapaAdapter);
                                        } else {
                                            etapaAdapter.etapaList = etapasList;
                                            etapaAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });

                        alertDialog.setNegativeButton(getString(R.string.nao),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });

                        alertDialog.create().show();
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PreventivaActivity.this);

                        alertDialog.setMessage(String.format(getString(R.string.deseja_excluir), getString(R.string.etapa)));

                        alertDialog.setPositiveButton(getString(R.string.sim),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removes by the row's current adapter position and then
                                        // redraws the whole list, so the indexes later sent on
                                        // save close up with no gap.
                                        etapasList.remove(getAdapterPosition());
                                        etapaAdapter.etapaList = etapasList;
                                        etapaAdapter.notifyDataSetChanged();
                                    }
                                });

                        alertDialog.setNegativeButton(getString(R.string.nao),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        alertDialog.create().show();

                        // Returning true consumes the long press so the row's click listener does
                        // not also fire.
                        return true;
                    }
                });
            }
        }
    }

}
