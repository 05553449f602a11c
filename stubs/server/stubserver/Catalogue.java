// Part of the server replacement (stubs/server): the store's catalogue, read from the data file
// catalogue.json beside this class (markets, countries, regions, stores, shipping methods,
// vouchers, categories, products, templates, banners, static pages, place names).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class Catalogue {
    final JsonObject data;

    Catalogue(JsonObject data) {
        this.data = data;
    }

    /** The data file from the class path, else from stubs/server/stubserver/ under the working directory. */
    static Catalogue load() throws IOException {
        InputStream in = Catalogue.class.getResourceAsStream("catalogue.json");
        if (in == null) {
            in = Files.newInputStream(new File("stubs/server/stubserver/catalogue.json").toPath());
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Catalogue(JsonParser.parseReader(r).getAsJsonObject());
        }
    }

    /** A file the catalogue names (thumbnails, previews, template assets), or null. */
    static byte[] file(String path) throws IOException {
        if (path.contains("..")) return null;
        try (InputStream in = Catalogue.class.getResourceAsStream("files/" + path)) {
            if (in != null) return Http.readAll(in);
        }
        File f = new File("stubs/server/stubserver/files", path);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    JsonArray array(String name) {
        return data.has(name) ? data.getAsJsonArray(name) : new JsonArray();
    }

    int appVersion() {
        return Http.num(data, "appVersion", 0);
    }

    boolean appVersionMandatory() {
        return Http.bool(data, "appVersionMandatory", false);
    }

    String uploadRegion() {
        return Http.str(data, "uploadRegion", "local");
    }

    JsonObject find(String array, String key, String value) {
        for (JsonElement e : array(array)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && o.get(key).getAsString().equalsIgnoreCase(value)) return o;
        }
        return null;
    }

    JsonObject market(int marketId) {
        JsonObject m = find("markets", "marketId", String.valueOf(marketId));
        return m != null ? m : array("markets").get(0).getAsJsonObject();
    }

    /** Elements of an array whose "marketIds" (absent: every market) hold the market. */
    JsonArray inMarket(String array, int marketId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : array(array)) {
            JsonObject o = e.getAsJsonObject();
            boolean in = !o.has("marketIds");
            if (!in) {
                for (JsonElement id : o.getAsJsonArray("marketIds")) in |= id.getAsInt() == marketId;
            }
            if (in) out.add(e);
        }
        return out;
    }
}
