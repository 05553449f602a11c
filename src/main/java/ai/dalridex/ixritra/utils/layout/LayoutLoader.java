/*
 * Turns the bundled cover template JSON into cover layouts registered with CoverLayoutEngine. load
 * reads the asset array once per process. For each template it takes the first page layout of the
 * first size, passes it to createLayout and stores the result in the engine's cover list under the
 * layout's name. createLayout sizes the spread from the back cover, spine and front cover widths.
 * It then adds background graphics, a barcode logo, rotated spine text, photo slots and title text
 * as rectangles given in fractions of that spread, with getSource choosing between app assets and
 * files under a folder.
 */
package ai.dalridex.ixritra.utils.layout;

import ai.dalridex.ixritra.service.item.Item;
import ai.dalridex.ixritra.service.item.Layout;
import ai.dalridex.ixritra.service.item.LayoutPattern;
import ai.dalridex.ixritra.service.item.LayoutsByPage;
import ai.dalridex.ixritra.service.item.LayoutsBySize;
import ai.dalridex.ixritra.service.response.TemplatesResponse;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dranoto.v2.ixritra.CoverLayoutEngine;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class LayoutLoader {
    private final static String TAG = LayoutLoader.class.getName();

    /**
     * Set when the first load attempt finishes, whether it parsed or threw, so later calls skip
     * the asset read entirely.
     */
    private static boolean loaded = false;

    /**
     * Parses the asset into an array of templates with Gson and registers one layout per template
     * that has at least one size with at least one page. Any exception, from a missing asset to a
     * malformed template, is printed and ends the loop, leaving templates already registered in
     * place.
     */
    public static boolean load(Context context) {
        if (!loaded) {

            GsonBuilder builder = new GsonBuilder();
            builder.serializeNulls();
            Gson gson = builder.create();
            InputStream inputStream = null;

            try {
                AssetManager am = context.getAssets();
                String templateJsonPath = "covers/ixritra_template_json_jackets.json";
                inputStream = am.open(templateJsonPath);
                InputStreamReader ir = new InputStreamReader(inputStream);
                TemplatesResponse[] tr = gson.fromJson(ir, TemplatesResponse[].class);

                // idx counts every template, including ones with no sizes, so the [idx] suffix in
                // each layout name matches the template's position in the JSON array: the third
                // entry is named ...json[2].
                int idx = 0;
                for (TemplatesResponse t : tr) {
                    Log.d(TAG, "load: " + t.getCode() + " " + t.getSort());
                    List<ai.dalridex.ixritra.service.item.LayoutsBySize> ls = t.getLayoutsBySize();
                    // only the first size and its first page are used
                    for (LayoutsBySize l : ls) {
                        List<LayoutsByPage> lp = l.getLayoutsByPage();
                        for (LayoutsByPage p : lp) {
                            Log.d(TAG, "load: " + p.getPages());
                            CoverLayoutEngine.CoverLayout layout = createLayout("asset://" + templateJsonPath + "[" + idx + "]", p, null);
                            CoverLayoutEngine.getCoverList().put(layout.getName(), layout);
                            break;
                        }
                        break;
                    }
                    idx++;
                }

                inputStream.close();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            loaded = true;
        }

        return false;
    }

    /**
     * Builds one cover from a page's layouts, naming it imagePath and passing assetsFolder, which
     * may be null to use app assets, to getSource. Returns null only when layouts is null; a null
     * layout list, layout type, item list, item type, font colour or text type inside it throws
     * NullPointerException.
     */
    public static CoverLayoutEngine.CoverLayout createLayout(String imagePath, LayoutsByPage layouts, String assetsFolder) {
        if (layouts == null) {
            Log.e(TAG, "createLayout: empty layout list");
            return null;
        }

        int backCoverWidth = 0;
        int spineWidth = 0;
        int frontCoverWidth = 0;

        int totalPixelWidth;
        int totalPixelHeight;

        CoverLayoutEngine.CoverLayout cl = new CoverLayoutEngine.CoverLayout();
        cl.setName(imagePath);
        // The first pass only collects the three widths so the second pass can place each part; if
        // a type appears more than once, the last one's width is used.
        List<Layout> coverList = layouts.getLayouts();
        for (Layout p : coverList) {
            if (p.getLayoutType().equals("back_cover")) {
                backCoverWidth = p.getWidth();
            }
            if (p.getLayoutType().equals("spine")) {
                spineWidth = p.getWidth();
            }
            if (p.getLayoutType().equals("front_cover")) {
                frontCoverWidth = p.getWidth();
            }
        }

        Log.d(TAG, "createLayout: " + backCoverWidth + " " + spineWidth + " " + frontCoverWidth);
        // frontCoverX is the front cover's x offset and spreadWidth is the full spread width.
        // Back 1000 + spine 50 + front 1000 gives frontCoverX = 1050 and a total of 2050.
        int frontCoverX = backCoverWidth + spineWidth;
        int spreadWidth = frontCoverX + frontCoverWidth;

        totalPixelWidth = spreadWidth;
        // The spread is taken to be twice as wide as it is tall, so height is half the width by
        // integer division: 2050 gives 1025. Each rectangle below divides x by the width and y by
        // this height, giving fractions of the whole spread; a back cover 1000 wide and 1025 high
        // maps to (0, 0, 0.488, 1).
        totalPixelHeight = totalPixelWidth / 2;

        // Elements are emitted in the order the layouts appear, each part's background graphic
        // first and then the items it supports; other item types on a part add nothing.
        for (Layout p : coverList) {
            if (p.getLayoutType().equals("back_cover")) {
                int offsetX = 0;
                int offsetY = 0;

                CoverLayoutEngine.Graphics g = new CoverLayoutEngine.Graphics(new RectF((offsetX) * 1f / totalPixelWidth, 1f * offsetY / totalPixelHeight, (offsetX + p.getWidth()) * 1f / totalPixelWidth, 1f * (offsetY + p.getHeight()) / totalPixelHeight), getSource(p.getBackgroundImagePath(), p.getLayoutType(), assetsFolder), CoverLayoutEngine.Element.Type.BACK);
                cl.getElementList().add(g);

                if (p.getLayoutPatterns() != null) {
                    List<LayoutPattern> lp = p.getLayoutPatterns();
                    for (LayoutPattern pa : lp) {
                        List<Item> items = pa.getItems();
                        for (Item item : items) {
                            if (item.getItemType().equals("barcode")) {
                                // A barcode item is drawn from the fixed asset covers/barcode.png
                                // over the left half of the spread at full height, whatever the
                                // item's own position or size and regardless of assetsFolder.
                                CoverLayoutEngine.Graphics logoGraphic = new CoverLayoutEngine.Graphics(new RectF(0, 0, 0.5f, 1), new CoverLayoutEngine.AssetsSource("covers/barcode.png"), CoverLayoutEngine.Element.Type.LOGO);
                                cl.getElementList().add(logoGraphic);
                            }
                        }
                    }
                }
            }

            if (p.getLayoutType().equals("spine")) {
                // The spine starts right after the back cover: with a back cover 1000 wide, its
                // pixels begin at x = 1000.
                int offsetX = backCoverWidth;
                int offsetY = 0;

                CoverLayoutEngine.Graphics g = new CoverLayoutEngine.Graphics(new RectF((offsetX) * 1f / totalPixelWidth, 1f * offsetY / totalPixelHeight, (offsetX + p.getWidth()) * 1f / totalPixelWidth, 1f * (offsetY + p.getHeight()) / totalPixelHeight), getSource(p.getBackgroundImagePath(), p.getLayoutType(), assetsFolder), CoverLayoutEngine.Element.Type.SPINE);
                cl.getElementList().add(g);

                if (p.getLayoutPatterns() != null) {
                    List<LayoutPattern> lp = p.getLayoutPatterns();
                    for (LayoutPattern pa : lp) {
                        List<Item> items = pa.getItems();
                        for (Item item : items) {
                            if (item.getItemType().equals("text")) {
                                // The rectangle stays in pixels, shifted by the spine offset, so
                                // the rotation below turns it about its true center before it is
                                // scaled to fractions.
                                RectF rectF = new RectF(item.getX() + offsetX, item.getY(), offsetX + item.getX() + item.getWidth(), item.getY() + item.getHeight());

                                Matrix m = new Matrix();
                                // Rotating 90 degrees about the center and mapping the rectangle
                                // gives its bounding box with width and height swapped, which
                                // postScale then normalizes. With offsetX 1000, an item at (10,
                                // 300) that is 400 wide and 30 high on a 2050 by 1025 spread goes
                                // from (1010, 300, 1410, 330) to (1195, 115, 1225, 515), then to
                                // about (0.583, 0.112, 0.598, 0.502).
                                m.setRotate(90, rectF.centerX(), rectF.centerY());
                                m.postScale(1f / totalPixelWidth, 1f / totalPixelHeight);
                                m.mapRect(rectF);

                                CoverLayoutEngine.Text text = new CoverLayoutEngine.Text(rectF);
                                // The colour is expected as one leading character and six hex
                                // digits; the first character is dropped and FF is prepended as
                                // full alpha, so #336699 becomes FF336699. It is parsed as a long
                                // because that value exceeds Integer.MAX_VALUE, and the cast keeps
                                // the same 32 bits as an ARGB int. A non-hex string throws
                                // NumberFormatException.
                                String textColor = "FF" + item.getFontColor().substring(1);
                                Log.i(TAG, "createLayout: textColor: " + textColor);

                                text.setColor((int) Long.parseLong(textColor, 16));
                                text.setFontSize(0.674f);
                                text.setRotation(90.0f);
                                text.setTextType(CoverLayoutEngine.Text.Type.SPINE);
                                Log.d(TAG, "createLayout: text type: " + text.getTextType());
                                Log.d(TAG, "createLayout: font size: " + text.getFontSize());
                                cl.getElementList().add(text);
                            }
                        }
                    }
                }

            }

            if (p.getLayoutType().equals("front_cover")) {
                // The front cover starts after the back cover and the spine, at x = frontCoverX.
                int offsetX = frontCoverX;
                int offsetY = 0;

                CoverLayoutEngine.Graphics g = new CoverLayoutEngine.Graphics(new RectF((offsetX) * 1f / totalPixelWidth, 1f * offsetY / totalPixelHeight, (offsetX + p.getWidth()) * 1f / totalPixelWidth, 1f * (offsetY + p.getHeight()) / totalPixelHeight), getSource(p.getBackgroundImagePath(), p.getLayoutType(), assetsFolder), CoverLayoutEngine.Element.Type.FRONT);
                cl.getElementList().add(g);

                if (p.getLayoutPatterns() != null) {
                    List<LayoutPattern> lp = p.getLayoutPatterns();
                    for (LayoutPattern pa : lp) {
                        Log.i(TAG, "createLayout: layout identifier = " + pa.getLayoutIdentifier());
                        List<Item> items = pa.getItems();
                        for (Item item : items) {
                            if (item.getItemType().equals("photo")) {
                                // Photo slots keep the item's position relative to the front
                                // cover, shifted by frontCoverX: with frontCoverX 1050, an item at
                                // x 100 and 400 wide spans 1150 to 1550 px, about 0.561 to 0.756
                                // of the width.
                                CoverLayoutEngine.Image image = new CoverLayoutEngine.Image(new RectF((item.getX() + offsetX) * 1f / totalPixelWidth, 1f * (item.getY()) / totalPixelHeight, (offsetX + item.getX() + item.getWidth()) * 1f / totalPixelWidth, 1f * (item.getY() + item.getHeight()) / totalPixelHeight));
                                // Each photo and text carries its pattern's layout identifier as
                                // its filter, so elements from the same pattern share one value.
                                image.setFilter(pa.getLayoutIdentifier());
                                cl.getElementList().add(image);

                            } else if (item.getItemType().equals("text")) {
                                CoverLayoutEngine.Text text = new CoverLayoutEngine.Text(new RectF((item.getX() + offsetX) * 1f / totalPixelWidth, 1f * (item.getY()) / totalPixelHeight, (item.getX() + offsetX + item.getWidth()) * 1f / totalPixelWidth, 1f * (item.getY() + item.getHeight()) / totalPixelHeight));
                                String textColor = "FF" + item.getFontColor().substring(1);
                                Log.i(TAG, "createLayout: textColor: " + textColor);
                                text.setColor((int) Long.parseLong(textColor, 16));
                                text.setFontSize(0.9f);
                                text.setRotation(0);
                                text.setFilter(pa.getLayoutIdentifier());
                                // Only title and sub_title set a text type here; any other value
                                // leaves the type as the Text constructor set it.
                                switch (item.getTextType()) {
                                    case "title":
                                        text.setTextType(CoverLayoutEngine.Text.Type.TITLE);
                                        break;
                                    case "sub_title":
                                        text.setTextType(CoverLayoutEngine.Text.Type.SUBTITLE);
                                        break;
                                }
                                cl.getElementList().add(text);
                            }
                        }
                    }
                }

            }
        }

        return cl;
    }

    /**
     * Picks where a background image is read from. With a folder, only the file name of
     * backgroundImagePath is kept and looked up in a subfolder named after the layout type: folder
     * /data/covers, path bg/front.png and type front_cover give
     * /data/covers/front_cover/front.png. Without a folder, the path is used as an app asset as it
     * stands.
     */
    private static CoverLayoutEngine.GraphicsSource getSource(String backgroundImagePath, String layoutType, String assetsFolder) {
        if (assetsFolder != null) {
            File f = new File(assetsFolder, backgroundImagePath);
            File folder = new File(assetsFolder, layoutType);
            File bgmImage = new File(folder, f.getName());
            return new CoverLayoutEngine.FileSource(bgmImage.getAbsolutePath());
        }
        return new CoverLayoutEngine.AssetsSource(backgroundImagePath);
    }

}
