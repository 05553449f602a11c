// Part of the server replacement (stubs/server): sends the calls of the client libraries that insist
// on https and their own hosts (the Dropbox SDK, the Facebook SDK) to the photo services'
// replacement (PhotoServices) over plain http on this machine. install() names their hosts
// dropbox.localhost (the app's setting dropbox.host) and graph.facebook.localhost (the Facebook
// SDK's domain), and an https URL to a name "<service>.localhost" goes to
// <store url>photos/<service>/...; every other https URL keeps the JDK's own handler. Their
// connections keep Android's way with a chunked streaming mode on a call that sends no body (the
// Facebook SDK sets it on its GET calls): it is left out, where the JDK would send a body. The
// start command and the tests call install() alike, after StubServers.start.
package stubserver;

import com.facebook.FacebookSdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;

public final class CloudRouting {
    /** Made before the factory is set, so that URLs made against it keep the JDK's https handler. */
    private static final URL JDK_HTTPS = jdkHttps();

    private CloudRouting() {
    }

    private static URL jdkHttps() {
        try {
            return new URL("https://localhost/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void install() {
        System.setProperty("dropbox.host", "dropbox.localhost");
        FacebookSdk.setFacebookDomain("facebook.localhost");
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
        } catch (Error alreadySet) {
            // Set once a JVM; the handler reads the replacement's address at each call.
        }
    }

    private static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return openConnection(url, null);
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            String[] names = url.getHost().split("\\.");
            if (names.length > 1 && names[names.length - 1].equals("localhost")) {
                String base = System.getProperty("puppibook.store.url");
                URL local = new URL(base + "photos/" + names[names.length - 2] + url.getFile());
                return new Connection(url, (HttpURLConnection) local.openConnection());
            }
            URL real = new URL(JDK_HTTPS, url.toExternalForm());
            return proxy == null ? real.openConnection() : real.openConnection(proxy);
        }
    }

    /** A connection to the replacement that sends a body only where one is written. */
    private static final class Connection extends HttpURLConnection {
        private final HttpURLConnection real;
        private int chunkLength = -1;

        Connection(URL url, HttpURLConnection real) {
            super(url);
            this.real = real;
        }

        @Override public void setChunkedStreamingMode(int length) { chunkLength = length; }
        @Override public OutputStream getOutputStream() throws IOException {
            if (chunkLength >= 0) real.setChunkedStreamingMode(chunkLength);
            return real.getOutputStream();
        }
        @Override public void connect() throws IOException { real.connect(); }
        @Override public void disconnect() { real.disconnect(); }
        @Override public boolean usingProxy() { return false; }
        @Override public void setRequestMethod(String method) throws java.net.ProtocolException { real.setRequestMethod(method); }
        @Override public String getRequestMethod() { return real.getRequestMethod(); }
        @Override public void setRequestProperty(String key, String value) { real.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { real.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return real.getRequestProperty(key); }
        @Override public Map<String, List<String>> getRequestProperties() { return real.getRequestProperties(); }
        @Override public void setDoOutput(boolean doOutput) { real.setDoOutput(doOutput); }
        @Override public boolean getDoOutput() { return real.getDoOutput(); }
        @Override public void setDoInput(boolean doInput) { real.setDoInput(doInput); }
        @Override public void setUseCaches(boolean useCaches) { real.setUseCaches(useCaches); }
        @Override public void setConnectTimeout(int timeout) { real.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { real.setReadTimeout(timeout); }
        @Override public void setFixedLengthStreamingMode(int length) { real.setFixedLengthStreamingMode(length); }
        @Override public void setFixedLengthStreamingMode(long length) { real.setFixedLengthStreamingMode(length); }
        @Override public InputStream getInputStream() throws IOException { return real.getInputStream(); }
        @Override public InputStream getErrorStream() { return real.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return real.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return real.getResponseMessage(); }
        @Override public String getHeaderField(String name) { return real.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return real.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return real.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return real.getHeaderFields(); }
        @Override public String getContentType() { return real.getContentType(); }
        @Override public String getContentEncoding() { return real.getContentEncoding(); }
        @Override public int getContentLength() { return real.getContentLength(); }
        @Override public long getContentLengthLong() { return real.getContentLengthLong(); }
    }
}
