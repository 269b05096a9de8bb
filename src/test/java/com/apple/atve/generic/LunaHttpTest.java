/*
 * Checks that LunaHttp and HttpConnection, given a plain http URL, return without throwing and
 * leave getConnection null.
 */
package com.apple.atve.generic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LunaHttpTest {
    @Test
    public void aPlainHttpUrlIsDroppedInsteadOfThrown() {
        // Only https is sent; opening a plain http URL makes no connection yet.
        LunaHttp lunaHttp = new LunaHttp();
        lunaHttp.sendHttpRequest("GET", "http://localhost/shelf", null, null, 100, 100);
        assertNull(lunaHttp.getConnection());

        // HttpConnection receives the same arguments as LunaHttp above and is expected to give the
        // same result.
        HttpConnection connection = new HttpConnection();
        connection.sendRequest("GET", "http://localhost/shelf", null, null, 100, 100);
        assertNull(connection.getConnection());
    }
}
