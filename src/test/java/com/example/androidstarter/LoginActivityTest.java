package com.example.androidstarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void emptyLoginIsRefusedWithFieldErrors() {
        LoginActivity a = Sessao.entrar("", "");
        assertEquals(String.format(a.getString(R.string.campo_vazio), a.getString(R.string.email)),
                ((EditText) a.findViewById(R.id.et_email)).getError().toString());
        assertEquals(String.format(a.getString(R.string.campo_vazio), a.getString(R.string.senha)),
                ((EditText) a.findViewById(R.id.et_senha)).getError().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
