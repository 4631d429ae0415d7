// Stand-in for the network in tests: a URLStreamHandlerFactory for https, set once per JVM, that hands each
// request to the hook Backend.install() keeps in the system properties (the stand-ins of the current
// Robolectric sandbox). A host the hook doesn't answer fails as an unreachable network does.
package gr.raltaren.ixsavel.backend;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.util.function.Function;

public class Https implements URLStreamHandlerFactory {
    static final String HOOK = "ixsavel.backend";

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!protocol.equals("https")) return null;
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) {
                return new Connection(u);
            }
        };
    }

    static class Connection extends HttpURLConnection {
        private byte[] body;

        Connection(URL u) {
            super(u);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void connect() throws IOException {
            if (connected) return;
            Object hook = System.getProperties().get(HOOK);
            Object[] r = hook == null ? null : ((Function<String, Object[]>) hook).apply(url.toString());
            if (r == null) throw new UnknownHostException(url.getHost());
            responseCode = (Integer) r[0];
            body = (byte[]) r[1];
            connected = true;
        }

        @Override
        public int getResponseCode() throws IOException {
            connect();
            return responseCode;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            // getErrorStream keeps the default null here, so an error body is unreadable; a real
            // connection returns it.
            if (responseCode >= 400) throw new IOException("Server returned HTTP response code: " + responseCode + " for URL: " + url);
            return new ByteArrayInputStream(body);
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
