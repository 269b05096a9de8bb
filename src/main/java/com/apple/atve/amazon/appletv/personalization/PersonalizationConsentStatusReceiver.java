package com.apple.atve.amazon.appletv.personalization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import consent.ConsentListener;
import logging.Logger;

/**
 * Receives the personalization consent broadcast and forwards the flag to the listener shared by
 * all instances.
 */
public class PersonalizationConsentStatusReceiver extends BroadcastReceiver
{

    private static ConsentListener listener;
    /**
     * Holds the last value this receiver instance saw.
     */
    private boolean consented = false;

    /**
     * Method to set the listener.
     * @param aListener to be updated when the status of personalization consent changes.
     * The listener is shared by all receivers; calling this again replaces it.
     */
    public void setConsentListener(ConsentListener aListener)
    {
        PersonalizationConsentStatusReceiver.listener = aListener;
    }

    // Receives the personalization consent status broadcast.

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String extrasKey = "com.amazon.tv.developer.dataservice.extras.CUSTOMER_HAS_CONSENTED_TO_CONTENT_PERSONALIZATION";

        if(intent != null) {
            // A missing extra counts as no consent, the same as a null intent.
            consented = intent.getBooleanExtra(extrasKey, false);
        } else {
            consented = false;
        }

        Logger.info("AmazonUserConsent", "Amazon personalization user consent:" + consented);
        // send the status to the listener
        listener.onConsentChanged(consented);
    }

}
