/*
 * Shows one Os passed in as a Parcelable extra as a list of label/value rows, and offers actions
 * on it: share as plain text, edit through OsActivity, complete, cancel, start or stop a work
 * period, log hours and view history. The complete, cancel, work-period and stage calls each send
 * a request through RetrieveHttp and wait on get() for the JSON reply before touching the UI. When
 * the reply is missing because one of the caught exceptions was thrown, each call keeps a default
 * status of 2 and shows a server-error message. Fields os, usuario and servico_iniciado are shared
 * by all handlers, and servico_ini_fim changes servico_iniciado. For an Os whose id_tipo_os is 2,
 * getEtapas also lists stages as checkboxes, and enviar_etapas sends the ids collected in
 * etapas_checked.
 */
package com.example.androidstarter.os;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Etapa;
import com.example.androidstarter.models.Os;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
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

public class OsDetailsActivity extends AppCompatActivity {

    private FloatingActionButton btn_editar, btn_historico, btn_share, btn_servico, btn_horas;
    private Button btn_concluir, btn_cancelar;
    private Os os;
    private Usuario usuario;
    /**
     * Starts empty, so an Os without stages adds no checkboxes. getEtapas replaces the whole list
     * with the Gson result only when the server answers with status 1.
     */
    private List<Etapa> etapasList = new ArrayList<>();
    private Gson gson = new Gson();
    /**
     * Ids of the stage checkboxes the user ticked on this screen. A tick appends an id and an
     * untick removes its first match, so ticking 4 and 7 and then unticking 4 leaves [7].
     * enviar_etapas sends this list.
     */
    private ArrayList<Integer> etapas_checked = new ArrayList<Integer>();
    /**
     * Read from the launching intent. When true, the service button shows the stop icon and a
     * click asks for a description before sending "F". Only a status-1 reply in servico_ini_fim
     * changes it.
     */
    private boolean servico_iniciado;
    /**
     * Text from the stop dialog. It is set just before servico_ini_fim("F"), which passes it
     * through Uri.encode.
     */
    private String descricao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_os_details);

        // The share button uses the layout id R.id.button.
        btn_share = findViewById(R.id.button);

        // Builds the shared text with the same labels, order and null checks as setOs, so it
        // matches the rows on screen. Optional lines are left out when their field is null. os is
        // read at click time, so the text follows any reassignment of os.
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                String textosend = getString(R.string.os)+": "  + os.getCodigo()+"\n";
                textosend = textosend+ getString(R.string.descricao)+": "  + os.getOs_descricao()+"\n";
                textosend = textosend + getString(R.string.solicitante)+": " + os.getSoli_nome()+"\n";
                if(os.getFunc_nome() != null){
                    textosend = textosend + getString(R.string.funcionario)+": "  + os.getFunc_codigo() + " - " + os.getFunc_nome()+"\n";
                }
                textosend = textosend + getString(R.string.ativos)+": "  + os.getAtiv_codi() + " - " +  os.getAtiv_desc()+"\n";

                if(os.getDept_name() != null){
                    textosend = textosend + getString(R.string.departamento)+": " + os.getDept_codigo() +  " - " + os.getDept_name()+"\n";
                }
                if(os.getSet_codigo() != null) {
                    textosend = textosend + getString(R.string.setor)+": "  + os.getSet_codigo()  + " - " + os.getSet_desc()+"\n";
                }
                if(os.getCentro_codigo() != null) {
                    textosend = textosend + getString(R.string.centro_custo) + ": " + os.getCentro_codigo()  + " - " +os.getCentro_desc()+"\n";
                }

                if(os.getPrev_desc() != null){
                    textosend = textosend + getString(R.string.preventiva)+": " + os.getPrev_codigo() + " - "+ os.getPrev_desc()+"\n";
                }

                textosend = textosend + getString(R.string.tipoos)+": " + os.getTipo()+"\n";
                textosend = textosend + getString(R.string.dt_abertura)+": " + Utils.dataBD_PTBR(os.getDt_abertura(), false)+"\n";
                if(os.getDt_conclusao() != null){
                    textosend = textosend + getString(R.string.dt_conclusao)+": " + Utils.dataBD_PTBR(os.getDt_conclusao(), false)+"\n";
                }
                if(os.getDt_programada() != null){
                    textosend = textosend + getString(R.string.dt_programada)+": " + Utils.dataBD_PTBR(os.getDt_programada(), true)+"\n";
                }
                intent.putExtra(Intent.EXTRA_TEXT,textosend);
                // The subject carries only the label and the Os code, while the full field list
                // goes in EXTRA_TEXT.
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.os)+": "  + os.getCodigo());
                startActivity(Intent.createChooser(intent, getString(R.string.compartilhar_como)));
            }
        });

        // The Up arrow shown here is handled in onOptionsItemSelected.
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        btn_editar = findViewById(R.id.btn_editar);
        btn_concluir = findViewById(R.id.btn_concluir);
        btn_servico = findViewById(R.id.btn_servico);
        btn_cancelar = findViewById(R.id.btn_cancelar);
        btn_horas = findViewById(R.id.btn_horas);
        btn_historico = findViewById(R.id.btn_historico);

        // Supplies the client id, employee id and auth token for every request on this screen.
        usuario = Utils.get_usuario(getBaseContext());

        // Without extras, os stays null and servico_iniciado stays false.
        if(getIntent().getExtras() != null){
            os = getIntent().getExtras().getParcelable(getString(R.string.model));
            servico_iniciado = getIntent().getBooleanExtra(getString(R.string.servico_iniciado), false);
        }

        // Must run after os is read from the intent, because it builds the rows from os.
        setOs();

        btn_editar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent it = new Intent(OsDetailsActivity.this, OsActivity.class);
                it.putExtra(getString(R.string.model), os);
                // Request code 200 is the one onActivityResult checks to reload the edited Os.
                startActivityForResult(it, 200);
            }
        });

        btn_concluir.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(OsDetailsActivity.this);
                // The concluir_os string is a format pattern that receives the Os code.
                builder.setMessage(String.format(getString(R.string.concluir_os), os.getCodigo()));
                builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        concluir();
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

        btn_cancelar.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(OsDetailsActivity.this);
                builder.setMessage(String.format(getString(R.string.cancelar_os), os.getCodigo()));
                builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cancelar();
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

        // These visibility rules only hide buttons and never show one, so running them in sequence
        // gives the union of their effects. For example, situacao "C" hides all four buttons even
        // when the user has every permission.
        if(os.getSituacao().equals("C") || os.getSituacao().equals("X")){
            btn_editar.setVisibility(View.GONE);
            btn_concluir.setVisibility(View.GONE);
            btn_servico.setVisibility(View.GONE);
            btn_cancelar.setVisibility(View.GONE);
        }

        // Without the gerenciar_os permission, the edit and cancel buttons are hidden.
        if(!Utils.tem_permissao("gerenciar_os", getBaseContext())){
            btn_editar.setVisibility(View.GONE);
            btn_cancelar.setVisibility(View.GONE);
        }

        if(!Utils.tem_permissao("concluir_os", getBaseContext())){
            btn_concluir.setVisibility(View.GONE);
        }

        // A running service also hides the hours button, and the service button switches to the
        // stop icon.
        if(servico_iniciado){
            btn_concluir.setVisibility(View.GONE);
            btn_editar.setVisibility(View.GONE);
            btn_cancelar.setVisibility(View.GONE);
            btn_servico.setImageResource(R.drawable.baseline_stop_white_48dp);
            btn_horas.setVisibility(View.GONE);
        }

        // An employee id of 0 hides the service button. A null usuario leaves it visible.
        if(usuario != null && usuario.getId_funcionario() == 0){
            btn_servico.setVisibility(View.GONE);
        }

        btn_servico.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                // When a service is running, a dialog that cannot be dismissed by tapping outside
                // asks for a description. Only the positive button sends "F", and the return keeps
                // the click from also starting a new service.
                if(servico_iniciado){
                    AlertDialog.Builder builder = new AlertDialog.Builder(OsDetailsActivity.this);
                    builder.setCancelable(false);

                    LinearLayout lila1= new LinearLayout(OsDetailsActivity.this);
                    lila1.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    lila1.setOrientation(LinearLayout.VERTICAL);

                    final EditText in_descricao = new EditText(OsDetailsActivity.this);
                    in_descricao.setInputType(InputType.TYPE_CLASS_TEXT);

                    // Limits the description to 255 characters.
                    in_descricao.setFilters(new InputFilter[] {new InputFilter.LengthFilter(255)});
                    in_descricao.setHint( getString(R.string.descricao));

                    lila1.addView(in_descricao);
                    builder.setView(lila1);

                    builder.setMessage(getString(R.string.perg_finalizar_servico));
                    builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            descricao = in_descricao.getText().toString();
                            servico_ini_fim("F");
                        }
                    });
                    builder.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    return;
                }

                // When no service is running, the click starts one at once, without asking for
                // confirmation.
                servico_ini_fim("I");
            }
        });

        btn_horas.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent it = new Intent(OsDetailsActivity.this, LancarHorasTrab.class);
                it.putExtra(getString(R.string.model), os);
                startActivity(it);
            }
        });

        btn_historico.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent it = new Intent(OsDetailsActivity.this, HistoricoOs.class);
                it.putExtra(getString(R.string.model), os);
                startActivity(it);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs only for the edit request (200) when it returns RESULT_OK with data. The wrapper is
        // cleared before setOs because setOs only appends rows, and a rebuild without clearing
        // would show every row twice. The screen is then closed.
        if (resultCode == RESULT_OK && requestCode == 200) {
            if(data != null){
                // Expects the editor to return the updated Os under the same model key used to
                // send it.
                os = data.getExtras().getParcelable(getString(R.string.model));
                LinearLayout lila1= findViewById(R.id.resumeos_wrapper);
                lila1.removeAllViews();
                setOs();
                finish();
            }
        }
    }

    /**
     * Appends one row per field through addInfoToView, in a fixed order, and skips optional rows
     * whose value is null. It never clears resumeos_wrapper itself, so a caller that runs it again
     * must clear that view first.
     */
    public void setOs(){
        System.out.println(os.getFunc_codigo());

        if(os == null){
            return;
        }
        addInfoToView(getString(R.string.os), String.valueOf(os.getCodigo()));
        addInfoToView(getString(R.string.descricao), os.getOs_descricao());
        addInfoToView(getString(R.string.solicitante), os.getSoli_nome());
        if(os.getFunc_nome() != null){
            addInfoToView(getString(R.string.funcionario), os.getFunc_codigo() + " - " + os.getFunc_nome());
        }
        addInfoToView(getString(R.string.ativos), os.getAtiv_codi() + " - " +  os.getAtiv_desc());
        if(os.getDept_name() != null){
            addInfoToView(getString(R.string.departamento), os.getDept_codigo() +  " - " + os.getDept_name());
        }
        if(os.getSet_codigo() != null) {
            addInfoToView(getString(R.string.setor), os.getSet_codigo()  + " - " + os.getSet_desc());
        }
        if(os.getCentro_codigo() != null) {
            addInfoToView(getString(R.string.centro_custo), os.getCentro_codigo()  + " - " +os.getCentro_desc());
        }
        if(os.getPrev_desc() != null){
            addInfoToView(getString(R.string.preventiva), os.getPrev_codigo() + " - "+ os.getPrev_desc());
        }
        addInfoToView(getString(R.string.tipoos), os.getTipo());
        addInfoToView(getString(R.string.dt_abertura), Utils.dataBD_PTBR(os.getDt_abertura(), false));
        if(os.getDt_conclusao() != null){
            addInfoToView(getString(R.string.dt_conclusao), Utils.dataBD_PTBR(os.getDt_conclusao(), false));
        }
        if(os.getDt_programada() != null){
            addInfoToView(getString(R.string.dt_programada), Utils.dataBD_PTBR(os.getDt_programada(), true));
        }

        // Only an Os with id_tipo_os 2 loads stages. That load is a blocking server call made
        // while the rows are being built.
        if(os.getId_tipo_os() == 2){
            //Exibir Etapas
            getEtapas();
        }
    }

    /**
     * Inflates resume_item with no parent and appends it to resumeos_wrapper, so rows appear in
     * call order. A colon is added to the key, so ("OS", "12") shows as "OS:" and "12".
     */
    private void addInfoToView(String key, String value){
        LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.resume_item, null);

        TextView txt_key = v.findViewById(R.id.key);
        txt_key.setText(key+":");

        TextView txt_value = v.findViewById(R.id.value);
        txt_value.setText(value);


        LinearLayout lila1= findViewById(R.id.resumeos_wrapper);
        lila1.addView(v);
    }

    /**
     * "I" sends dt_inicio and "F" sends dt_fim plus the description. Both go to /add_horas with
     * client, Os and employee ids and the same tipo, and the timestamp is the device clock
     * formatted as yyyy-MM-dd HH:mm:ss.
     */
    public void servico_ini_fim(String tipo){

        JSONObject obj = null;
        // Both branches below map 2 to the server-error toast. If a caught exception leaves status
        // at this default, the user sees that message.
        int status = 2;
        String message = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = format.format(new Date());
        RetrieveHttp retrieve = new RetrieveHttp();

        try {
            if(tipo.equals("I")){
                obj = retrieve.execute(getString(R.string.servidor_key)+"/add_horas", "POST", "id_cliente="+usuario.getId_cliente()+"&id_os="+os.getId()+"&id_maodeobra="+usuario.getId_funcionario()+"&dt_inicio="+date+"&tipo="+tipo, usuario.getAuth_token()).get();
            }else if(tipo.equals("F")){
                // Only the description is URI-encoded, because it is free text that could contain
                // & or = and break the form-encoded body.
                obj = retrieve.execute(getString(R.string.servidor_key)+"/add_horas", "POST", "id_cliente="+usuario.getId_cliente()+"&id_os="+os.getId()+"&id_maodeobra="+usuario.getId_funcionario()+"&dt_fim="+date+"&tipo="+tipo+"&descricao="+Uri.encode(descricao), usuario.getAuth_token()).get();
            }
            // The casts expect the reply to hold an integer status and a string message.
            status = (int) obj.get("status");
            message =  (String) obj.get("message");

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println(obj);

        // After a stop, status 1 shows the complete, edit and cancel buttons again only when the
        // user's permissions allow them. It also restores the hours button and play icon and
        // clears servico_iniciado. Status 3 formats the server message together with the sent end
        // time. Any other status shows nothing.
        if(tipo.equals("F")){
            switch (status){
                case 1:
                    Toast.makeText(getApplicationContext(), getString(R.string.servico_finalizado), Toast.LENGTH_LONG).show();
                    btn_concluir.setVisibility(Utils.tem_permissao("concluir_os", getBaseContext()) ? View.VISIBLE : View.GONE);
                    btn_editar.setVisibility(Utils.tem_permissao("gerenciar_os", getBaseContext()) ? View.VISIBLE : View.GONE);
                    btn_cancelar.setVisibility(Utils.tem_permissao("gerenciar_os", getBaseContext()) ? View.VISIBLE : View.GONE);
                    btn_horas.setVisibility(View.VISIBLE);
                    btn_servico.setImageResource(R.drawable.baseline_play_arrow_white_48dp);
                    servico_iniciado = false;
                    break;
                case 2:
                    Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    Toast.makeText(getApplicationContext(), String.format(getString(R.string.horaIniMaiorhoraFim2), message, date), Toast.LENGTH_LONG).show();
                    break;
            }
        }else {
            // After a start, status 1 hides complete, edit and cancel, shows the stop icon and
            // sets servico_iniciado. Status 3 formats the server message into
            // lancamentoHorasRepetido.
            switch (status){
                case 1:
                    btn_concluir.setVisibility(View.GONE);
                    btn_editar.setVisibility(View.GONE);
                    btn_cancelar.setVisibility(View.GONE);
                    btn_servico.setImageResource(R.drawable.baseline_stop_white_48dp);
                    servico_iniciado = true;
                    Toast.makeText(this,getString(R.string.iniciou_servico_os), Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    Toast.makeText(getApplicationContext(), String.format(getString(R.string.lancamentoHorasRepetido), message), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * Requests the stages of this Os and, on status 1, fills etapasList from the reply's data
     * array. It then adds one checkbox per stage to etapas_wrapper and wires the send button. It
     * runs from setOs, and each run appends checkboxes again.
     */
    public void getEtapas(){
        JSONObject obj = null;
        JSONArray data = new JSONArray();
        RetrieveHttp retrieve = new RetrieveHttp();
        String message = "";
        int status = 2;
        try {
            obj = retrieve.execute(getString(R.string.servidor_key)+"/etapas/get_etapas_os?id_os="+os.getId(), "GET", "", usuario.getAuth_token()).get();
            status = (int) obj.get("status");
            message =  (String) obj.get("message");

            if(status == 1){
                data = (JSONArray) obj.get("data");
                if(data != null){
                    Type tokenType = new TypeToken<List<Etapa>>() {}.getType();
                    // The TypeToken keeps the List<Etapa> element type, which a plain class
                    // literal would lose to erasure.
                    etapasList = gson.fromJson(data.toString(), tokenType);
                }
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println(obj);

        TextView tituloEtapas = findViewById(R.id.EtapaTitle);
        Button btnEnvio = findViewById(R.id.btn_envio);

        tituloEtapas.setText(getString(R.string.etapas));

        // The divider and send button become visible only when at least one stage was parsed.
        if(etapasList != null && etapasList.size() > 0){
            View view = findViewById(R.id.view);
            view.setVisibility(View.VISIBLE);
            btnEnvio.setVisibility(View.VISIBLE);
        }

        for(Etapa e : etapasList){
            LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = vi.inflate(R.layout.etapa_checkbox, null);

            LinearLayout lila1= findViewById(R.id.etapas_wrapper);

            CheckBox cb = v.findViewById(R.id.checkBox);
            cb.setText(e.getDescricao());
            // setHeight takes pixels, so this is 60 px whatever the screen density.
            cb.setHeight(60);
            // A stage whose situacao is "S" appears ticked and locked. A null or any other
            // situacao leaves the box unticked and clickable. The checked state is set before the
            // listener is attached, so boxes that start ticked never enter etapas_checked.
            if(e.getSituacao() == null){
                cb.setChecked(false);
            }else if(e.getSituacao().equals("S")){
                cb.setChecked(true);
                cb.setFocusable(false);
                cb.setClickable(false);
            }else{
                cb.setChecked(false);
            }
            cb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // An untick removes only the first matching id and returns. An id that is not
                    // in the list changes nothing.
                    if(!isChecked) {
                        for (int i = 0; i < etapas_checked.size(); i++) {
                            if (etapas_checked.get(i) == e.getId()) {
                                etapas_checked.remove(i);
                                return;
                            }
                        }
                        return;
                    }
                    etapas_checked.add(e.getId());
                }
            });
            lila1.addView(v);
        }

        // Confirms with a dialog that cannot be dismissed by tapping outside. The clicked view is
        // passed on so enviar_etapas can anchor its Snackbar to it.
        btnEnvio.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(OsDetailsActivity.this);
                builder.setCancelable(false);

                builder.setMessage(getString(R.string.enviar_etapas_pergunta));
                builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        enviar_etapas(v);
                    }
                });
                builder.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        // For situacao "C" the send button is hidden even when stages exist. This runs after the
        // reveal above and overrides it.
        if(os.getSituacao().equals("C")){
            btnEnvio.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a form body such as "etapas[0][id]=7&etapas[1][id]=9" from [7, 9], with & only
     * between entries. An empty list sends an empty body.
     */
    public void enviar_etapas(View view){
        JSONObject obj = null;
        RetrieveHttp retrieve = new RetrieveHttp();
        int status = 2;
        String message = getString(R.string.erro_servidor);
        String etapas = "";

        for(int i = 0; i < etapas_checked.size(); i++){
            if(i == 0){
                etapas += "etapas["+i+"][id]="+etapas_checked.get(i);
            }else{
                etapas += "&etapas["+i+"][id]="+etapas_checked.get(i);
            }
        }

        try {

            obj = retrieve.execute(getString(R.string.servidor_key)+"/etapas/enviar_etapas", "POST", etapas, usuario.getAuth_token()).get();
            System.out.println(obj);
            status = (int) obj.get("status");
            // The user-facing text comes from the status through Utils.retornaString under the
            // "enviar_etapas" key. If the request fails, the Snackbar says erro_servidor.
            message = Utils.retornaString(status, "enviar_etapas", getBaseContext());

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shows erro_servidor unless a reply arrived, in which case it shows the text for that
        // reply's status.
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Posts the Os id with the device time as dt_conclusao and gets the text for the reply status
     * through Utils.retornaString under "concluir_os". Status 5 fills the text with the OS label,
     * and any other status fills it with the Os code. The only button closes the screen whatever
     * the outcome.
     */
    public void concluir(){
        RetrieveHttp retrieve = new RetrieveHttp();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = format.format(new Date());
        // If the request fails, this default is what the dialog shows.
        String message = getString(R.string.erro_servidor);
        int status = 2;

        try {
            JSONObject obj = retrieve.execute(getString(R.string.servidor_key)+"/oss/concluir_os", "POST", "id="+os.getId()+"&dt_conclusao="+date, usuario.getAuth_token()).get();
            System.out.println(obj);
            status = (int) obj.get("status");
            message = Utils.retornaString(status, "concluir_os", getBaseContext());
        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(OsDetailsActivity.this);
        builder.setCancelable(false);

        if(status == 5 ){
            builder.setMessage(String.format(message, getString(R.string.os)));
        }else{
            builder.setMessage(String.format(message, os.getCodigo()) );
        }
        builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Sends a GET to cancelar_os with the Os id. Status 1 shows a confirmation whose button closes
     * the screen. Any other status, including the default 2 after a caught failure, shows a toast
     * and leaves the screen open.
     */
    public void cancelar(){
        RetrieveHttp retrieve = new RetrieveHttp();
        int status = 2;
        try {
            JSONObject obj = retrieve.execute(getString(R.string.servidor_key)+"/cancelar_os?id="+os.getId(), "GET", "", usuario.getAuth_token()).get();
            System.out.println(obj);
            status = (int) obj.get("status");

        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        }

        if(status == 1){
            AlertDialog.Builder builder = new AlertDialog.Builder(OsDetailsActivity.this);
            builder.setCancelable(false);
            builder.setMessage(String.format(getString(R.string.os_cancelada), os.getCodigo()));
            builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }else{
            Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow acts like Back, and the item is still passed to the superclass
            // afterwards.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
