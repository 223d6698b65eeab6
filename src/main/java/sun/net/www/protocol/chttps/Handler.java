/*
 * Handles the chttps scheme by rewriting the URL to https and opening a connection through the
 * normal https handler.
 */
package sun.net.www.protocol.chttps;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends  URLStreamHandler{

  public static final String PROTOCOL = "chttps";

  @Override
  protected URLConnection openConnection(URL u) throws IOException{
    try{
      String realHttpsURIString = u.toURI().toString().replace("chttps://", "https://");
      URL url = new URL(realHttpsURIString);
      return url.openConnection();
    }catch (URISyntaxException use){
      // Wrapped because openConnection may only throw IOException.
      throw new IOException(use);
    }

  }

  public static class CHttpUrlParam{}

}
