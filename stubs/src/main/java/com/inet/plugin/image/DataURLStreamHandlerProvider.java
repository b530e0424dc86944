// Stand-in of the host program's support of data URLs (the host is not available; see README.md): lets
// "data:<type>[;base64],<content>" URLs, as images are handed around, be opened like any other URL.
package com.inet.plugin.image;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Installed for the whole JVM by the stand-in host's start (Launcher), whatever class loader loaded the host.
 */
public class DataURLStreamHandlerProvider extends URLStreamHandlerProvider {

    @Override
    public URLStreamHandler createURLStreamHandler( String protocol ) {
        if( !"data".equals( protocol ) ) {
            return null;
        }
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection( URL url ) throws MalformedURLException {
                String text = url.toExternalForm().substring( "data:".length() );
                int comma = text.indexOf( ',' );
                if( comma < 0 ) {
                    throw new MalformedURLException( "A data URL needs a comma: " + url );
                }
                String meta = text.substring( 0, comma );
                String content = text.substring( comma + 1 );
                byte[] bytes = meta.endsWith( ";base64" ) ? Base64.getDecoder().decode( content )
                                : URLDecoder.decode( content, StandardCharsets.UTF_8 ).getBytes( StandardCharsets.UTF_8 );
                String type = meta.endsWith( ";base64" ) ? meta.substring( 0, meta.length() - ";base64".length() ) : meta;
                return new URLConnection( url ) {
                    @Override
                    public void connect() {
                        connected = true;
                    }

                    @Override
                    public InputStream getInputStream() {
                        return new ByteArrayInputStream( bytes );
                    }

                    @Override
                    public String getContentType() {
                        return type.isEmpty() ? "text/plain" : type;
                    }

                    @Override
                    public int getContentLength() {
                        return bytes.length;
                    }
                };
            }
        };
    }
}
