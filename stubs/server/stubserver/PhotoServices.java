// Part of the server replacement (stubs/server): the photo services that the picker's cloud tabs
// call (the Dropbox API, Instagram's code-for-token exchange and media list, the Google Photos
// Library API, the Facebook Graph API's albums and photos), under /photos/<service>/. They answer
// from the image files of the folder in the setting stubs.media.dir (the start command's folder)
// and its sub-folders, read at each call: each folder that holds images is a Dropbox folder, a
// Google Photos album and a Facebook album, and Instagram lists all the images, newest first.
// /photos/bytes/<id> serves a photo's bytes, scaled to fit where a size follows ("=w256-h256").
// Sign-in is each service's own and isn't rebuilt: a call without a token is refused, any token
// is taken, but Instagram's, which must be one that its exchange handed out.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Routes a path "<service>/<call>" to one handler per service. Each handler rescans the media
 * folder through photos(), which walks it in sorted path order and keeps only files that ImageIO
 * can read a size from. Photo ids and album ids are URL-safe Base64 of the relative path (albums
 * carry a trailing "/"), so bytes() can map an id back to a file without any stored state. Only
 * instagramTokens is kept between calls. Each list pages by a plain numeric offset carried as the
 * page token.
 */
final class PhotoServices {
    /** http://127.0.0.1:port/photos/ */
    String baseUrl;
    private final Set<String> instagramTokens = ConcurrentHashMap.newKeySet();

    /** One image of the folder: its path below the folder, its id, size and time. */
    static final class Photo {
        final File file;
        final String rel;
        final String id;
        final int width;
        final int height;

        Photo(File file, String rel, int[] size) {
            this.file = file;
            this.rel = rel;
            this.id = id(rel);
            this.width = size[0];
            this.height = size[1];
        }
    }

    static File folder() {
        String dir = System.getProperty("stubs.media.dir");
        return dir == null ? null : new File(dir);
    }

