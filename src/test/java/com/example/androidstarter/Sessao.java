package com.example.androidstarter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.example.androidstarter.utils.RetrieveHttp;
import com.example.androidstarter.utils.Utils;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * Test helpers: log in through the real login screen, let queued work run, draw a screen, make
 * unique codes and call the server as the stored user.
 */
public final class Sessao {
    private static int n;

    /** A code no other record has. */
    public static String unico(String prefix) {
        return prefix + (++n) + Long.toString(System.nanoTime() % 100000000L, 36);
    }

    /** A request to the server with the stored user's token, as the screens make it. */
    public static JSONObject servidor(String path, String method, String body) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        return new RetrieveHttp().execute(c.getString(R.string.servidor_key) + path, method, body,
                Utils.get_usuario(c).getAuth_token()).get();
    }

    /** Types the e-mail and password into LoginActivity and taps enter; the user is stored on success. */
    public static LoginActivity entrar(String email, String senha) {
        esquecerSnackbar();
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity a = c.get();
        ((EditText) a.findViewById(R.id.et_email)).setText(email);
        ((EditText) a.findViewById(R.id.et_senha)).setText(senha);
        a.findViewById(R.id.btn_entrar).performClick();
        idle();
        return a;
    }

    /**
     * Material's SnackbarManager is a singleton that outlives a test: the last test's bar stays
     * "current" (its timeout went with that test's looper), so a new bar would only be queued.
     */
    static void esquecerSnackbar() {
        try {
            Field f = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void admin() {
        entrar("admin@exemplo.com", "admin123");
    }

    /** Turns the device on its side, as a user does, and returns the activity then shown. */
    public static <T extends Activity> T deitar(ActivityController<T> c) {
        Configuration deitado = new Configuration(c.get().getResources().getConfiguration());
        deitado.orientation = Configuration.ORIENTATION_LANDSCAPE;
        return c.configurationChange(deitado).get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the view into target/screenshots/NAME.png. */
    public static void foto(View root, String name) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot " + out.getAbsolutePath());
    }
}
