/*
 * Checks that the about screen, opened from MainActivity's nav_sobre item, is shown and that the
 * first child of its root view holds the app name.
 */
package com.example.androidstarter.ui.sobre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.androidstarter.MainActivity;
import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SobreFragmentTest {

    @Test
    public void aboutShowsTheAppName() {
        Sessao.admin();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(m).clickMenuItem(R.id.nav_sobre);
        Sessao.idle();
        View v = m.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertTrue(v.isShown());
        TextView titulo = (TextView) ((ViewGroup) v).getChildAt(0);
        assertEquals(m.getString(R.string.app_name), titulo.getText().toString());
    }
}
