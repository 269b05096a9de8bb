package consent;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.apple.atve.amazon.appletv.personalization.PersonalizationConsentStatusReceiver;

import device.DeviceUtils;
import logging.Logger;

/**
 * Keeps whether the customer consented to content personalization. It registers the consent
 * status receiver for the data service's status broadcast and asks the service for the status on
 * refresh; the answer arrives through onConsentChanged.
 */
public class ConsentListener {
    public static final String ACTION_CONSENT_STATUS = "com.amazon.tv.developer.dataservice.CONTENT_PERSONALIZATION_CONSENT_STATUS";
    public static final String ACTION_REQUEST_CONSENT_STATUS = "com.amazon.tv.developer.dataservice.REQUEST_CONTENT_PERSONALIZATION_CONSENT_STATUS";
    private static final String DATA_SERVICE_PACKAGE = "com.amazon.tv.developer.dataservice";

    private final Context context;
    private volatile boolean consented = false;

    public ConsentListener(Context context) {
        this.context = context;
        PersonalizationConsentStatusReceiver receiver = new PersonalizationConsentStatusReceiver();
        receiver.setConsentListener(this);
        DeviceUtils.registerReceiverCompat(context, receiver, new IntentFilter(ACTION_CONSENT_STATUS));
    }

    public void refresh() {
        Intent request = new Intent(ACTION_REQUEST_CONSENT_STATUS);
        request.setPackage(DATA_SERVICE_PACKAGE);
        request.putExtra(Intent.EXTRA_PACKAGE_NAME, context.getPackageName());
        context.sendBroadcast(request);
    }

    public void onConsentChanged(boolean consented) {
        Logger.info("AmazonUserConsent", "consent changed: " + consented);
        this.consented = consented;
    }

    public boolean hasConsented() {
        return consented;
    }
}
