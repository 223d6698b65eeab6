package sun.net.www.protocol.chttps;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class CHttpsURLConnection extends URLConnection {
    /**
     * Constructs a URL connection to the specified URL. A connection to
     * the object referenced by the URL is not created.
     *
     * @param url the specified URL.
     */
    protected CHttpsURLConnection(URL url ) {
        // Only stores the URL; nothing is opened.
        super(url);
    }

    

    /**
     * connect() has no effect for this class.
     */
    @Override
    public void connect() throws IOException {
    }
}
