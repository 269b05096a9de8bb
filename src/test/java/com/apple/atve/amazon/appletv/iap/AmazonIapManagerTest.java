/*
 * Drives AmazonIapManager against the test Store and checks, through Trace, which engine callbacks
 * each request produces and what they carry. Each request method returns an id string that the
 * matching callback line echoes, so the expected lines are built from those return values.
 * Responses wait on the main looper, so each test calls idle before reading the trace. The tests
 * cover an empty store, a store holding one product and one receipt, and arguments refused before
 * any request is made.
 */
package com.apple.atve.amazon.appletv.iap;

import android.os.Looper;

import com.amazon.device.iap.Store;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.apple.atve.amazon.appletv.App;
import com.apple.atve.amazon.appletv.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import host.Device;
import support.Host;
import support.Trace;
import support.Waiting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AmazonIapManagerTest {
    private AmazonIapManager manager;
    private Trace trace;

    @Before
    public void setUp() {
        // Device, activity and Store state are reset before the manager exists, and the trace
        // starts only after the app reaches STATE_RUNNING, so the lines the tests count begin
        // after start-up.
        Device.setUp();
        Host.resetMainActivity();
        Store.reset();
        manager = new AmazonIapManager();
        manager.initialize(Robolectric.buildActivity(MainActivity.class).create().get());
        Waiting.until(() -> App.getApp().state == App.AppState.STATE_RUNNING);
        trace = Trace.start();
    }

    /**
     * Runs every task queued on the main looper; the tests read callbacks only after this has
     * drained the queue.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theStoreAnswersACustomerWhoHasPaidForNothing() {
        idle();
        // Once start-up work has run, the IAPAmazon log reports NOT_LICENSED for a store where
        // nothing was bought.
        assertTrue(ShadowLog.getLogsForTag("IAPAmazon").stream().anyMatch(log -> log.msg.contains("NOT_LICENSED")));

        String user = manager.getUserDataAsync();
        String products = manager.getProductDataAsync(new String[] {"sku.monthly", "sku.yearly", "sku.monthly"});
        String purchase = manager.purchase(2, "sku.monthly", null);
        String updates = manager.getPurchaseUpdatesAsync(0);
        String modify = manager.modifyPurchase(2, "sku.yearly", null, 1);
        manager.acknowledgePurchase("receipt-1", 1);
        idle();

        List<String> lines = trace.lines();
        // Five lines from six calls: user data, product data, and one purchase-update response
        // each for purchase, getPurchaseUpdatesAsync and modifyPurchase; acknowledgePurchase adds
        // none.
        assertEquals(5, lines.size());
        // The userId is 36 lowercase hex digits and hyphens, the UUID text form, and location is
        // the default locale's country, e.g. US for en_US.
        assertTrue(lines.get(0), lines.get(0).matches("onUserDataResponse " + user + " 0 \\{userId=[0-9a-f-]{36},location="
                + Locale.getDefault().getCountry() + "}"));
        assertTrue(lines.get(1), lines.get(1).startsWith("onProductDataResponse " + products + " 0 ["));
        assertTrue(lines.get(1), lines.get(1).contains("sku.monthly") && lines.get(1).contains("sku.yearly"));
        // purchase answers with status 1 and a one-element list holding null, while the plain
        // updates request gets status 0 and an empty list.
        assertTrue(lines.get(2), lines.get(2).startsWith("onPurchaseUpdatesResponse " + purchase + " 1 {userId="));
        assertTrue(lines.get(2), lines.get(2).endsWith("} [null]"));
        assertTrue(lines.get(3), lines.get(3).startsWith("onPurchaseUpdatesResponse " + updates + " 0 {userId="));
        assertTrue(lines.get(3), lines.get(3).endsWith("} []"));
        assertTrue(lines.get(4), lines.get(4).startsWith("onPurchaseUpdatesResponse " + modify + " 1 {userId="));
        // The acknowledgement still reaches the Store, which records UNAVAILABLE for receipt-1.
        assertEquals(FulfillmentResult.UNAVAILABLE, Store.fulfilment("receipt-1"));
    }

    @Test
    public void aSoldProductAndAPaidSubscriptionsReceiptReachTheEngine() {
        Store.addProduct(new Product("sku.monthly", ProductType.SUBSCRIPTION, "Monthly", "4.99"));
        String products = manager.getProductDataAsync(new String[] {"sku.monthly", "sku.gone"});
        // The receipt's cancel and deferred dates are null; the expected line shows them as 0, and
        // purchaseDate as the raw millisecond value.
        Store.addReceipt(new Receipt("receipt-9", "sku.monthly", ProductType.SUBSCRIPTION, new Date(1700000000000L), null,
                null, null, "sku.monthly.term"));
        String updates = manager.getPurchaseUpdatesAsync(0);
        idle();

        // Unknown SKUs come first in brackets, here [sku.gone], then a JSON object keyed by SKU
        // with each found product's sku, productType, title and price.
        assertEquals(List.of("onProductDataResponse " + products + " 0 [sku.gone] {\"sku.monthly\":{\"sku\":\"sku.monthly\","
                + "\"productType\":\"SUBSCRIPTION\",\"title\":\"Monthly\",\"price\":\"4.99\"}}"), trace.calls("onProductDataResponse"));
        String line = trace.calls("onPurchaseUpdatesResponse").get(0);
        assertTrue(line, line.startsWith("onPurchaseUpdatesResponse " + updates + " 0 {userId="));
        // productType=2 is how the line encodes ProductType.SUBSCRIPTION; termProductCode comes
        // from the Receipt's last argument.
        assertTrue(line, line.endsWith(" [{productCode=sku.monthly,receiptId=receipt-9,purchaseDate=1700000000000,productType=2,"
                + "cancelDate=0,deferredDate=0,deferredProductCode=null,termProductCode=sku.monthly.term}]"));
    }

    @Test
    public void badArgumentsAreRefused() {
        // Each call throws: an empty SKU array, 0 as purchase's first argument, an empty SKU,
        // modifyPurchase with (1, …, 0) or (2, …, 2), 2 for the updates flag and 3 for the
        // acknowledgement.
        assertThrows(IllegalArgumentException.class, () -> manager.getProductDataAsync(new String[0]));
        assertThrows(IllegalArgumentException.class, () -> manager.purchase(0, "sku.pack", null));
        assertThrows(IllegalArgumentException.class, () -> manager.purchase(2, "", null));
        assertThrows(IllegalArgumentException.class, () -> manager.modifyPurchase(1, "sku.monthly", null, 0));
        assertThrows(IllegalArgumentException.class, () -> manager.modifyPurchase(2, "sku.monthly", null, 2));
        assertThrows(IllegalArgumentException.class, () -> manager.getPurchaseUpdatesAsync(2));
        assertThrows(IllegalArgumentException.class, () -> manager.acknowledgePurchase("receipt-1", 3));
        // An empty trace after idle shows that no refused call queued a request.
        idle();
        assertEquals(List.of(), trace.lines());
    }
}
