/*
 * Checks that the chttps URL handler opens an HttpsURLConnection to the same address with the
 * scheme changed to https, keeping host, port, path and query.
 */
package sun.net.www.protocol.chttps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.Test;

class HandlerTest {

    @Test
    void chttpsUrlOpensAsHttpsConnection() throws Exception {
        // The handler is passed to the URL explicitly, and openConnection does not connect, so
        // nothing needs to listen on port 8443.
        URLConnection connection = new URL(null, "chttps://127.0.0.1:8443/api/data?x=1", new Handler()).openConnection();
        assertTrue(connection instanceof HttpsURLConnection, connection.getClass().getName());
        assertEquals("https://127.0.0.1:8443/api/data?x=1", connection.getURL().toString());
    }
}
