/*
 * Turns lists of media file paths into DirectorItems and has LayoutEngineV3 draw each one. It also
 * adds any director items carried by a curation result. start builds the full item list first. It
 * then draws the items in that order onto a single bitmap sized by the params. When an output
 * directory is set, it writes a JPEG per item and records the file path on that item. LayoutParams
 * carries the inputs, with a default size of 640 by 360, and LayoutResult only carries the params
 * back.
 */
package com.dranoto.internal.as.api.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.dranoto.as.api.common.Engine;
import com.dranoto.as.api.curation.CurationEngine;
import com.dranoto.as.api.layout.LayoutEngine;
import com.dranoto.director.item.DirectorItem;
import com.dranoto.internal.as.api.common.AbsEngine;
import com.dranoto.internal.as.api.common.StartParams;
import com.dranoto.internal.as.api.common.StartResult;
import com.dranoto.internal.as.api.curation.InternalCurationEngine;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.ixritra.LayoutEngineV3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the director items of a curation result and builds one DirectorItem per media group,
 * draws each item onto one shared bitmap, and saves a JPEG per item when an output directory is set.
 */
public class InternalLayoutEngine extends AbsEngine<LayoutEngine.Layout.Params, LayoutEngine.Layout.Result> implements LayoutEngine {
    @Override
    public LayoutEngine.Layout.Result start(LayoutEngine.Layout.Params p) {
        // onStart runs before any work and onComplete after the last item; both are inherited from
        // AbsEngine.
        onStart(p);
        LayoutResult res = new LayoutResult().setParams(p);
        // One item per inner list, with its media in list order. An empty inner list still yields
        // an item, with no media. A curation result adds its director items first.
        List<DirectorItem> directorItemList = new ArrayList<>();
        // A null curation result, or one of another Curation.Result type, fails the instanceof
        // test and adds nothing.
        if (p.getCurationResult() instanceof InternalCurationEngine.CurationResult && ((InternalCurationEngine.CurationResult) p.getCurationResult()).getMediaEvent() != null) {
            directorItemList.addAll(((InternalCurationEngine.CurationResult) p.getCurationResult()).getMediaEvent().getSingleMediaCluster().getDirectorItems());
        }
        // A null media group list throws NullPointerException here; the default empty list adds no
        // items.
        for(List<String> paths : p.getMediaGroupList()) {
            DirectorItem di = new DirectorItem();
            directorItemList.add(di);
            for (String mediaPath:paths) {
                MediaDescriptorDatabase.Media media= MediaDescriptorDatabase.Media.createFromFile(mediaPath);
                di.getMediaList().add(media);
            }
        }

        // ARGB_8888 takes 4 bytes per pixel, so the 640 by 360 default needs 640*360*4 = 921,600
        // bytes. The same bitmap and canvas serve every item, and nothing here clears them between
        // draws.
        Bitmap layoutBmp = Bitmap.createBitmap(p.getLayoutWidth(), p.getLayoutHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(layoutBmp);
        int index= 0;
        for(DirectorItem di : directorItemList) {
            try {
                LayoutEngineV3.drawLayout(new LayoutEngineV3.Params()
                                .setContext(p.getContext())
                                .setCanvas(canvas)
                                .setDirectorItem(di)
                                .setEnableAutoCorrect(true)
                );
                // Without an output directory nothing is written, and the item's layout path is
                // left as it was.
                if (p.getOutputDirectory()!= null) {
                    File dir = new File(p.getOutputDirectory());
                    // The result of mkdirs is not checked; if the directory can't be made, the
                    // FileOutputStream below throws FileNotFoundException, which the catch at the
                    // end of the loop handles.
                    dir.mkdirs();
                    // For example, index 7 gives "Layout_007_" followed by the current millis,
                    // with no file extension; indexes of 1000 and above get four digits.
                    File file = new File(dir, String.format("Layout_%03d_%d", index, System.currentTimeMillis()));
                    //Save layout to file
                    FileOutputStream out = new FileOutputStream(file);
                    // Quality is 80 on the 0 to 100 scale, and the whole shared bitmap is encoded
                    // as it stands after this item's draw.
                    layoutBmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.close();
                    di.setLayoutPath(file.getPath());
                }
                // Only items that got through the try are counted; an IOException skips this, so
                // the next file reuses the number and differs only by timestamp.
                index ++;
            } catch (IOException e) {
                // The loop moves on to the next item, and start still completes and returns
                // normally.
                e.printStackTrace();
            }
        }
        onComplete(p, res);
        return res;
    }


    public static class LayoutParams extends StartParams<LayoutEngine.Layout.CallBack> implements LayoutEngine.Layout.Params {
        /**
         * Starts as an empty mutable list so callers can add groups through the getter, as the
         * sample client does; the setter replaces it with the caller's own reference.
         */
        List<List<String>> mediaGroupList = new ArrayList<>();
        private Context context;
        private CurationEngine.Curation.Result curationResult;
        private String outputDirectory;
        /**
         * start passes both sizes straight to Bitmap.createBitmap, which rejects zero or negative
         * values.
         */
        private int layoutWidth = 640;
        private int layoutHeight = 360;

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public LayoutParams setContext(Context context) {
            this.context = context;
            return this;
        }

        @Override
        public List<List<String>> getMediaGroupList() {
            return mediaGroupList;
        }

        @Override
        public LayoutParams setMediaGroupList(List<List<String>> mediaGroupList) {
            this.mediaGroupList = mediaGroupList;
            return this;
        }

        @Override
        public CurationEngine.Curation.Result getCurationResult() {
            return curationResult;
        }

        @Override
        public LayoutParams setCurationResult(CurationEngine.Curation.Result curationResult) {
            this.curationResult = curationResult;
            return this;
        }

        @Override
        public String getOutputDirectory() {
            return outputDirectory;
        }

        @Override
        public LayoutParams setOutputDirectory(String outputDirectory) {
            this.outputDirectory = outputDirectory;
            return this;
        }

        @Override
        public int getLayoutWidth() {
            return layoutWidth;
        }

        @Override
        public LayoutParams setLayoutWidth(int width) {
            layoutWidth = width;
            return this;
        }

        @Override
        public int getLayoutHeight() {
            return layoutHeight;
        }

        @Override
        public LayoutParams setLayoutHeight(int height) {
            layoutHeight = height;
            return this;
        }

    }

    public static class LayoutResult extends StartResult implements LayoutEngine.Layout.Result {
        /**
         * Narrows the return type; the cast holds only while StartResult.setParams returns this
         * same object.
         */
        @Override
        public LayoutResult setParams(Engine.Start.Params<?> p) {
            return (LayoutResult)super.setParams(p);
        }
    }


}
