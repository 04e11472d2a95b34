package com.example.androidstarter;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.example.androidstarter.ui.dados.DadosFragment;
import com.example.androidstarter.ui.empresa.EmpresaFragment;
import com.example.androidstarter.ui.home.HomeFragment;
import com.example.androidstarter.ui.redefinir.RedefinirFragment;
import com.example.androidstarter.ui.sobre.SobreFragment;
import com.example.androidstarter.utils.Utils;

/**
 * Launcher. With no stored user it leaves for the login screen; otherwise it hosts the home menu and
 * reaches the company, profile, password and about screens from the action bar's menu. Back on any
 * of those returns home; on home a second back in a row logs out.
 */
public class MainActivity extends AppCompatActivity {

    /** Backs pressed in a row on home; each fragment resets it when it is built. */
    public static int logoutCount = 0;
    /** True while HomeFragment is the fragment shown. */
    public static boolean home = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.get_usuario(this, false) == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            mostrar(new HomeFragment());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_empresa) {
            mostrar(new EmpresaFragment());
        } else if (id == R.id.nav_dados) {
            mostrar(new DadosFragment());
        } else if (id == R.id.nav_redefinir) {
            mostrar(new RedefinirFragment());
        } else if (id == R.id.nav_sobre) {
            mostrar(new SobreFragment());
        } else if (id == R.id.nav_sair) {
            sair();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!home) {
            mostrar(new HomeFragment());
        } else if (++logoutCount > 1) {
            sair();
        }
    }

    private void mostrar(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /** Forgets the stored user and modules and opens the login screen. */
    private void sair() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .remove(getString(R.string.usuario_key))
                .remove(getString(R.string.modulo_key))
                .commit();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
