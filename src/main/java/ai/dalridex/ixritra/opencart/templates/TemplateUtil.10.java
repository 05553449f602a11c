package ai.dalridex.ixritra.opencart.templates;

import ai.dalridex.ixritra.opencart.templates.item.Asset;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import java.io.File;
import java.util.Iterator;
import java.util.List;

public class TemplateUtil {
    public static final String TAG;

    private static List<TemplateData> templates;


    /**
     * This task downloads one template's icon, frame, fonts, asset images and masks into local
     * storage. It reports percentage progress through the UI engine's download adapter rather than
     * through publishProgress.
     */
    public static class DownloadTemplateTask extends AsyncTask<Void,Integer,Void> {
        private Context context;
        private GetTemplateResponse templateResponse;

        /**
         * A null templateResponse ends the task at once, with no progress reported. All other
         * failures are caught and logged, so this method never throws.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // The progress total starts at 4 for the four fixed steps below: icon, frame, cover
            // font and pages font. Each of these adds one progress step whenever its block gets
            // that far, even when there is nothing to download.
            try {
                // Nothing is counted or downloaded without a response, and the adapter receives no
                // progress call.
                if(templateResponse==null) return null;
                //count total asset
                float totalAsset = 4.f;
                Iterator<Asset> itr;

                // Counting must follow the same conditions as the download loops below: resized
                // image present, font with both source and PostScript name, mask with source.
                // Otherwise progress will not reach 100 or will pass the total.
                if (templateResponse.getCover() != null) {
                    if(templateResponse.getCover().getAssets()!=null) {
                        itr = templateResponse.getCover().getAssets().iterator();
                        while (itr.hasNext()) {
                            Asset asset = itr.next();

                            // Each check has its own try, so a failure on one field still lets the
                            // other two be counted for this asset.
                            try {
                                Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: counting asset: asset.getId(): " + asset.getId());
                                // Only a source with at least one resized URL is counted here. A
                                // source with only an original URL adds nothing to the total, yet
                                // the download loop still fetches it and advances progress. The
                                // Math.min cap keeps the reported value at no more than 100 when
                                // this happens.
                                if(asset.getSource()!=null) {
                                    if(asset.getSource().getResized()!=null && asset.getSource().getResized().size()>0) {
                                        Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: counting exist original" );
                                        totalAsset++;
                                    }
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }


                            // A font is counted only when both its source and its PostScript name
                            // are set. The download below needs both: the URL to fetch and the
                            // name for the file.
                            try {
                                if(asset.getSource()!=null) {
                                    if(asset.getSource().getFont()!=null) {
                                        if(asset.getSource().getFont().getSource()!=null && asset.getSource().getFont().getPostScriptName()!=null) {
                                            Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: asset.getId(): " + asset.getId() + ", asset.getSource().getFont().getPostScriptName(): " + asset.getSource().getFont().getPostScriptName());
                                            totalAsset++;
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }

                            // A mask is counted when it has a source URL. That is the same
                            // condition under which it is downloaded and turned into a crop mask.
                            try {
                                if(asset.getTarget()!=null) {
                                    if(asset.getTarget().getMask()!=null && asset.getTarget().getMask().getSource()!=null) {
                                        totalAsset++;
                                    }
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }
                }

                // The page assets are counted by the same three rules as the cover assets.
                if (templateResponse.getPages() != null) {
                    if(templateResponse.getPages().getAssets()!=null) {
                        itr = templateResponse.getPages().getAssets().iterator();
                        while (itr.hasNext()) {
                            Asset asset = itr.next();

                            try {
                                Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: counting asset: asset.getId(): " + asset.getId());
                                if(asset.getSource()!=null) {
                                    if(asset.getSource().getResized()!=null && asset.getSource().getResized().size()>0) {
                                        Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: counting exist original" );
                                        totalAsset++;
                                    }
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }


                            try {
                                if(asset.getSource()!=null) {
                                    if(asset.getSource().getFont()!=null) {
                                        if(asset.getSource().getFont().getSource()!=null && asset.getSource().getFont().getPostScriptName()!=null) {
                                            Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: asset.getId(): " + asset.getId() + ", asset.getSource().getFont().getPostScriptName(): " + asset.getSource().getFont().getPostScriptName());
                                            totalAsset++;
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }

                            try {
                                if(asset.getTarget()!=null) {
                                    if(asset.getTarget().getMask()!=null && asset.getTarget().getMask().getSource()!=null) {
                                        totalAsset++;
                                    }
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }
                }

                // Progress is reported as min(100, (int)(currentAsset / totalAsset * 100)). For
                // example, with 4 fixed steps and 3 counted asset steps, the total is 7. After the
                // icon, 1/7 reports 14; after the frame, 2/7 reports 28.
                float currentAsset = 0.f;

                try {
                    //fetch icon
                    File iconFile = new File(getTemplateFolder(context, templateResponse.getId()), "icon.png");
                    // The icon is fetched only if it is not already on disk. An empty or null
                    // thumbnail resized list throws here. The outer catch then also skips this
                    // step's progress increment.
                    if (!iconFile.exists()) {
                        Log.i(TAG, "DownloadTemplateTask: doInBackground: icon path: " + iconFile.getAbsolutePath());
                        downloadFile(templateResponse.getThumbnail().getResized().get(0), iconFile);
                    }
                    try {
                        // Progress advances only while an adapter is registered. The callback runs
                        // on the AsyncTask worker thread, not the UI thread.
                        if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                            currentAsset += 1.f;
                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                            Log.i(TAG, "DownloadTemplateTask: doInBackground: ICON currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // The frame comes from coverElement1: a matching cover asset's resized image
                // overrides the template default.
                try {
                    //fetch frame
                    File frameFile = new File(getTemplateFolder(context, templateResponse.getId()), "frame.png");
                    // The default frame source comes from the template assets. If getAssets() is
                    // null this throws, and the whole frame step is skipped, including its
                    // progress increment.
                    String toDownload = templateResponse.getAssets().getCoverElement1();
                    // Unlike the icon, the frame is downloaded every time with no existence check.
                    if (templateResponse.getCover() != null) {
                        if (templateResponse.getCover().getAssets() != null) {
                            itr = templateResponse.getCover().getAssets().iterator();
                            while (itr.hasNext()) {
                                Asset asset = itr.next();
                                try {
                                    if (asset.getId() != null) {
                                        // The id match ignores case. If several cover assets
                                        // match, the last one with a non-empty resized list wins.
                                        // Only its first resized URL is used.
                                        if (asset.getId().equalsIgnoreCase("coverElement1")) {
                                            if (asset.getSource() != null) {
                                                if (asset.getSource().getResized() != null) {
                                                    if (asset.getSource().getResized().size() > 0) {
                                                        toDownload = asset.getSource().getResized().get(0);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        }
                    }
                    //original frame in coverElement1
                    downloadFile(toDownload, frameFile);
                    // The frame step counts toward progress only if both the frame URL lookup and
                    // the download completed without throwing.
                    try {
                        if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                            currentAsset += 1.f;
                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                            Log.i(TAG, "DownloadTemplateTask: doInBackground: FRAME currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }



                // This is the template-level cover font, separate from per-asset fonts. It is one
                // of the 4 fixed steps, so progress advances even when no font is declared.
                try {
                    //fetch font for cover
                    if (templateResponse.getCover() != null) {
                        if (templateResponse.getCover().getFont() != null) {
                            if (templateResponse.getCover().getFont().getSource() != null) {
                                if (templateResponse.getCover().getFont().getPostScriptName() != null) {

                                    String fromUrl = templateResponse.getCover().getFont().getSource();
                                    // The extension is the text after the last '.' in the URL. For
                                    // example, "fonts/Name-Bold.ttf" gives "ttf". With no '.',
                                    // lastIndexOf returns -1, so the whole URL becomes the
                                    // extension.
                                    String extension = fromUrl.substring(fromUrl.lastIndexOf(".") + 1);
                                    // The font file is named by its PostScript name and extension.
                                    // Fonts with the same PostScript name and extension resolve to
                                    // the same file, and an existing file is kept rather than
                                    // fetched again.
                                    File file = getFontsPathFile(context, templateResponse.getCover().getFont().getPostScriptName(), extension);
                                    Log.i(TAG, "DownloadTemplateTask: doInBackground: COVER FONT fromUrl: " + fromUrl + ", toFile: " + file.getAbsolutePath());
                                    if (!file.exists()) {
                                        downloadFile(fromUrl, file);
                                    } else {
                                        Log.i(TAG, "DownloadTemplateTask: doInBackground: COVER FONT " + file.getAbsolutePath() + " is already exists!");
                                    }

                                }
                            }
                        }
                    }
                    // This runs whether or not a font was downloaded. That keeps the fixed count
                    // of 4 matched by exactly four increments.
                    try {
                        if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                            currentAsset += 1.f;
                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                            Log.i(TAG, "DownloadTemplateTask: doInBackground: COVER FONT currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // This is the pages-level font, handled with the same rules as the cover font
                // above.
                try {
                    //fetch font for pages
                    if (templateResponse.getPages() != null) {
                        if (templateResponse.getPages().getFont() != null) {
                            if (templateResponse.getPages().getFont().getSource() != null) {
                                if (templateResponse.getPages().getFont().getPostScriptName() != null) {

                                    String fromUrl = templateResponse.getPages().getFont().getSource();
                                    String extension = fromUrl.substring(fromUrl.lastIndexOf(".") + 1);
                                    File file = getFontsPathFile(context, templateResponse.getPages().getFont().getPostScriptName(), extension);
                                    Log.i(TAG, "DownloadTemplateTask: doInBackground: PAGES FONT fromUrl: " + fromUrl + ", toFile: " + file.getAbsolutePath());
                                    if (!file.exists()) {
                                        downloadFile(fromUrl, file);
                                    } else {
                                        Log.i(TAG, "DownloadTemplateTask: doInBackground: PAGES FONT " + file.getAbsolutePath() + " is already exists!");
                                    }

                                }
                            }
                        }
                    }

                    try {
                        if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                            currentAsset += 1.f;
                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                            Log.i(TAG, "DownloadTemplateTask: doInBackground: PAGE FONT currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // The total is final from here on. Every progress step below is divided by this
                // value.
                Log.i(TAG, "DownloadTemplateTask: doInBackground: totalNumOfAssets: "+totalAsset);
                //Cover ===========================================
                if (templateResponse.getCover() != null) {
                    if(templateResponse.getCover().getAssets()!=null) {
                        if (templateResponse.getCover().getAssets().size() > 0) {
                            itr = templateResponse.getCover().getAssets().iterator();
                            // The same iterator variable is reused from the counting loops. Each
                            // section assigns it a fresh iterator before use.
                            while (itr.hasNext()) {
                                Asset asset = itr.next();

                                try {
                                    //download resized and original file
                                    if (asset.getSource() != null) {
                                        Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: asset.getId(): "+asset.getId());
                                        // A resized image is preferred, and only the first resized
                                        // URL is fetched. The original is fetched only when no
                                        // resized URL exists.
                                        if (asset.getSource().getResized() != null && asset.getSource().getResized().size() > 0) {
                                            //fetch resized
                                            String fromUrl = asset.getSource().getResized().get(0);
                                            // The local file name is the last path segment of the
                                            // URL. Two assets whose URLs end in the same name
                                            // write to the same file in the template folder.
                                            File file = new File(getTemplateFolder(context, templateResponse.getId()), new File(fromUrl).getName());
                                            if (fromUrl != null) {
                                                Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: RESIZED 0 fromUrl: " + fromUrl + ", toFile: " + file.getAbsolutePath());
                                                // Asset images are downloaded every time with no
                                                // existence check, unlike fonts and the icon.
                                                downloadFile(fromUrl, file);
                                            } else {
                                                Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: RESIZED 0 something wrong for fromUrl or toFile!");
                                            }

                                            try {
                                                if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                                                    currentAsset += 1.f;
                                                    IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                    Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: RESIZED 0 currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                }
                                            } catch (Throwable t) {
                                                t.printStackTrace();
                                            }

                                        } else if (asset.getSource().getOriginal() != null) {
                                            //fetch original
                                            String fromUrl = asset.getSource().getOriginal();
                                            // This original-only fallback was not counted in
                                            // totalAsset, but it still adds a progress step below.
                                            File file = new File(getTemplateFolder(context, templateResponse.getId()), new File(fromUrl).getName());
                                            if (fromUrl != null) {
                                                Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: original fromUrl: " + fromUrl + ", toFile: " + file.getAbsolutePath());
                                                downloadFile(fromUrl, file);

                                                try {
                                                    if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                                                        currentAsset += 1.f;
                                                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                        Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: original currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                    }
                                                } catch (Throwable t) {
                                                    t.printStackTrace();
                                                }

                                            } else {
                                                Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: original something wrong for fromUrl or toFile!");
                                            }
                                        }
                                    }
                                } catch (Throwable t) {
                                    // If the image step fails, this asset's font and mask are not
                                    // fetched. The steps counted for them are then never reported,
                                    // so progress ends below 100.
                                    t.printStackTrace();
                                    //skip fonts and mask of this asset
                                    continue;
                                }

                                //fonts
                                try {
                                    //main font
                                    if (asset.getSource() != null) {
                                        if (asset.getSource().getFont() != null) {
                                            if (asset.getSource().getFont().getSource() != null) {
                                                if (asset.getSource().getFont().getPostScriptName() != null) {

                                                    // Per-asset fonts share the font location with the
                                                    // template-level fonts, so a font already fetched
                                                    // for another asset or template is not downloaded
                                                    // again.
                                                    String fromUrl = asset.getSource().getFont().getSource();
                                                    String extension = fromUrl.substring(fromUrl.lastIndexOf(".") + 1);
                                                    File file = getFontsPathFile(context, asset.getSource().getFont().getPostScriptName(), extension);
                                                    Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: FONT fromUrl: " + fromUrl + ", toFile: " + file.getAbsolutePath());
                                                    // An existing font file is reused. The progress step
                                                    // is still taken, because the font was counted.
                                                    if (!file.exists()) {
                                                        downloadFile(fromUrl, file);
                                                    } else {
                                                        Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: FONT " + file.getAbsolutePath() + " is already exists!");
                                                    }

                                                    try {
                                                        if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                                                            currentAsset += 1.f;
                                                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                            Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: FONT currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                        }
                                                    } catch (Throwable t) {
                                                        t.printStackTrace();
                                                    }

                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }


                                //mask
                                try {
                                    // The mask is saved in the template folder under the last path
                                    // segment of its URL, then turned into a crop mask.
                                    if (asset.getTarget() != null) {
                                        if (asset.getTarget().getMask() != null) {
                                            if (asset.getTarget().getMask().getSource() != null) {
                                                String fromUrl = asset.getTarget().getMask().getSource();
                                                File file = new File(getTemplateFolder(context, templateResponse.getId()), new File(fromUrl).getName());
                                                if (fromUrl != null) {
                                                    Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: fromUrl: " + fromUrl + ", toFile: " + file.getAbsolutePath());
                                                    downloadFile(fromUrl, file);

                                                } else {
                                                    Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: something wrong for fromUrl or toFile!");
                                                    continue;
                                                }

                                                try {
                                                    // createCropMask must run after the download, since
                                                    // it reads the file just saved. A failure here is
                                                    // swallowed, so the mask still counts as progress.
                                                    createCropMask(getTemplateFolder(context, templateResponse.getId()), file.getName());
                                                } catch (Throwable t) {
                                                    t.printStackTrace();
                                                }
                                                try {
                                                    if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                                                        currentAsset += 1.f;
                                                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                        Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                    }
                                                } catch (Throwable t) {
                                                    t.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }


                            }
                        }
                    }
                }

                //Pages ===========================================
                if (templateResponse.getPages() != null) {
                    // The pages loop mirrors the cover loop: image, then font, then mask, with the
                    // same progress rules.
                    if(templateResponse.getPages().getAssets()!=null) {
                        if (templateResponse.getPages().getAssets().size() > 0) {
                            itr = templateResponse.getPages().getAssets().iterator();
                            while (itr.hasNext()) {
                                Asset asset = itr.next();

                                try {
                                    //download resized and original file
                                    if (asset.getSource() != null) {
                                        Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: asset.getId(): "+asset.getId());
                                        // As for the cover, the first resized URL is preferred and
                                        // the original is the fallback.
                                        if (asset.getSource().getResized() != null && asset.getSource().getResized().size() > 0) {
                                            //fetch resized
                                            String fromUrl = asset.getSource().getResized().get(0);
                                            // The file is named by the URL's last path segment, so
                                            // it can collide with cover or other page files of the
                                            // same name.
                                            File file = new File(getTemplateFolder(context, templateResponse.getId()), new File(fromUrl).getName());
                                            if (fromUrl != null) {
                                                Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: RESIZED 0 fromUrl: " + fromUrl + ", toFile: " + file.getAbsolutePath());
                                                downloadFile(fromUrl, file);
                                            } else {
                                                Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: RESIZED 0 something wrong for fromUrl or toFile!");
                                            }

                                            try {
                                                if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                                                    currentAsset += 1.f;
                                                    IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                    Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: RESIZED 0 currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                }
                                            } catch (Throwable t) {
                                                t.printStackTrace();
                                            }

                                        } else if (asset.getSource().getOriginal() != null) {
                                            //fetch original
                                            String fromUrl = asset.getSource().getOriginal();
                                            // An original-only page image is not in the count but
                                            // still advances progress.
                                            File file = new File(getTemplateFolder(context, templateResponse.getId()), new File(fromUrl).getName());
                                            if (fromUrl != null) {
                                                Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: original fromUrl: " + fromUrl + ", toFile: " + file.getAbsolutePath());
                                                downloadFile(fromUrl, file);

                                                try {
                                                    if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                                                        currentAsset += 1.f;
                                                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                        Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: original currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                    }
                                                } catch (Throwable t) {
                                                    t.printStackTrace();
                                                }

                                            } else {
                                                Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: original something wrong for fromUrl or toFile!");
                                            }
                                        }
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                    //skip fonts and mask of this asset
                                    continue;
                                }

                                //fonts
                                try {
                                    //main font
                                    if (asset.getSource() != null) {
                                        if (asset.getSource().getFont() != null) {
                                            if (asset.getSource().getFont().getSource() != null) {
                                                if (asset.getSource().getFont().getPostScriptName() != null) {

                                                    String fromUrl = asset.getSource().getFont().getSource();
                                                    String extension = fromUrl.substring(fromUrl.lastIndexOf(".") + 1);
                                                    File file = getFontsPathFile(context, asset.getSource().getFont().getPostScriptName(), extension);
                                                    Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: FONT fromUrl: " + fromUrl + ", toFile: " + file.getAbsolutePath());
                                                    // An existing font file is skipped but still counted
                                                    // as progress.
                                                    if (!file.exists()) {
                                                        downloadFile(fromUrl, file);
                                                    } else {
                                                        Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: FONT " + file.getAbsolutePath() + " is already exists!");
                                                    }

                                                    try {
                                                        if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                                                            currentAsset += 1.f;
                                                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                            Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: FONT currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                        }
                                                    } catch (Throwable t) {
                                                        t.printStackTrace();
                                                    }

                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }

                                //mask
                                try {
                                    // The page mask is downloaded to the template folder and then
                                    // converted by createCropMask.
                                    if (asset.getTarget() != null) {
                                            if (asset.getTarget().getMask() != null) {
                                                if (asset.getTarget().getMask().getSource() != null) {
                                                    String fromUrl = asset.getTarget().getMask().getSource();
                                                    File file = new File(getTemplateFolder(context, templateResponse.getId()), new File(fromUrl).getName());
                                                    if (fromUrl != null) {
                                                        Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: fromUrl: " + fromUrl + ", toFile: " + file.getAbsolutePath());
                                                        downloadFile(fromUrl, file);

                                                    } else {
                                                        Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: something wrong for fromUrl or toFile!");
                                                        continue;
                                                    }

                                                    try {
                                                        // This runs after the download and reads the saved
                                                        // file by name. Errors are swallowed, so progress
                                                        // still advances.
                                                        createCropMask(getTemplateFolder(context, templateResponse.getId()), file.getName());
                                                    } catch (Throwable t) {
                                                        t.printStackTrace();
                                                    }
                                                    try {
                                                        if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                                                            currentAsset += 1.f;
                                                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                            Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                        }
                                                    } catch (Throwable t) {
                                                        t.printStackTrace();
                                                    }

                                                }
                                            }
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }


                            }
                        }
                    }
                }






            }catch (Throwable t){
                // Any error not caught by an inner block ends all remaining steps. The task
                // returns null either way, so a caller cannot tell success from failure through
                // the result.
                t.printStackTrace();
            }

            return null;
        }

    }

}