    static String id(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The path of a file below the folder, with "/" between names ("" for the folder). */
    static String rel(File f) {
        String root = folder().getAbsolutePath();
        String path = f.getAbsolutePath();
        return path.length() <= root.length() ? "" : path.substring(root.length() + 1).replace(File.separatorChar, '/');
    }

    static File[] list(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** The images of the folder and its sub-folders, in path order. */
    static List<Photo> photos() {
        List<Photo> out = new ArrayList<>();
        if (folder() != null) collect(folder(), out);
        return out;
    }

    private static void collect(File dir, List<Photo> out) {
        for (File f : list(dir)) {
            int[] size = f.isFile() ? size(f) : null;
            if (f.isDirectory()) collect(f, out);
            else if (size != null) out.add(new Photo(f, rel(f), size));
        }
    }

    /** The folders that hold images, keyed by their path below the folder, each with its images. */
    static Map<String, List<Photo>> albums(List<Photo> photos) {
        Map<String, List<Photo>> albums = new LinkedHashMap<>();
        for (Photo p : photos) {
            String dir = p.rel.contains("/") ? p.rel.substring(0, p.rel.lastIndexOf('/')) : "";
            albums.computeIfAbsent(dir, d -> new ArrayList<>()).add(p);
        }
        return albums;
    }

    static String albumName(String dir) {
        return dir.isEmpty() ? folder().getName() : dir.substring(dir.lastIndexOf('/') + 1);
    }

    /** Width and height from the image's header, or null when it isn't an image. */
    static int[] size(File f) {
        try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                return new int[]{reader.getWidth(0), reader.getHeight(0)};
            } finally {
                reader.dispose();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The size of a w x h image scaled down to fit in box x box. */
    static int[] fit(int w, int h, int boxW, int boxH) {
        double scale = Math.min(1.0, Math.min((double) boxW / w, (double) boxH / h));
        return new int[]{Math.max(1, (int) Math.round(w * scale)), Math.max(1, (int) Math.round(h * scale))};
    }

    /** The image as a JPEG scaled down to fit in boxW x boxH. */
    static byte[] jpeg(File f, int boxW, int boxH) throws IOException {
        BufferedImage src = ImageIO.read(f);
        int[] size = fit(src.getWidth(), src.getHeight(), boxW, boxH);
        BufferedImage out = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, size[0], size[1], Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        return bytes.toByteArray();
    }

    static String time(File f, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(f.lastModified()));
    }

    static int number(String text, int def) {
        try {
            return text == null ? def : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof JsonElement) o.add((String) pairs[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) pairs[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) pairs[i], (Boolean) v);
            else o.addProperty((String) pairs[i], String.valueOf(v));
        }
        return o;
    }

    String bytesUrl(Photo p, int box) {
        return baseUrl + "bytes/" + p.id + (box > 0 ? "=w" + box + "-h" + box : "");
    }

    Http handle(Http h) throws IOException {
        int slash = h.path.indexOf('/');
        String service = slash < 0 ? h.path : h.path.substring(0, slash);
        String call = slash < 0 ? "" : h.path.substring(slash + 1);
        switch (service) {
            case "dropbox": return dropbox(h, call);
            case "instagram": return instagram(h, call);
            case "google": return google(h, call);
            case "facebook": return facebook(h, call.replaceFirst("^v\\d+\\.\\d+/+", ""));
            case "bytes": return bytes(h, call);
            default: return h.error(404, "no such service");
        }
    }

    /** A photo's bytes; "<id>=wW-hH" scales it down to fit in W x H. */
    private Http bytes(Http h, String call) throws IOException {
        Matcher m = Pattern.compile("([^=]+)(?:=w(\\d+)-h(\\d+).*)?").matcher(call);
        String rel = m.matches() ? new String(Base64.getUrlDecoder().decode(m.group(1)), StandardCharsets.UTF_8) : "..";
        File f = folder() == null ? null : new File(folder(), rel);
        if (f == null || rel.contains("..") || !f.isFile() || size(f) == null) return h.error(404, "no such photo");
        if (m.group(2) != null) {
            return h.sendBytes(200, "image/jpeg", jpeg(f, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
        }
        String type = Files.probeContentType(f.toPath());
        return h.sendBytes(200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    // ---- Dropbox: list_folder, get_thumbnail_batch, download ----

    private Http dropbox(Http h, String call) throws IOException {
        String auth = h.header("Authorization");
        // Any non-empty bearer token passes here, whereas the Dropbox API checks the token and
        // refuses one it did not issue.
        if (auth == null || !auth.startsWith("Bearer ") || auth.trim().length() <= 7) {
            return h.send(401, obj("error_summary", "invalid_access_token/", "error", obj(".tag", "invalid_access_token")));
        }
        switch (call) {
            case "2/files/list_folder": {
                File dir = dropboxFile(Http.str(h.json(), "path", ""));
                if (dir == null || !dir.isDirectory()) return dropboxNotFound(h);
                JsonArray entries = new JsonArray();
                for (File f : list(dir)) entries.add(dropboxMetadata(f));
                // has_more is always false, so the whole folder comes in one reply and the cursor
                // is never continued, whereas the Dropbox API may split a large listing across
                // list_folder/continue calls.
                return h.send(obj("entries", entries, "cursor", id(rel(dir) + "/"), "has_more", false));
            }
            case "2/files/get_thumbnail_batch": {
                JsonArray entries = new JsonArray();
                for (JsonElement e : h.json().getAsJsonArray("entries")) {
                    JsonObject arg = e.getAsJsonObject();
                    File f = dropboxFile(Http.str(arg, "path", ""));
                    Matcher box = Pattern.compile("w(\\d+)h(\\d+)").matcher(Http.str(arg, "size", "w64h64"));
                    if (f == null || !f.isFile()) {
                        entries.add(obj(".tag", "failure", "failure", obj(".tag", "path", "path", obj(".tag", "not_found"))));
                    } else if (size(f) == null || !box.matches()) {
                        entries.add(obj(".tag", "failure", "failure", obj(".tag", "unsupported_image")));
                    } else {
                        String thumb = Base64.getEncoder().encodeToString(
                                jpeg(f, Integer.parseInt(box.group(1)), Integer.parseInt(box.group(2))));
                        entries.add(obj(".tag", "success", "metadata", dropboxMetadata(f), "thumbnail", thumb));
                    }
                }
                return h.send(obj("entries", entries));
            }
            case "2/files/download": {
                String arg = h.header("Dropbox-API-Arg");
                File f = dropboxFile(arg == null ? "" : Http.str(JsonParser.parseString(arg).getAsJsonObject(), "path", ""));
                if (f == null || !f.isFile()) return dropboxNotFound(h);
                h.exchange.getResponseHeaders().set("Dropbox-API-Result", Http.GSON.toJson(dropboxMetadata(f)));
                return h.sendBytes(200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            }
            default:
                return h.error(404, "no such call");
        }
    }

    private static Http dropboxNotFound(Http h) {
        return h.send(409, obj("error_summary", "path/not_found/", "error", obj(".tag", "path", "path", obj(".tag", "not_found"))));
    }

    /** The file at a Dropbox path ("" is the folder; names match in any case), or null. */
    private static File dropboxFile(String path) {
        File f = folder();
        for (String name : path.split("/")) {
            if (name.isEmpty() || f == null) continue;
            File match = null;
            for (File child : list(f)) {
                if (child.getName().equalsIgnoreCase(name)) match = child;
            }
            f = match;
        }
        return f;
    }

    private static JsonObject dropboxMetadata(File f) {
        String path = "/" + rel(f);
        JsonObject m = obj(".tag", f.isDirectory() ? "folder" : "file", "name", f.getName(), "id", "id:" + id(rel(f)),
                "path_lower", path.toLowerCase(), "path_display", path);
        if (f.isFile()) {
            m.addProperty("client_modified", time(f, "yyyy-MM-dd'T'HH:mm:ss'Z'"));
            m.addProperty("server_modified", time(f, "yyyy-MM-dd'T'HH:mm:ss'Z'"));
            m.addProperty("rev", String.format("%015x", f.lastModified()));
            m.addProperty("size", f.length());
        }
        return m;
    }

    // ---- Instagram: the sign-in code for a token, the user's media ----

    private Http instagram(Http h, String call) {
        if (call.equals("oauth/access_token")) {
            if (Http.str(h.json(), "code", "").isEmpty()) {
                // Any non-empty code is exchanged for a new token, whereas Instagram accepts only
                // a code it issued and has not yet redeemed.
                return h.send(400, obj("error_type", "OAuthException", "code", 400, "error_message", "Invalid authorization code"));
            }
            String token = "IG" + UUID.randomUUID().toString().replace("-", "");
            instagramTokens.add(token);
            return h.send(obj("access_token", token, "user_id", 1));
        }
        if (!call.equals("me/media")) return h.error(404, "no such call");
        String token = h.query.getOrDefault("access_token", "");
        if (!instagramTokens.contains(token)) {
            return h.send(400, obj("error", obj("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190)));
        }
        List<Photo> photos = photos();
        photos.sort(Comparator.comparingLong((Photo p) -> p.file.lastModified()).reversed());
        int from = number(h.query.get("after"), 0);
        int limit = number(h.query.get("limit"), 25);
        JsonArray data = new JsonArray();
        for (Photo p : photos.subList(Math.min(from, photos.size()), Math.min(photos.size(), from + limit))) {
            data.add(obj("id", p.id, "media_type", "IMAGE", "media_url", bytesUrl(p, 0),
                    "timestamp", time(p.file, "yyyy-MM-dd'T'HH:mm:ssZ")));
        }
        JsonObject reply = obj("data", data);
        // The next link carries a numeric offset as after and the reply has no paging cursors,
        // whereas Instagram pages with opaque cursors.
        if (from + limit < photos.size()) {
            reply.add("paging", obj("next", baseUrl + "instagram/me/media?fields=" + enc(h.query.getOrDefault("fields", ""))
                    + "&access_token=" + enc(token) + "&limit=" + limit + "&after=" + (from + limit)));
        }
        return h.send(reply);
    }

    // ---- Google Photos: albums, an album's media items ----

    private Http google(Http h, String call) {
        String auth = h.header("Authorization");
        // Any non-empty bearer token passes here, whereas the Google Photos Library API validates
        // the credentials.
        if (auth == null || !auth.startsWith("Bearer ") || auth.trim().length() <= 7) {
            return h.send(401, obj("error", obj("code", 401, "message", "Request had invalid authentication credentials.",
                    "status", "UNAUTHENTICATED")));
        }
        Map<String, List<Photo>> albums = albums(photos());
        if (call.equals("v1/albums")) {
            List<String> dirs = new ArrayList<>(albums.keySet());
            int from = number(h.query.get("pageToken"), 0);
            int size = number(h.query.get("pageSize"), 20);
            JsonArray list = new JsonArray();
            for (String dir : dirs.subList(Math.min(from, dirs.size()), Math.min(dirs.size(), from + size))) {
                Photo cover = albums.get(dir).get(0);
                list.add(obj("id", id(dir + "/"), "title", albumName(dir), "mediaItemsCount", String.valueOf(albums.get(dir).size()),
                        "coverPhotoBaseUrl", bytesUrl(cover, 0), "coverPhotoMediaItemId", cover.id));
            }
            JsonObject reply = obj("albums", list);
            if (from + size < dirs.size()) reply.addProperty("nextPageToken", String.valueOf(from + size));
            return h.send(reply);
        }
        if (!call.equals("v1/mediaItems:search")) return h.error(404, "no such call");
        JsonObject search = h.json();
        List<Photo> photos = new ArrayList<>();
        for (Map.Entry<String, List<Photo>> album : albums.entrySet()) {
            if (id(album.getKey() + "/").equals(Http.str(search, "albumId", ""))) photos = album.getValue();
        }
        int from = number(Http.str(search, "pageToken", null), 0);
        int size = Http.num(search, "pageSize", 25);
        JsonArray items = new JsonArray();
        for (Photo p : photos.subList(Math.min(from, photos.size()), Math.min(photos.size(), from + size))) {
            items.add(obj("id", p.id, "baseUrl", bytesUrl(p, 0), "filename", p.file.getName(), "mediaMetadata",
                    obj("creationTime", time(p.file, "yyyy-MM-dd'T'HH:mm:ss'Z'"), "width", String.valueOf(p.width),
                            "height", String.valueOf(p.height), "photo", new JsonObject())));
        }
        JsonObject reply = obj("mediaItems", items);
        if (from + size < photos.size()) reply.addProperty("nextPageToken", String.valueOf(from + size));
        return h.send(reply);
    }

    // ---- Facebook Graph: the user's albums, an album's photos with their images, paged ----

    private Http facebook(Http h, String call) {
        String token = h.query.getOrDefault("access_token", "");
        // Any non-empty access_token is taken, whereas the Graph API checks that the token is
        // valid.
        if (token.isEmpty()) {
            return h.send(400, obj("error", obj("message", "An active access token must be used.", "type", "OAuthException", "code", 2500)));
        }
        Map<String, List<Photo>> albums = albums(photos());
        int from = number(h.query.get("after"), 0);
        int limit = number(h.query.get("limit"), 25);
        JsonArray data = new JsonArray();
        int total = -1;
        if (call.equals("me/albums")) {
            List<String> dirs = new ArrayList<>(albums.keySet());
            total = dirs.size();
            for (String dir : dirs.subList(Math.min(from, total), Math.min(total, from + limit))) {
                List<Photo> photos = albums.get(dir);
                data.add(obj("id", id(dir + "/"), "name", albumName(dir), "count", photos.size(),
                        "picture", obj("data", obj("url", bytesUrl(photos.get(0), 256)))));
            }
        }
        for (Map.Entry<String, List<Photo>> album : albums.entrySet()) {
            if (!call.equals(id(album.getKey() + "/") + "/photos")) continue;
            List<Photo> photos = album.getValue();
            total = photos.size();
            for (Photo p : photos.subList(Math.min(from, total), Math.min(total, from + limit))) {
                int[] small = fit(p.width, p.height, 320, 320);
                JsonArray images = new JsonArray();
                images.add(obj("width", p.width, "height", p.height, "source", bytesUrl(p, 0)));
                images.add(obj("width", small[0], "height", small[1], "source", bytesUrl(p, 320)));
                data.add(obj("id", p.id, "picture", bytesUrl(p, 320), "created_time", time(p.file, "yyyy-MM-dd'T'HH:mm:ssZ"),
                        "images", images));
            }
        }
        if (total < 0) {
            return h.send(400, obj("error", obj("message", "Unsupported get request.", "type", "GraphMethodException", "code", 100)));
        }
        JsonObject reply = obj("data", data);
        // The next link carries a numeric offset as after and the reply has no paging.cursors
        // object, whereas the Graph API pages with opaque cursors.
        if (from + limit < total) {
            reply.add("paging", obj("next", baseUrl + "facebook/" + call + "?fields=" + enc(h.query.getOrDefault("fields", ""))
                    + "&access_token=" + enc(token) + "&limit=" + limit + "&after=" + (from + limit)));
        }
        return h.send(reply);
    }
}
