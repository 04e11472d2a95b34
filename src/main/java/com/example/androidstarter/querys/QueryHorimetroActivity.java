/*
 * Shows a paged, scrollable list of Horimetro records fetched from the server for the signed-in
 * user's client, and hands the tapped record back to the calling activity. onCreate wires the
 * views and a scroll listener, onResume resets paging and loads page 0, and reaching the bottom of
 * the list loads the next page. load appends each page's parsed records to the list field it
 * shares with the adapter, then creates or refreshes that adapter. Tapping a row sets RESULT_OK
 * with the record's type, id and description as extras and finishes.
 */
package com.example.androidstarter.querys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.androidstarter.R;
import com.example.androidstarter.models.Horimetro;
import com.example.androidstarter.models.Usuario;
import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryHorimetroActivity extends AppCompatActivity {

    private Gson gson = new Gson();
    private Usuario usuario;

    /**
     * Shared with the adapter: onResume replaces it with a fresh list, and load appends each
     * fetched page to it.
     */
    private List<Horimetro> list;
    private RecyclerView recyclerView;
    private FloatingActionButton btn;
    private HorimetroAdapter adapter;

    /**
     * Zero-based page index sent as the page query parameter; end stops scroll-triggered loads
     * after a request that does not return status 1.
     */
    private int page = 0;
    private Boolean end = false;


    private LinearLayout ll_pesquisa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lista);

        ll_pesquisa = findViewById(R.id.ll_pesquisa);
        // The search bar in the shared layout is hidden because this list has no filter.
        ll_pesquisa.setVisibility(View.GONE);

        // usuario may be null; each load call is guarded by a null check because load reads the
        // client id and auth token from it.
        usuario = Utils.get_usuario(getBaseContext());

        //Exibir setinha de retorno no toolbar
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false only at the bottom, and requiring the idle state
                // means one load per stop rather than one per scroll frame.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE && !end && usuario != null){
                    page ++;
                    load();
                }

            }
        });

        btn = findViewById(R.id.fb_add);





        // The add button in the shared layout is hidden, so this screen only picks an existing
        // record.
        btn.setVisibility(View.GONE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and on every return, so the list is always rebuilt from page 0;
        // after scrolling to page 3 and coming back, only page 0 is reloaded.
        page = 0;
        end = false;
        list = new ArrayList<Horimetro>();
        if(usuario != null){
            load();
        }
    }

    public void load(){
        super.onResume();
        // The loading indicator is shown before the request and hidden in the finally block, so it
        // also disappears when the request throws.
        Utils.showPaginationLoading(getWindow().getDecorView());
        JSONArray array;
        JSONObject response = null;
        array = new JSONArray();
        RetrieveHttp retrieveHttp = new RetrieveHttp();

        // Defaults to 2 so that a request that throws, or a response without a readable status,
        // falls into the failure branch below.
        int status = 2;
        String msg;

        try {
            //get json


            response = retrieveHttp.execute(getString(R.string.servidor_hori) + "/get_horimetros" + "?page="+page+
                            "&id_cliente="+usuario.getId_cliente()+ "&ativo=S", "GET", "",
                    usuario.getAuth_token()).get();

            status = (int) response.get("status");
            msg = (String) response.get("message");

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

            // Any status other than 1, including the default 2, moves page back to the last loaded
            // page and sets end. For example, if page 2 fails, page returns to 1 and no more
            // scroll loads happen.
            if (status == 1){
                //Success
                array = (JSONArray) response.get("data");
                if (array != null){
                    // The TypeToken keeps the generic element type so Gson builds a
                    // List<Horimetro> rather than untyped maps.
                    Type listType = new com.google.gson.reflect.TypeToken<List<Horimetro>>(){}.getType();
                    List<Horimetro> novaListaHorimetros = gson.fromJson(array.toString(), listType);
                    // Records are appended rather than replaced, so the list holds every page
                    // loaded since the last reset.
                    for (Horimetro horimetro : novaListaHorimetros){
                        list.add(horimetro);

                    }
                }
            }else{
                //Fail
                page--;
                end = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println(response);

        // The first load creates the adapter around the list; later loads point it at the current
        // list, which may be a new instance after onResume, and notify it.
        if (adapter == null){
            adapter = new HorimetroAdapter(getApplicationContext(), list);
            recyclerView.setAdapter(adapter);
        }else{
            adapter.list = list;
            // Targets position page * 10 + 1, e.g. 11 after page 1, just past the first ten rows.
            recyclerView.smoothScrollToPosition(page * 10 + 1);

            adapter.notifyDataSetChanged();
        }
    }



    //Adapter referente a Activity.
    private class HorimetroAdapter extends RecyclerView.Adapter<HorimetroAdapter.HorimetroViewHolder>{

        private List<Horimetro> list;
        private Context context;

        class HorimetroViewHolder extends RecyclerView.ViewHolder{

            private TextView codTextView;
            private TextView nomeTextView;
            private ImageView imageView;

            /**Construtor*/
            HorimetroViewHolder(View itemView){
                super(itemView);
                this.codTextView = itemView.findViewById(R.id.item_codTextView);
                this.nomeTextView = itemView.findViewById(R.id.item_nomeTextView);
                this.imageView = itemView.findViewById(R.id.item_imageView);

                //Definindo imagem
                this.imageView.setImageResource(R.drawable.hori_logo);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent returnIntent = new Intent();

                        // getAdapterPosition gives the row's current position, which picks the
                        // tapped record out of the adapter's list.
                        int id = list.get(getAdapterPosition()).getId();
                        String dsc = list.get(getAdapterPosition()).getDescricao();
                        returnIntent.putExtra(getString(R.string.type_query), "horimetro");
                        returnIntent.putExtra(getString(R.string.id_query), id);
                        returnIntent.putExtra(getString(R.string.dsc_query), dsc);
                        // Extras are keyed by string resources, so the caller must read them with
                        // the same resource keys.
                        setResult(Activity.RESULT_OK,returnIntent);
                        finish();
                    }
                });

            }

        }

        /**Construtor*/
        HorimetroAdapter(Context context,List<Horimetro> list){
            this.context = context;
            this.list = list;
        }

        /**
         * Will be called as many times as necessary to fill the screen.
         */
        @Override
        public HorimetroViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            //Connect this adapter with other xml
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            //Return the view being build
            return new HorimetroViewHolder(view);
        }

        /**
         * Modified ViewHolder just to insert data
         */
        @Override
        public void onBindViewHolder(HorimetroViewHolder holder, int position) {
            //holder referent to the screen
            //Get the current data from the ArrayList
            Horimetro horimetro = list.get(position);
            // Each line is prefixed with its localized label, e.g. "<mac label>: <mac value>".
            holder.codTextView.setText(getString(R.string.mac) + ": " + horimetro.getMac());
            holder.nomeTextView.setText(getString(R.string.descricao) + ": " + horimetro.getDescricao());

        }

        /**
         * Used by Adapter to know how many times will call the OnBindViewHolder
         */
        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // The toolbar's home arrow acts the same as the back button.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
