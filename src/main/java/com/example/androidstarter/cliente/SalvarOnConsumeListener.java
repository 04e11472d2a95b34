/*
 * Billing consume callback that registers the client once a consume succeeds: on response code OK
 * it calls salvar on the ClienteActivity passed to its constructor, and any other code does
 * nothing.
 */
package com.example.androidstarter.cliente;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

class SalvarOnConsumeListener implements ConsumeResponseListener {
    final ClienteActivity cliente;

    SalvarOnConsumeListener(ClienteActivity cliente) {
        this.cliente = cliente;
    }

    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            cliente.salvar();
    }
}
