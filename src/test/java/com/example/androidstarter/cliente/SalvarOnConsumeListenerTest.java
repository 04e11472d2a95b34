/*
 * Checks that SalvarOnConsumeListener submits the sign-up form only when a purchase consume reply
 * is OK. A filled ClienteActivity is handed to the listener, then three non-OK codes are sent, and
 * no toast, navigation or account may follow. The login attempt confirms that no account was
 * created. A single OK reply then saves the form just as the sign-up button does, and the new
 * account can log in.
 */
package com.example.androidstarter.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.example.androidstarter.LoginActivity;
import com.example.androidstarter.MainActivity;
import com.example.androidstarter.R;
import com.example.androidstarter.Sessao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SalvarOnConsumeListenerTest {

    @Test
    public void consumeOkSavesTheSignUpFormOtherCodesDoNothing() {
        ClienteActivity a = Robolectric.buildActivity(ClienteActivity.class).setup().get();
        String email = "compra" + ClienteActivityTest.unico() + "@teste.com";
        ClienteActivityTest.preencher(a, email);
        SalvarOnConsumeListener l = new SalvarOnConsumeListener(a);

        // Each response is followed by idle, so that any work it queued would already show in the
        // toast and intent checks below.
        for (int code : new int[]{BillingResponseCode.USER_CANCELED, BillingResponseCode.ERROR, BillingResponseCode.ITEM_NOT_OWNED}) {
            l.onConsumeResponse(BillingResult.newBuilder().setResponseCode(code).build(), "token");
            Sessao.idle();
        }
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        Sessao.entrar(email, "senha123");
        // The failed login proves that no account exists for that e-mail yet.
        assertEquals(a.getString(R.string.login_email_naocadastrado), ShadowToast.getTextOfLatestToast());

        l.onConsumeResponse(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), "token");
        Sessao.idle();
        assertEquals(String.format(a.getString(R.string.sucesso), a.getString(R.string.usuario)), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        LoginActivity login = Sessao.entrar(email, "senha123");
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
