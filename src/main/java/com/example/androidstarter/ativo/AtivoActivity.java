/*
 * Shows a form for one asset and saves it to the server as a new record or as an edit of an
 * existing one. When the launching intent carries a parcelable under the model key, carrega_dados
 * fills the form from it and draws a QR code of its code, and later saves go to editar_ativo. With
 * no such extra, the QR area is hidden and saves go to cadastrar_ativo. The horimetro,
 * departamento, setor and centro links are chosen in separate query screens, whose results come
 * back through onActivityResult into id fields where 0 means no link. Both save paths build a
 * form-encoded POST, wait for the reply and close the screen only on a status below 2, and the QR
 * bitmap can be written to external storage and shared.
 */
package com.example.androidstarter.ativo;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Ativo;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.querys.QueryCentroActivity;
import com.example.androidstarter.querys.QueryDepartamentoActivity;
import com.example.androidstarter.querys.QueryHorimetroActivity;
import com.example.androidstarter.querys.QuerySetorActivity;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class AtivoActivity extends AppCompatActivity {
    /**
     * Null means a new asset. It is set once in onCreate from the intent extras and then decides
     * on each save whether to edit or create.
     */
    private Ativo ativo = null;
    private ProgressDialog pd;
    private Usuario usuario;
    /**
     * Selected link ids, where 0 means nothing is selected; each save leaves out the matching
     * parameter when its id is 0. carrega_dados and onActivityResult set them, while the clear
     * buttons and the horimetro switch reset them to 0.
     */
    private int id_horimetro = 0;
    private int id_departamento = 0;
    private int id_setor = 0;
    private int id_centro = 0;
    /**
     * QR image built by gerar_qrcode. It stays null when no asset was passed in, and compartilhar
     * compresses it into a file.
     */
    private Bitmap bmp;

    private EditText et_codigo, et_descricao, et_horimetro, et_departamento, et_setor, et_centro;
    private Switch switch_ativo, switch_hori;
    private Button btn_salvar, btn_cancelar, btn_horimetro, btn_departamento, btn_setor, btn_centro, btn_imprimir;
    private LinearLayout ll_horimetro, ll_qrcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ativo);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // recupera os itens da tela
        et_codigo = findViewById(R.id.et_codigo);
        et_descricao = findViewById(R.id.et_descricao);
        switch_ativo = findViewById(R.id.switch_ativo);
        switch_hori = findViewById(R.id.switch_hori);
        btn_salvar = findViewById(R.id.btn_salvar);
        btn_cancelar = findViewById(R.id.btn_cancelar);
        ll_horimetro = findViewById(R.id.ll_horimetro);
        ll_qrcode = findViewById(R.id.ll_qrcode);
        et_horimetro = findViewById(R.id.et_horimetro);
        btn_horimetro = findViewById(R.id.btn_horimetro);
        et_departamento = findViewById(R.id.et_departamento);
        btn_departamento = findViewById(R.id.btn_departamento);
        et_setor = findViewById(R.id.et_setor);
        btn_setor = findViewById(R.id.btn_setor);
        et_centro = findViewById(R.id.et_centro);
        btn_centro = findViewById(R.id.btn_centro);
        btn_imprimir = findViewById(R.id.btn_imprimir);

        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });

        // The user is read before any save can happen; both save methods take its client id and
        // auth token from it.
        usuario = Utils.get_usuario(getBaseContext());

        if (getIntent().getExtras() != null) {
            ativo = getIntent().getExtras().getParcelable(getString(R.string.model));
        }
        // This must run after all the findViewById calls above, because it writes into those
        // views.
        carrega_dados();
        switch_hori.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Turning the switch off hides the horimetro row and clears both its text and its
              // id, so the next save sends no horimetro parameters.
              if (switch_hori.isChecked()) {
                  ll_horimetro.setVisibility(View.VISIBLE);
              } else {
                  ll_horimetro.setVisibility(View.GONE);
                  et_horimetro.setText(null);
                  id_horimetro = 0;
              }
            }
        });
        btn_salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // valida runs first, so nothing is sent while either required field is empty. A
                // loaded asset is edited and a missing one is created.
                if (valida()) {
                    if (ativo != null) {
                        editar_ativo();
                    } else {
                        cadastrar_ativo();
                    }
                }
            }
        });
        btn_imprimir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors while writing the image are only printed, and the user sees no message.
                try {
                    compartilhar();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        botoes_busca();
    }

    /**
     * Copies the passed asset into the form, joining each link as "code - name"; for example, code
     * "D1" and name "Sales" give "D1 - Sales". A link's text is set only when its code is not
     * null, but its id is copied either way.
     */
    public void carrega_dados() {
        if (ativo != null) {
            et_codigo.setText(ativo.getCodigo());
            et_descricao.setText(ativo.getDescricao());

            et_horimetro.setText(ativo.getHori_dsc());


            if (ativo.getDept_codigo() != null) {
                String dept_name = ativo.getDept_codigo()+ " - " + ativo.getDept_name();
                et_departamento.setText(dept_name);
            }
            id_departamento = ativo.getId_departamento();

            if (ativo.getSet_codigo() != null) {
                String set_name = ativo.getSet_codigo()+ " - " + ativo.getSet_desc() ;
                et_setor.setText(set_name);
            }
            id_setor = ativo.getId_setor();

            if (ativo.getCentro_codigo() != null) {
                String centro_name = ativo.getCentro_codigo() + " - " + ativo.getCentro_desc() ;
                et_centro.setText(centro_name);
            }
            id_centro = ativo.getId_centro();

            id_horimetro = ativo.getId_horimetro();

            // The horimetro row is shown and its switch turned on only when the asset has a
            // horimetro description; otherwise both keep their layout state.
            if (ativo.getHori_dsc() != null) {
                ll_horimetro.setVisibility(View.VISIBLE);
                switch_hori.setChecked(true);
            }
            // Only the exact value "S" turns the active switch on, and any other value turns it
            // off.
            if (ativo.getAtivo().equals("S")) {
                switch_ativo.setChecked(true);
            } else {
                switch_ativo.setChecked(false);
            }
            gerar_qrcode();
        } else {
            // A new asset has no code to encode yet, so the QR area is hidden and the asset starts
            // out active.
            ll_qrcode.setVisibility(View.GONE);
            switch_ativo.setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like the back key; super is still called and its result is returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the form as an edit of the loaded asset, including its id. The save button calls it
     * only when ativo is not null.
     */
    public void editar_ativo() {
        String str_codigo, str_descricao, str_ativo, str_hori, id_horimetro_send = "", vinculos = "";
        JSONObject jobject;
        // Starts at 2, so if the request or the status lookup throws, the check at the end keeps
        // the screen open.
        int resultado = 2;

        str_codigo = et_codigo.getText().toString();
        str_descricao = et_descricao.getText().toString();
        str_hori = et_horimetro.getText().toString();

        if (switch_ativo.isChecked()) {
            str_ativo = "S";
        } else { str_ativo = "N"; }

        // The user cannot dismiss the dialog; the finally block closes it whether the request
        // returns or throws.
        pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.AGUARDE));
        pd.show();

        RetrieveHttp retrieveHttp = new RetrieveHttp();

        // Horimetro parameters are added only when an id is selected, and the description is
        // URL-encoded. For example, id 5 with text "Motor A" adds
        // "&id_horimetro=5&hori_dsc=Motor%20A".
        if (id_horimetro != 0) {
            id_horimetro_send = "&id_horimetro="+id_horimetro;
            id_horimetro_send += "&hori_dsc="+Uri.encode(str_hori);
        }

        // Any link whose id is 0 is left out. For example, a form with only setor 7 selected gives
        // vinculos "&id_setor=7".
        if (id_departamento != 0) {
            vinculos += "&id_departamento="+ id_departamento;
        }
        if (id_setor != 0) {
            vinculos += "&id_setor="+ id_setor;
        }
        if (id_centro != 0) {
            vinculos += "&id_centro="+ id_centro;
        }

        String url = getString(R.string.servidor_key)+"/ativos/editar_ativo";
        // Code and description are encoded, while active goes as a plain "S" or "N". The horimetro
        // and link fragments are appended last, each already starting with "&".
        String params = "id="+ativo.getId()+
                "&codigo="+Uri.encode(str_codigo)+
                "&descricao="+Uri.encode(str_descricao)+
                "&ativo="+str_ativo+
                "&id_cliente="+usuario.getId_cliente()+id_horimetro_send+vinculos;

        String msg = getString(R.string.erro_servidor);
        try {
            // The code waits for the reply through get(). Its status field is then cast to Integer
            // and picks the message text for the edit action, into which the ativos label is
            // formatted.
            jobject = retrieveHttp.execute(url, "POST", params, usuario.getAuth_token()).get();
            System.out.println(jobject);
            resultado = (Integer) jobject.get("status");
            msg = Utils.retornaString(resultado, "editar", getBaseContext());
            msg = String.format(msg, getString(R.string.ativos));
        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        } finally {
            pd.dismiss();
        }

        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        // On failure msg is still erro_servidor, and the form stays open for another try.
        if (resultado < 2) {
            finish();
        }
    }
    
    /**
     * Follows the same flow as editar_ativo but posts to cadastrar_ativo without an asset id; the
     * server reply alone decides success.
     */
    public void cadastrar_ativo(){
        String str_codigo, str_descricao, str_ativo, str_hori, id_horimetro_send = "", vinculos = "";
        JSONObject jobject;
        int resultado = 2;

        str_codigo = et_codigo.getText().toString();
        str_descricao = et_descricao.getText().toString();
        str_hori = et_horimetro.getText().toString();

        if (switch_ativo.isChecked()) {
            str_ativo = "S";
        } else { str_ativo = "N"; }

        pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.AGUARDE));
        pd.show();

        RetrieveHttp retrieveHttp = new RetrieveHttp();

        if (id_horimetro != 0) {
            id_horimetro_send = "&id_horimetro="+id_horimetro;
            id_horimetro_send += "&hori_dsc="+Uri.encode(str_hori);
        }
        if (id_departamento != 0) {
            vinculos += "&id_departamento="+ id_departamento;
        }
        if (id_setor != 0) {
            vinculos += "&id_setor="+ id_setor;
        }
        if (id_centro != 0) {
            vinculos += "&id_centro="+ id_centro;
        }

        String url = getString(R.string.servidor_key)+"/ativos/cadastrar_ativo";
        // For example, client 3, code "A 1", description "Pump", active and no links give
        // "id_cliente=3&codigo=A%201&descricao=Pump&ativo=S".
        String params = "id_cliente="+usuario.getId_cliente()+
                "&codigo="+Uri.encode(str_codigo)+
                "&descricao="+Uri.encode(str_descricao)+
                "&ativo="+str_ativo+id_horimetro_send+vinculos;

        String msg = getString(R.string.erro_servidor);
        try {
            jobject = retrieveHttp.execute(url, "POST", params, usuario.getAuth_token()).get();
            System.out.println(jobject);
            resultado = (Integer) jobject.get("status");
            msg = Utils.retornaString(resultado, "cadastrar", getBaseContext());
            msg = String.format(msg, getString(R.string.ativos));
        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        } finally {
            pd.dismiss();
        }

        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        // Status 0 or 1 closes the screen. Status 2 or higher, or any caught exception, keeps the
        // filled form open for another attempt.
        if (resultado < 2) {
            finish();
        }
    }

    /**
     * Checks both fields without stopping at the first failure, so both errors can show at once.
     * Only an empty string fails, so a field holding just spaces passes.
     */
    public boolean valida() {
        Boolean valido = true;
        
        if (et_codigo.getText().toString().isEmpty()) {
            String msg = String.format(getString(R.string.campo_vazio), getString(R.string.codigo));
            et_codigo.setError(msg);
            valido = false;
        }
        if (et_descricao.getText().toString().isEmpty()) {
            String msg = String.format(getString(R.string.campo_vazio), getString(R.string.descricao));
            et_descricao.setError(msg);
            valido = false;
        }
        return valido;
    }

    /**
     * The link fields open their search screens, while the buttons beside departamento, setor and
     * centro clear that link. Horimetro is different: both its button and its field open the
     * search.
     */
    public void botoes_busca() {
        btn_horimetro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AtivoActivity.this,  QueryHorimetroActivity.class);
                // All four searches share request code 200. onActivityResult tells them apart by
                // the type_query extra, not by the code.
                startActivityForResult(intent,200);
            }
        });

        et_horimetro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AtivoActivity.this,  QueryHorimetroActivity.class);
                startActivityForResult(intent,200);
            }
        });
        btn_departamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the id to 0 makes the next save leave out id_departamento; the setor
                // and centro clear buttons work the same way.
                et_departamento.setText("");
                id_departamento = 0;
            }
        });

        et_departamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AtivoActivity.this, QueryDepartamentoActivity.class);
                startActivityForResult(intent,200);
            }
        });

        btn_setor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_setor.setText("");
                id_setor = 0;
            }
        });

        et_setor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AtivoActivity.this, QuerySetorActivity.class);
                startActivityForResult(intent,200);
            }
        });

        btn_centro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_centro.setText("");
                id_centro = 0;
            }
        });

        et_centro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AtivoActivity.this, QueryCentroActivity.class);
                startActivityForResult(intent,200);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled searches, other request codes and null data are ignored.
        if (resultCode == RESULT_OK && requestCode == 200 && data!=null) {
            String type_query = data.getExtras().getString(getString(R.string.type_query));
            int id_query = data.getExtras().getInt(getString(R.string.id_query));
            String dsc_query = data.getExtras().getString(getString(R.string.dsc_query));

            int query_operation = -1;

            // Maps the returned type string to an operation number that the second switch acts on.
            switch (type_query) {
                case "horimetro":
                    query_operation = 0;
                    break;
                case "departamento":
                    query_operation = 1;
                    break;
                case "setor":
                    query_operation = 2;
                    break;
                case "centro":
                    query_operation =3;
                    break;
            }


            // An unknown type_query leaves query_operation at -1, so no case matches and no field
            // changes.
            switch (query_operation) {
                case 0:
                    et_horimetro.setText(dsc_query);
                    id_horimetro = id_query;
                    break;
                // A centro result also carries its departamento and setor, so picking a centro
                // overwrites all three links with the ids and texts it returns.
                case 3:

                    String dept_query = data.getExtras().getString(getString(R.string.dept_dsc));
                    int dept_id = data.getExtras().getInt(getString(R.string.dept_id));

                    String set_query = data.getExtras().getString(getString(R.string.set_dsc));
                    int set_id = data.getExtras().getInt(getString(R.string.set_id));

                    et_centro.setText(dsc_query);
                    id_centro= id_query;

                    et_departamento.setText(dept_query);
                    id_departamento = dept_id;

                    et_setor.setText(set_query);
                    id_setor = set_id;
                    break;

                // A setor result also carries its departamento and overwrites it, leaving the
                // centro link as it was.
                case 2:

                    String dept_query2 = data.getExtras().getString(getString(R.string.dept_dsc));
                    int dept_id2 = data.getExtras().getInt(getString(R.string.dept_id));

                    et_setor.setText(dsc_query);
                    id_setor = id_query;

                    et_departamento.setText(dept_query2);
                    id_departamento = dept_id2;
                    break;

                // A departamento result changes only the departamento link and leaves setor and
                // centro as they were.
                case 1:
                    et_departamento.setText(dsc_query);
                    id_departamento = id_query;
                    break;
            }
        }
    }

    /**
     * Encodes the asset code into a 512 by 512 QR matrix and copies it into an RGB_565 bitmap,
     * with set cells in black and the rest in white. The bitmap is then shown in iv_qrcode. It
     * reads ativo, so it is reached only from carrega_dados when an asset is loaded.
     */
    public void gerar_qrcode() {
        QRCodeWriter writer = new QRCodeWriter();
        try {
            BitMatrix bitMatrix = writer.encode(ativo.getCodigo(), BarcodeFormat.QR_CODE, 512, 512);
            // The size is read back from the matrix rather than assumed. At 512 by 512, the loops
            // make 262,144 setPixel calls.
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ImageView imageView = findViewById(R.id.iv_qrcode);
            imageView.setImageBitmap(bmp);

        } catch (WriterException e) {
            // On an encoding failure, the error is only printed and bmp keeps its earlier value,
            // which is null on the first call.
            e.printStackTrace();
        }
    }

    /**
     * Without write permission, the method only asks for both storage permissions with request
     * code 1 and returns without sharing, so the user must tap again after granting.
     */
    public void compartilhar() throws IOException {
        String [] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else {
            // The file is named after the asset code at the root of external storage; code "A01"
            // gives ".../A01.png". FileOutputStream replaces any existing file with that name.
            String path = Environment.getExternalStorageDirectory() + "/" + ativo.getCodigo() + ".png";
            File f = new File(path);
            OutputStream outStream = new FileOutputStream(f);
            // bmp is set only by gerar_qrcode, which carrega_dados calls only when editing an
            // existing asset. PNG is lossless, so the 85 quality value has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 85, outStream);
            outStream.flush();
            outStream.close();
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
            share.putExtra(Intent.EXTRA_SUBJECT, "QrCode: " + ativo.getCodigo());
            startActivity(Intent.createChooser(share, getString(R.string.compartilhar_como)));
        }
    }
}
