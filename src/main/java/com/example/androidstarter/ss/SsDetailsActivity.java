/*
 * Shows the fields of a parcelled Ss model as label/value rows and lets a permitted user edit it
 * or send an approve or reject request. onCreate reads the model from the intent extra keyed by
 * R.string.model, fills the resumess_wrapper layout through setSs and addInfoToView, and wires the
 * three buttons. Approve and reject each ask for confirmation, then call aprova_reprova with "A"
 * or "R". That method posts the form to the server, shows the mapped result message and closes the
 * screen when that message is confirmed. Editing opens SsActivity for a result with request code
 * 200, and onActivityResult reads the returned model, rebuilds the rows and finishes.
 */
package com.example.androidstarter.ss;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Ss;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class SsDetailsActivity extends AppCompatActivity {
    private Ss ss;
    private FloatingActionButton btn_editar;
    private Button btn_aprovar, btn_reprovar;
    /**
     * Logged-in user read through Utils.get_usuario; its client id and auth token go into the
     * approve/reject request.
     */
    private Usuario usuario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ss_details);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        btn_editar = findViewById(R.id.btn_editar);
        btn_aprovar = findViewById(R.id.btn_aprovar);
        btn_reprovar = findViewById(R.id.btn_reprovar);
        usuario = Utils.get_usuario(getBaseContext());

        // Without extras the ss field stays null, so setSs adds no rows.
        if (getIntent().getExtras() != null) {
            ss = getIntent().getExtras().getParcelable(getString(R.string.model));
        }

        setSs();

        btn_editar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SsDetailsActivity.this, SsActivity.class);
                intent.putExtra(getString(R.string.model), ss);
                // Request code 200 is the one onActivityResult checks to take back the edited
                // model.
                startActivityForResult(intent, 200);
            }
        });

        btn_aprovar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SsDetailsActivity.this);
                // The confirmation text formats the record's code into the aprovar_ss string.
                builder.setMessage(String.format(getString(R.string.aprovar_ss), ss.getCodigo()));
                builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the Yes button sends the request; No just cancels the dialog.
                        aprova_reprova("A");
                    }
                });
                builder.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        btn_reprovar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SsDetailsActivity.this);
                builder.setMessage(String.format(getString(R.string.reprovar_ss), ss.getCodigo()));
                builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        aprova_reprova("R");
                    }
                });
                builder.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // "A" and "R" are the same codes aprova_reprova sends, so a record already in either
        // situation has all three actions hidden.
        if (ss.getSituacao().equals("A") || ss.getSituacao().equals("R")) {
            btn_editar.setVisibility(View.GONE);
            btn_aprovar.setVisibility(View.GONE);
            btn_reprovar.setVisibility(View.GONE);
        }

        // This check is independent of the situation: a user without the aprova_reprova_ss
        // permission also loses editing, not just approve and reject.
        if (!Utils.tem_permissao("aprova_reprova_ss", getBaseContext())) {
            btn_editar.setVisibility(View.GONE);
            btn_aprovar.setVisibility(View.GONE);
            btn_reprovar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 200 && data != null) {
                // The returned model replaces the current one. The old rows are removed first
                // because addInfoToView only appends, so without removeAllViews every field would
                // show twice.
                ss = data.getExtras().getParcelable(getString(R.string.model));
                LinearLayout linearLayout = findViewById(R.id.resumess_wrapper);
                linearLayout.removeAllViews();
                setSs();
                // The activity then finishes, so control goes back to the caller right after the
                // rows are rebuilt.
                finish();
            }
        }
    }

    /**
     * Rows are appended in a fixed order. The ss, descricao, solicitante, ativos and tipoos rows
     * are always added, while funcionario, departamento, setor, centro_custo, dt_aprova_reprova,
     * preventiva and dt_programada appear only when their checked value is non-null.
     */
    public void setSs() {
        if (ss != null) {
            addInfoToView(getString(R.string.ss), String.valueOf(ss.getCodigo()));
            addInfoToView(getString(R.string.descricao), ss.getSs_descricao());
            addInfoToView(getString(R.string.solicitante), ss.getSoli_nome());

            if (ss.getFunc_nome() != null) {
                // Paired values render as "code - name", e.g. 12 and "Maint" give "12 - Maint".
                addInfoToView(getString(R.string.funcionario), ss.getFunc_codigo() + " - " + ss.getFunc_nome());
            }

            // Added without a null check, so a missing part shows as the text "null" through
            // string concatenation.
            addInfoToView(getString(R.string.ativos), ss.getAtiv_codi() + " - " + ss.getAtiv_desc());

            if (ss.getDept_name() != null) {
                addInfoToView(getString(R.string.departamento), ss.getDept_codigo() + " - " + ss.getDept_name());
            }

            if (ss.getSet_codigo() != null) {
                addInfoToView(getString(R.string.setor), ss.getSet_codigo() + " - " + ss.getSet_desc());
            }

            if (ss.getCentro_codigo() != null) {
                addInfoToView(getString(R.string.centro_custo), ss.getCentro_codigo() + " - " + ss.getCentro_desc());
            }

            addInfoToView(getString(R.string.tipoos), ss.getTipo());

            if (ss.getDt_aprova_reprova() != null) {
                // Passes false as the second argument of Utils.dataBD_PTBR, while the
                // dt_programada row below passes true.
                addInfoToView(getString(R.string.dt_aprova_reprova), Utils.dataBD_PTBR(ss.getDt_aprova_reprova(), false));
            }

            if (ss.getPrev_desc() != null) {
                addInfoToView(getString(R.string.preventiva), ss.getPrev_desc());
            }

            if (ss.getDt_programada() != null) {
                addInfoToView(getString(R.string.dt_programada), Utils.dataBD_PTBR(ss.getDt_programada(), true));
            }
        }
    }

    private void addInfoToView(String key, String value) {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh resume_item with no parent and appends it to the wrapper, so
        // rows pile up in call order.
        View myview = inflater.inflate(R.layout.resume_item, null);

        TextView key_v = myview.findViewById(R.id.key);
        // A colon is appended to the label, e.g. "Setor" becomes "Setor:".
        key_v.setText(key + ":");
        TextView v = myview.findViewById(R.id.value);
        v.setText(value);

        LinearLayout l = findViewById(R.id.resumess_wrapper);
        l.addView(myview);
    }

    public void aprova_reprova(final String situacao) {
        // This one local timestamp string is sent as both dt_aprova_reprova and dt_abertura.
        String dt_aprova_reprova = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        RetrieveHttp retrieveHttp = new RetrieveHttp();
        JSONObject resgistro = null;

        // If the request or JSON parsing throws, status stays 2 and the dialog shows erro_servidor.
        int status = 2;
        String mensagem = getString(R.string.erro_servidor);
        // Optional parameters are appended only when present; an id_funcionario of 0 is treated as
        // absent.
        String parametros_data = "";

        if (ss.getDt_programada() != null) {
            parametros_data = "&dt_programada=" + ss.getDt_programada();
        }

        if (ss.getId_funcionario() != 0) {
            parametros_data += "&id_funcionario=" + ss.getId_funcionario();
        }

        try {
            // Builds a form body in which only os_descricao goes through Uri.encode; the other
            // values are inserted as they are. get() waits for the result, so the dialog below
            // reflects the finished request.
            resgistro = retrieveHttp.execute(getString(R.string.servidor_key) + "/sss/aprova_reprova_ss",
                    "POST",
                    "id=" + ss.getId() + "&dt_aprova_reprova=" + dt_aprova_reprova + "&situacao=" + situacao + "&id_cliente=" + usuario.getId_cliente()
                            + "&id_solicitante=" + ss.getId_solicitante() + "&id_ativo=" + ss.getId_ativo()
                            + "&id_tipo_os=" + ss.getId_tipo_os()
                            + "&os_descricao=" + Uri.encode(ss.getSs_descricao()) + "&id_preventiva=" + ss.getId_preventiva()
                            + "&dt_abertura=" + dt_aprova_reprova
                            + parametros_data,
                    usuario.getAuth_token()
            ).get();
            System.out.println(resgistro);
            // The server's numeric status picks the message text through Utils.retornaString,
            // using the aprovar_ss key for "A" and reprovar_ss for "R".
            status = (int) resgistro.get("status");

            if (situacao.equals("A")) {
                mensagem = Utils.retornaString(status, "aprovar_ss", getBaseContext());
            } else if (situacao.equals("R")) {
                mensagem = Utils.retornaString(status, "reprovar_ss", getBaseContext());
            }

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the only way out is the button, which finishes the activity.
        builder.setCancelable(false);

        // Status 5 fills the message placeholder with the os string instead of the record code;
        // every other status, including the default 2, uses the code.
        if (status == 5) {
            mensagem = String.format(mensagem, getString(R.string.os));
        } else {
            mensagem = String.format(mensagem, ss.getCodigo());
        }

        builder.setMessage(mensagem);
        builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
