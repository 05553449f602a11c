// Part of the server replacement (stubs/server): the print server ("GPS") the app uploads each
// order's book to. It keeps books in memory and their files in a folder: create and reorder a
// book, register uploads and hand back upload URLs on itself, accept the uploaded files (checking
// the Content-MD5 the app sends against the body and against the registered MD5), register the
// layout and the cover preview, mark assets complete once every registered file but the cover
// preview is in, list a book's files, and answer the app version and the upload region. The
// print lab's step, shipping a book whose files were received, is a call (StubServers.shipBook);
// the store reports each book's state as its book code.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class PrintServer {
    static final class Book {
        final String id;
        final JsonObject request;
        final long createdAt = System.currentTimeMillis() / 1000;
        String reorderedFrom;
        String status = "created";
        /** File name to the base64 MD5 it was registered with. */
        final Map<String, String> registered = new LinkedHashMap<>();
        /** File name to the base64 MD5 of the bytes received. */
        final Map<String, String> uploaded = new LinkedHashMap<>();
        String layout;
        String cover;
        /** Cover previews: shown with the order, not printed, so assets complete without them. */
        final java.util.Set<String> previews = new java.util.HashSet<>();
        final List<String> log = new ArrayList<>();

        Book(String id, JsonObject request) {
            this.id = id;
            this.request = request;
        }
    }

    /** The book codes the store reports: files still to come, files received, shipped by the print lab. */
    static final int FILES_DUE = 1, FILES_RECEIVED = 2, SHIPPED = 600;

    private final Catalogue catalogue;
    private final File dir;
    private final AtomicInteger nextBook = new AtomicInteger(1000);
    final Map<String, Book> books = new LinkedHashMap<>();
    final Map<String, List<String>> logs = new LinkedHashMap<>();
    final List<JsonObject> uploadErrors = new ArrayList<>();
    /** Base URL of this part, e.g. http://127.0.0.1:PORT/prod/ (set by StubServers). */
    String baseUrl;

    PrintServer(Catalogue catalogue, File dir) {
        this.catalogue = catalogue;
        this.dir = dir;
    }

    synchronized Http handle(Http h) throws IOException {
        String[] p = h.path.split("/");
        String auth = h.header("X-Albumstory");
        boolean isFile = p[0].equals("files");
        if (!isFile && (auth == null || auth.isEmpty())) {
            return h.error(401, "missing X-Albumstory");
        }
        switch (h.method + " " + p[0]) {
            case "POST book":
                return p.length > 1 && p[1].equals("reorder") ? reorder(h) : create(h);
            case "PUT book":
                return fileList(h, book(p, 2));
            case "PUT upload":
                if (p.length > 2 && p[2].equals("layout")) return sign(h, book(p, 3), "layout");
                if (p.length > 2 && p[2].equals("cover-preview")) return sign(h, p.length > 3 ? book(p, 3) : null, "cover");
                return sign(h, book(p, 2), "files");
            case "PUT files":
                return receive(h, book(p, 1), p.length > 2 ? p[2] : "");
            case "GET files":
                return serve(h, book(p, 1), p.length > 2 ? p[2] : "");
            case "POST assets":
                return assets(h);
            case "POST render":
                return render(h);
            case "GET version":
                return version(h);
            case "GET upload":
                return region(h);
            case "POST log":
                logs.computeIfAbsent(p.length > 1 ? p[1] : "", k -> new ArrayList<>()).add(new String(h.body, "UTF-8"));
                return h.send(new JsonObject());
            case "POST upload":
                uploadErrors.add(h.json());
                return h.send(new JsonObject());
            default:
                return h.error(404, "no such path: " + h.path);
        }
    }

    private Book book(String[] p, int index) {
        return p.length > index ? books.get(p[index]) : null;
    }

    private Http create(Http h) {
        JsonObject req = h.json();
        if (Http.str(req, "bookName", null) == null && Http.str(req, "productId", null) == null && !req.has("renderOptions")) {
            return h.error(400, "bookName or renderOptions is required");
        }
        Book b = new Book(String.valueOf(nextBook.getAndIncrement()), req);
        books.put(b.id, b);
        return h.send(describe(b));
    }

    private Http reorder(Http h) throws IOException {
        JsonObject req = h.json();
        Book old = books.get(Http.str(req, "bookId", ""));
        if (old == null) {
            return h.error(404, "no such book");
        }
        Book b = new Book(String.valueOf(nextBook.getAndIncrement()), old.request);
        b.reorderedFrom = old.id;
        for (Map.Entry<String, String> e : old.uploaded.entrySet()) {
            File from = file(old, e.getKey());
            File to = file(b, e.getKey());
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath());
            b.registered.put(e.getKey(), e.getValue());
            b.uploaded.put(e.getKey(), e.getValue());
        }
        b.layout = old.layout;
        b.cover = old.cover;
        b.previews.addAll(old.previews);
        // the new copy is not shipped yet, even when the old one was
        b.status = old.status.equals("shipped") ? "assetsCompleted" : old.status;
        books.put(b.id, b);
        JsonObject o = describe(b);
        o.addProperty("reorderedFrom", old.id);
        o.addProperty("amount", 1);
        o.addProperty("assets", !b.uploaded.isEmpty());
        return h.send(o);
    }

    private JsonObject describe(Book b) {
        JsonObject o = new JsonObject();
        o.addProperty("id", b.id);
        o.addProperty("bookName", Http.str(b.request, "bookName", ""));
        o.addProperty("bookUser", Http.str(b.request, "endUserId", ""));
        o.addProperty("bookStatus", b.status);
        o.addProperty("createdAt", b.createdAt);
        if (b.request.has("renderOptions")) o.add("renderOptions", b.request.get("renderOptions"));
        if (b.request.has("productId")) o.add("productId", b.request.get("productId"));
        return o;
    }

    private Http fileList(Http h, Book b) {
        if (b == null) return h.error(404, "no such book");
        JsonArray found = new JsonArray();
        JsonArray missing = new JsonArray();
        JsonObject req = h.json();
        if (req.has("files")) {
            for (JsonElement e : req.getAsJsonArray("files")) {
                String name = e.isJsonObject() ? Http.str(e.getAsJsonObject(), "name", "") : e.getAsString();
                (b.uploaded.containsKey(name) ? found : missing).add(name);
            }
        }
        JsonObject o = new JsonObject();
        o.add("found", found);
        o.add("missing", missing);
        return h.send(o);
    }

    /** Registers files and answers {name: {signedUrl, url, fileKey}}. */
    private Http sign(Http h, Book b, String kind) {
        JsonObject req = h.json();
        if (b == null) {
            // The cover preview may be registered before its book exists: keep it on a book of its own.
            if (!kind.equals("cover")) return h.error(404, "no such book");
            b = new Book("cover-" + nextBook.getAndIncrement(), new JsonObject());
            books.put(b.id, b);
        }
        List<JsonObject> infos = new ArrayList<>();
        if (req.has("files")) {
            for (JsonElement e : req.getAsJsonArray("files")) infos.add(e.getAsJsonObject());
        } else if (req.has("fileInfo")) {
            infos.add(req.getAsJsonObject("fileInfo"));
        }
        if (infos.isEmpty()) return h.error(400, "no files to register");
        JsonObject out = new JsonObject();
        for (JsonObject info : infos) {
            String name = Http.str(info, "name", "");
            if (name.isEmpty() || name.contains("/")) return h.error(400, "bad file name: " + name);
            b.registered.put(name, Http.str(info, "md5", ""));
            if (kind.equals("layout")) b.layout = name;
            if (kind.equals("cover")) {
                b.cover = name;
                b.previews.add(name);
            }
            String url = baseUrl + "files/" + b.id + "/" + name;
            JsonObject entry = new JsonObject();
            entry.addProperty("signedUrl", url);
            entry.addProperty("url", url);
            entry.addProperty("fileKey", b.id + "/" + name);
            out.add(name, entry);
        }
        return h.send(out);
    }

    private File file(Book b, String name) {
        return new File(new File(dir, b.id), name);
    }

    private Http receive(Http h, Book b, String name) throws IOException {
        if (b == null || !b.registered.containsKey(name)) return h.error(404, "not registered: " + name);
        String sent = h.header("Content-MD5");
        String actual = md5(h.body);
        if (sent == null || !sent.trim().equals(actual)) {
            return h.error(400, "Content-MD5 does not match the body");
        }
        String expected = b.registered.get(name);
        if (expected != null && !expected.isEmpty() && !expected.equals(actual)) {
            return h.error(400, "body does not match the registered MD5");
        }
        File f = file(b, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), h.body);
        b.uploaded.put(name, actual);
        return h.sendBytes(200, "text/plain", new byte[0]);
    }

    private Http serve(Http h, Book b, String name) throws IOException {
        if (b == null || !b.uploaded.containsKey(name)) return h.error(404, "no such file");
        return h.sendBytes(200, "application/octet-stream", Files.readAllBytes(file(b, name).toPath()));
    }

    private Http assets(Http h) {
        Book b = books.get(Http.str(h.json(), "bookId", ""));
        if (b == null) return h.error(404, "no such book");
        JsonArray missing = new JsonArray();
        for (String name : b.registered.keySet()) {
            if (!b.uploaded.containsKey(name) && !b.previews.contains(name)) missing.add(name);
        }
        if (b.registered.isEmpty() || missing.size() > 0) {
            JsonObject err = new JsonObject();
            err.add("missing", missing);
            JsonObject o = new JsonObject();
            o.add("error", err);
            return h.send(500, o);
        }
        b.status = "assetsCompleted";
        return h.send(describe(b));
    }

    private Http render(Http h) {
        Book b = books.get(Http.str(h.json(), "bookId", ""));
        if (b == null) return h.error(404, "no such book");
        if (!b.status.equals("assetsCompleted")) return h.error(409, "assets are not complete");
        b.status = "rendering";
        return h.send(describe(b));
    }

    /** The code of a book's state (an unknown book's files are still to come). */
    synchronized int bookCode(String bookId) {
        Book b = books.get(bookId);
        String status = b == null ? "created" : b.status;
        return status.equals("shipped") ? SHIPPED : status.equals("created") ? FILES_DUE : FILES_RECEIVED;
    }

    /** The print lab ships a book whose files were all received. */
    synchronized boolean ship(String bookId) {
        Book b = books.get(bookId);
        if (b == null || b.status.equals("created") || b.status.equals("shipped")) return false;
        b.status = "shipped";
        return true;
    }

    private Http version(Http h) {
        JsonObject aos = new JsonObject();
        aos.addProperty("version", catalogue.appVersion());
        aos.addProperty("mandatory", catalogue.appVersionMandatory());
        JsonObject o = new JsonObject();
        o.add("aos", aos);
        return h.send(o);
    }

    private Http region(Http h) {
        JsonObject r = new JsonObject();
        r.addProperty("targetRegion", catalogue.uploadRegion());
        JsonObject o = new JsonObject();
        o.add("result", r);
        return h.send(o);
    }

    static String md5(byte[] bytes) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
