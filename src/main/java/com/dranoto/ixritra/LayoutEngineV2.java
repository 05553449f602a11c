/*
 * Renders one page image per director item across every cluster of a media event, saving each as a
 * JPEG in the event's output path. For each item it builds an orientation pattern from the item's
 * media, picks a raw XML layout resource from that pattern, and maps each layout source id to the
 * matching media bitmap before drawing. A single 640x360 bitmap and canvas are shared by all
 * pages, so each page clears it to white first. A failing item prints its stack trace and the loop
 * goes on with the next one.
 */
package com.dranoto.ixritra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.demo.videostory.R;
import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.ixritra.layout.Frame;
import com.dranoto.ixritra.layout.Source;
import com.dranoto.ixritra.layout.SourceMapper;
import com.dranoto.ixritra.layout.impl.FrameImpl;
import com.dranoto.ixritra.layout.impl.SourceImpl;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

@Deprecated
public class LayoutEngineV2 {
    private static final String TAG = LayoutEngineV2.class.getCanonicalName();

    private Context context;
    private MediaEvent mediaEvent;

    public LayoutEngineV2(Context context, MediaEvent mediaEvent) {
        this.context = context;
        this.mediaEvent = mediaEvent;
    }

    public void process() {
        // The counter is zero-padded to four digits, e.g. count 7 gives "layout.0007.jpg"; it is
        // appended straight to the output path, so any directory separator must already be part of
        // that path.
        String filePathFormat = "layout.%04d.jpg";
        // One 16:9 buffer reused for every page; its contents are what gets compressed at the end
        // of each iteration.
        Bitmap bitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);


        String outputPath = mediaEvent.getOutputPath();
        // Advances only after a page is written, so file numbers stay contiguous even when an item
        // fails before saving.
        int count = 0;
        for (MediaCluster mediaCluster : mediaEvent.getMediaClusterList()) {
            List<DirectorItem> directorItems = mediaCluster.getDirectorItems();

            for (final DirectorItem directorItem : directorItems) {
                try {
                    Frame frame = null;

                    // Needed because the bitmap still holds the previous page's drawing.
                    canvas.drawColor(Color.WHITE);
                    // Orientation pattern of the page's media, e.g. "LP" for landscape then portrait
                    StringBuilder s = new StringBuilder();
                    // One letter per media in list order, e.g. landscape, portrait, portrait gives
                    // "LPP"; this string selects the layout below.
                    for (MediaDescriptorDatabase.Media media : directorItem.getMediaList()) {

                        if (media.isPortrait()) {
                            s.append("P");
                        } else {
                            s.append("L");
                        }


                    }
                    try {
                        Log.d(TAG, "process: " + directorItem.getFirstMedia().isPanorama());
                        // Only the first media is checked, and a panorama there overrides the
                        // orientation pattern entirely.
                        if (directorItem.getFirstMedia().isPanorama()) {
                            Log.d(TAG, "process: 0000");
                            frame = FrameImpl.load(context, R.raw.photo_book_layout_0001_pan);
                        } else {
                            // Any pattern without its own case, such as "LLLL", "PPPPPPP" or an
                            // empty string, falls through to the default resource.
                            switch (s.toString()) {
                                case "L":
                                    frame = FrameImpl.load(context, R.raw.photo_book_layout_0001_l);
                                    break;
                                case "P":
                                    frame = FrameImpl.load(context, R.raw.photo_book_layout_0001_p);
                                    break;
                                case "LL":
                                    frame = FrameImpl.load(context, R.raw.photo_book_layout_0001_ll);
                                    break;
                                case "LP":
                                    frame = FrameImpl.load(context, R.raw.photo_book_layout_0001_lp);
                                    break;
                                case "PL":
                                    frame = FrameImpl.load(context, R.raw.photo_book_layout_0001_pl);
                                    break;
                                case "PP":
                                    frame = FrameImpl.load(context, R.raw.photo_book_layout_0001_pp);
                                    break;
                                case "LLL":
                                    frame = FrameImpl.load(context, R.raw.photo_book_layout_0001_lll);
                                    break;
                                case "LLP":
                                    frame = FrameImpl.load(context, R.raw.photo_book_layout_0001_llp);
                                    break;
                                case "LPL":
                                    frame = FrameImpl.load(context, R.raw.photo_book_layout_0001_lpl);
                                    break;
                                case "LPP":
                                    frame = FrameImpl.load(context, R.raw.photo_book_layout_0001_lpp);
                                    break;
                                case "PLL":
                                    frame = FrameImpl.load(context, R.raw.photo_book_layout_0001_pll);
                                    break;
                                case "PLP":
                                    frame = FrameImpl.load(context, R.raw.photo_book_layout_0001_plp);
                                    break;
                                case "PPL":
                                    frame = FrameImpl.load(context, R.raw.photo_book_layout_0001_ppl);
                                    break;
                                case "PPP":
                                    frame = FrameImpl.load(context, R.raw.photo_book_layout_0001_ppp);
                                    break;
                                case "PPPP":
                                    frame = FrameImpl.load(context, R.raw.photo_book_layout_0001_pppp);
                                    break;
                                case "PPPPP":
                                    frame = FrameImpl.load(context, R.raw.photo_book_layout_0001_ppppp);
                                    break;
                                case "PPPPPP":
                                    frame = FrameImpl.load(context, R.raw.photo_book_layout_0001_pppppp);
                                    break;
                                default:
                                    frame = FrameImpl.load(context, R.raw.photo_book_layout_0001_10);
                                    break;
                            }
                        }

                        // Source ids index into the item's media list; an id outside 0..size-1
                        // maps to null, e.g. id 3 on a two-photo item.
                        frame.onMapSource(new SourceMapper() {
                            @Override
                            public Source map(Source source) {
                                int id = source.getId();

                                if (id < 0 || id >= directorItem.getMediaList().size()) {
                                    return null;
                                }

                                MediaDescriptorDatabase.Media media = directorItem.getMediaList().get(id);

                                // Loads the full image for the media's file each time a source is
                                // mapped.
                                Bitmap original = MediaUtils.getImage(context, media.getFilePath());

                                // Keeps the layout's draw type so the bitmap is drawn the way the
                                // layout specifies.
                                return new SourceImpl.BitmapSourceImpl(original).setDrawType(source.getDrawType());
                            }
                        });
                        frame.onDraw(context, canvas);
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                    String filePath = outputPath + String.format(filePathFormat, count);
                    FileOutputStream out = new FileOutputStream(filePath);
                    // JPEG at quality 80; out is closed only when compress returns normally.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.close();

                    // Stored on the item only after the file was written, so failed items keep
                    // their previous layout path.
                    directorItem.setLayoutPath(filePath);
                    count++;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
