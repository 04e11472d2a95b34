/*
 * Runs the app's first screens in order under Robolectric, passing each started intent on by hand
 * since nothing launches it. The launcher's intent builds LoginActivity, and the click's intent
 * builds MainActivity. NATIVE graphics and the fixed w360dp-h640dp xhdpi qualifiers make foto draw
 * real pixels at a set size.
 */
package com.example.androidstarter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: opens the launcher, which with no stored user shows the login
 * screen, logs in with the seeded administrator and shows the home menu, drawing both screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent toLogin = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup();
        ((EditText) login.get().findViewById(R.id.et_email)).setText("admin@exemplo.com");
        ((EditText) login.get().findViewById(R.id.et_senha)).setText("admin123");
        // Drawn before the click, so the picture shows the typed credentials.
        Sessao.foto(login.get().getWindow().getDecorView(), "login");
        login.get().findViewById(R.id.btn_entrar).performClick();
        // Runs whatever the click queued on the main looper before the started intent is read.
        Sessao.idle();

        Intent toMain = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        // Lets the HomeFragment transaction commit so the home picture is not empty.
        Sessao.idle();
        Sessao.foto(main.getWindow().getDecorView(), "home");
    }
}
