// The server replacement (stubs/server): one local HTTP server that stands in for the store
// server (with its account, notification/tracking and place-name services) and for the print
// server ("GPS", under /prod/), and the photo services of the picker's cloud tabs (PhotoServices,
// under /photos/). start(port) starts it (port 0: a free port) and points the app's
// base-URL settings (system properties) at it; main starts it from the command line.
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public final class StubServers {
    /** The system properties the app reads its base URLs from. */
    public static final String[] URL_PROPERTIES = {
            "puppibook.store.url", "puppibook.shop.url", "puppibook.imp.url", "puppibook.placenames.url", "puppibook.gps.url"};

    private static StubServers running;
    /** The port last used: a restart in the same JVM takes it again, so clients made earlier still reach it. */
    private static int lastPort;

    final HttpServer server;
    final StoreServer store;
    final PrintServer print;
    final PhotoServices photos = new PhotoServices();
    public final String baseUrl;

    private StubServers(int port) throws IOException {
        Catalogue catalogue = Catalogue.load();
        File dir = Files.createTempDirectory("print-server").toFile();
        dir.deleteOnExit();
        store = new StoreServer(catalogue);
        print = new PrintServer(catalogue, dir);
        store.print = print;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        store.baseUrl = baseUrl;
        print.baseUrl = baseUrl + "prod/";
        photos.baseUrl = baseUrl + "photos/";
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
                Http h;
                if (path.startsWith("prod/")) {
                    h = print.handle(new Http(exchange, path.substring(5)));
                } else if (path.startsWith("photos/")) {
                    h = photos.handle(new Http(exchange, path.substring(7)));
                } else {
                    h = store.handle(new Http(exchange, path));
                }
                h.flush();
            } catch (RuntimeException | IOException e) {
                byte[] msg = ("{\"error\":\"" + e.getClass().getSimpleName() + "\"}").getBytes("UTF-8");
                exchange.sendResponseHeaders(500, msg.length);
                exchange.getResponseBody().write(msg);
                exchange.close();
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts the servers once (port 0: a free port), sets the URL properties and returns the base URL. */
    public static synchronized String start(int port) throws IOException {
        if (running == null) {
            if (port == 0 && lastPort > 0) {
                try {
                    running = new StubServers(lastPort);
                } catch (IOException busy) {
                    running = null;
                }
            }
            if (running == null) {
                running = new StubServers(port);
            }
            lastPort = running.server.getAddress().getPort();
        }
        for (String p : URL_PROPERTIES) {
            System.setProperty(p, p.equals("puppibook.gps.url") ? running.baseUrl + "prod/" : running.baseUrl);
        }
        System.setProperty("instagram.auth.url", running.photos.baseUrl + "instagram");
        System.setProperty("instagram.graph.url", running.photos.baseUrl + "instagram");
        System.setProperty("google.photos.url", running.photos.baseUrl + "google");
        return running.baseUrl;
    }

    /** The print lab's step: a book whose files were received is shipped. False when it has none to ship. */
    public static synchronized boolean shipBook(String bookId) {
        return running != null && running.print.ship(bookId);
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    public static void main(String[] args) throws IOException {
        String base = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (String p : URL_PROPERTIES) {
            System.out.println("-D" + p + "=" + System.getProperty(p));
        }
        System.out.println("stub servers at " + base + " (Ctrl-C stops)");
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }
}
