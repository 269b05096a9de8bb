/*
 * Calls each request method of IapNotAvailableHandler and keeps the id each returns. It checks
 * that nothing reaches the engine trace during the calls. After the loopers run, it expects one
 * answer per request in call order, each carrying its id.
 */
package com.apple.atve.iap;

import android.os.Looper;

import app.core.LunaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import support.Trace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IapNotAvailableHandlerTest {
    @Test
    public void everyRequestIsAnsweredAsNotSupported() {
        IapNotAvailableHandler handler = new IapNotAvailableHandler();
        Trace trace = Trace.start();

        String user = handler.getUserDataAsync();
        String products = handler.getProductDataAsync(new String[] {"sku.monthly"});
        String purchase = handler.purchase(2, "sku.monthly", "1");
        String updates = handler.getPurchaseUpdatesAsync(0);
        // An empty trace here shows the answers are delivered later, not inside the calls.
        assertEquals(List.of(), trace.lines());

        // The main looper is advanced a full second so delayed posts run; the background looper is
        // drained after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(LunaApplication.getBackgroundLooper()).idle();

        // The purchase is answered through onPurchaseUpdatesResponse, the same callback as the
        // updates request, with an empty receipt list.
        assertEquals(List.of("onUserDataResponse " + user + " 2 {userId=,location=}",
                "onProductDataResponse " + products + " 2 [none] \"emptyJson\":\"\"",
                "onPurchaseUpdatesResponse " + purchase + " 4 {userId=,location=} []",
                "onPurchaseUpdatesResponse " + updates + " 4 {userId=,location=} []"), trace.lines());
    }
}
