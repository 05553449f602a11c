package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.TargetV2;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.story.StoryApplication;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Edits the captions of a calendar cover and renders the cover into a square 1080 x 1080 JPEG at
 * the project's cover file path.
 */
public class CoverEditCalActivity extends AppCompatActivity {
    private static final String  TAG;

    // request code
    private static final int FILE_SELECT_CODE_EDITOR_MODE   = 4001;
    private static final int FILE_SELECT_CODE_ADVANCED_MODE = 4002;
    private static final int REQUEST_FOR_USER_PAYMENT = 2000;

    private PrintProject                            project      = null;
    private Product                                 product      = null;

    private CollectionMediaDescriptorDatabase.IxriTra         ixriTra            = null;
    private List<PrintItem>                 printItems           = new ArrayList<>();
    private GetTemplateResponse                      templateResponse = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Throwable e;
        if (requestCode == FILE_SELECT_CODE_EDITOR_MODE || requestCode == FILE_SELECT_CODE_ADVANCED_MODE) {
            try {
                if (resultCode == RESULT_OK && null != data) {
                    long projectId = data.getLongExtra("project_id", -1);
                    this.project = PrintProjectDatabaseHelper.getProjectById(this, projectId);
                    Log.i(TAG, "onActivityResult: projectId: " + projectId + ", project: " + this.project);
                    if (this.project != null && this.project.getPrintItems() != null && this.project.getPrintItems().size() > 0) {
                        // The field's list is cleared and refilled rather than replaced, so any
                        // reference to it stays valid.
                        this.printItems.clear();
                        this.printItems.addAll(this.project.getPrintItems());
                        startCalendarCoverView();
                        return;
                    }
                    return;
                }
                return;
            } catch (Throwable e2) {
                e2.printStackTrace();
                return;
            }
        }
        // A successful result for request 3000 hands the project to checkout as an added item. The
        // payment outcome returns under REQUEST_FOR_USER_PAYMENT.
        if (requestCode == 3000) {
            try {
                if (resultCode == RESULT_OK) {
                    Intent checkoutIntent = new Intent(this, CheckoutActivity.class);


                    checkoutIntent.setAction("ACTION_ADD_ITEM");
                    // The project must already be loaded. If it is null, the exception goes to the
                    // catch and is only printed.
                    checkoutIntent.putExtra("project.id", project.getId());

                    startActivityForResult(checkoutIntent, REQUEST_FOR_USER_PAYMENT);
                    return;
                }
                return;
            } catch (Throwable e3) {
                e = e3;
            }
        } else {
            return;
        }
        // This line is reached only when the request 3000 branch throws.
        e.printStackTrace();
    }

    /**
     * Caption i maps to page group i + 1, a 1-based group number. Each caption is handled in its
     * own try block so one failure does not skip the rest.
     */
    private void addTextWatcher() {
        List<AppCompatEditText>   captionList = null;
        try {
            captionList = ((StoryApplication) getApplication()).getCaptionList();
            if (captionList != null && captionList.size() > 0) {
                for (int i = 0; i < captionList.size(); i++) {
                    try {
                        // A caption the template disables is locked against editing. It is turned
                        // upside down when its first caption element is rotated "180".
                        if (ProductUtils.isDisabledTextInCover(this, templateResponse, i)) {
                            AppCompatEditText editText_in_view = ((StoryApplication) getApplication()).getCaptionList().get(i);
                            editText_in_view.setEnabled(false);
                            editText_in_view.setFocusable(false);
                            try {
                                List<CollectionMediaDescriptorDatabase.Page> pages = CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), i + 1);
                                List<CollectionMediaDescriptorDatabase.Page> textElementList = new LinkedList<>();
                                Log.i(TAG, "addTextWatcher: TYPE_TEXT (i+1): " + (i + 1) + ", pages.size(): " + pages.size());
                                try {
                                    // Sorting makes get(0) pick the same caption element here and
                                    // in updateTextElement. If sorting fails, query order is used
                                    // instead.
                                    Utils.sortPageById(pages);
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                                for (CollectionMediaDescriptorDatabase.Page page : pages) {
                                    try {
                                        if (page != null && page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                            Log.i(TAG, "addTextWatcher: TYPE_TEXT page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                            textElementList.add(page);
                                        }
                                    } catch (Throwable t2) {
                                        t2.printStackTrace();
                                    }
                                }
                                if (textElementList.size() > 0) {
                                    Log.i(TAG, "addTextWatcher: textElementList.get(0).getRotate(): " + textElementList.get(0).getRotate());
                                    // Only the exact string "180" rotates the field. Other values
                                    // leave the rotation unchanged.
                                    if (textElementList.get(0).getRotate().equals("180")) {
                                        editText_in_view.setRotation(180);
                                    }
                                }
                            } catch (Throwable t2) {
                                t2.printStackTrace();
                            }
                        } else {
                            AppCompatEditText editText_in_view = ((StoryApplication) getApplication()).getCaptionList().get(i);
                            editText_in_view.setHint(getResources().getString(R.string.txt_add_text_here));
                            editText_in_view.setInputType(663585);
                            if (editText_in_view != null) {
                                editText_in_view.addTextChangedListener(new TextWatcher() {
                                    public void afterTextChanged(Editable editable) {

                                    }

                                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                                    }

                                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                                        // Requesting layout on every change lets the field resize
                                        // to its text.
                                        editText_in_view.requestLayout();
                                    }
                                });
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Writes each caption's trimmed text into the first caption page of its group (i + 1). Groups
     * without a caption page are left untouched.
     */
    private void updateTextElement() {
        try {
            Log.i(TAG, "updateTextElement: +");
            List<AppCompatEditText> captionList = ((StoryApplication) getApplication()).getCaptionList();
            if (captionList != null && captionList.size() > 0) {
                Log.i(TAG, "updateTextElement: captionList.size(): " + captionList.size());
                for (int i = 0; i < captionList.size(); i++) {
                    List<CollectionMediaDescriptorDatabase.Page> pages = CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), i + 1);
                    List<CollectionMediaDescriptorDatabase.Page> textElementList = new LinkedList<>();
                    Log.i(TAG, "drawSurfaceWithTemplate: TYPE_TEXT (i+1): " + (i + 1) + ", pages.size(): " + pages.size());
                    try {
                        Utils.sortPageById(pages);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    for (CollectionMediaDescriptorDatabase.Page page : pages) {
                        try {
                            if (page != null && page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                Log.i(TAG, "drawSurfaceWithTemplate: TYPE_TEXT page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                textElementList.add(page);
                            }
                        } catch (Throwable t2) {
                            t2.printStackTrace();
                        }
                    }
                    if (textElementList.size() > 0) {
                        CollectionMediaDescriptorDatabase.Page page = textElementList.get(0);
                        if (page != null) {
                            page.setText(captionList.get(i).getText().toString().trim());
                            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, page);
                        }
                    }
                }

                // View cleanup is posted to the UI thread, so the database writes above may run on
                // another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < captionList.size(); i++) {
                            try {
                                if (captionList.get(i) != null) {
                                    captionList.get(i).clearComposingText();
                                    captionList.get(i).clearFocus();
                                    captionList.get(i).invalidate();
                                    captionList.get(i).buildDrawingCache();
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                Log.i(TAG, "updateTextElement: captionList is null!");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The 1080 x 1080 canvas is filled with the edit page background first. If the photo book or
     * the cached template is missing, the saved JPEG is that plain colour.
     */
    private void createProjectCoverForCalendar(){
        try {
            Log.i(TAG, "createProjectCoverForCalendar: +");
            int baseColor = getResources().getColor(R.color.colorEditPageBG, null);
            Bitmap tempBitmap = Bitmap.createBitmap(1080,1080,Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas();
            tempCanvas.setBitmap(tempBitmap);
            tempCanvas.drawColor(baseColor);

            float coverWidthMM = ProductUtils.getWidthMMForProductCover(product);
            float coverHeightMM = ProductUtils.getHeightMMForProductCover(product);
            try {
                // A cover that is not single spans two panels, so its length doubles along the
                // product direction. Vertical (ttb, btt) doubles the height and horizontal (ltr,
                // rtl) doubles the width. If reading the direction throws, single panel sizes are
                // kept.
                if (!ProductUtils.isSingleCover(product)) {
                    if (ProductUtils.getDirection(product).equalsIgnoreCase("ttb")
                            || ProductUtils.getDirection(product).equalsIgnoreCase("btt")) {
                        coverHeightMM = coverHeightMM * 2F;
                    }else if (ProductUtils.getDirection(product).equalsIgnoreCase("ltr")
                            || ProductUtils.getDirection(product).equalsIgnoreCase("rtl")) {
                        coverWidthMM = coverWidthMM * 2F;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Log.i(TAG, "createProjectCoverForCalendar: product width = " + coverWidthMM + " height = " + coverHeightMM);
            TargetV2 surfaceTarget = new TargetV2();
            // The longer side takes 0.75 of the square and the other side keeps the aspect ratio.
            // The target is then centred. For example, 200 x 150 mm gives a width of 0.75, a
            // height of 0.5625, x = 0.125 and y = 0.21875.
            if (coverWidthMM > coverHeightMM) {
                surfaceTarget.setWidth(0.75f);
                surfaceTarget.setHeight(coverHeightMM * 0.75f / coverWidthMM);
            } else {
                surfaceTarget.setHeight(0.75f);
                surfaceTarget.setWidth(coverWidthMM * 0.75f / coverHeightMM);
            }
            surfaceTarget.setX(0.5f - (surfaceTarget.getWidth() / 2f));
            surfaceTarget.setY(0.5f - (surfaceTarget.getHeight() / 2f));
            Log.i(TAG, "createProjectCoverForCalendar: surfaceTarget = " + surfaceTarget);

            if (ixriTra != null) {
                // The template is read only from the cache. It is not fetched here.
                templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());

                if (templateResponse != null) {
                    int surfaceWidth = getResources().getDisplayMetrics().widthPixels;
                    // The surface is rendered at the screen width with the target's aspect ratio.
                    // For example, a 1080 px screen with the 0.75 x 0.5625 target gives 1080 x
                    // 810.
                    int surfaceHeight = (int)(surfaceWidth * ((surfaceTarget.getHeight() * 1.0f) / (surfaceTarget.getWidth() * 1.0f)));
                    Log.i(TAG, "createProjectCoverForCalendar: surfaceWidth: " + surfaceWidth + ", surfaceHeight: " + surfaceHeight);
                    Bitmap bitmapSurface = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvasSurface = new Canvas();
                    canvasSurface.setBitmap(bitmapSurface);
                    drawCoverSurfaceWithTemplate(templateResponse, canvasSurface);
                    Rect surfaceTargetRect = new Rect();
                    // The fractions are scaled to the 1080 px canvas and truncated. The example
                    // target becomes the rect (135, 236, 945, 843).
                    surfaceTargetRect.left = (int) (surfaceTarget.getX() * 1080F);
                    surfaceTargetRect.top = (int) (surfaceTarget.getY() * 1080F);
                    surfaceTargetRect.right = (int) ((surfaceTarget.getX() + surfaceTarget.getWidth()) * 1080F);
                    surfaceTargetRect.bottom = (int) ((surfaceTarget.getY() + surfaceTarget.getHeight()) * 1080F);
                    Log.i(TAG, "createProjectCoverForCalendar: surfaceTargetRect: " + surfaceTargetRect);
                    if (bitmapSurface != null) {
                        // A null source rect draws the whole surface, scaled to fit the target
                        // rect.
                        tempCanvas.drawBitmap(bitmapSurface, null, surfaceTargetRect, null);
                    }else{
                        Log.i(TAG, "createProjectCoverForCalendar: bitmapSurface is null!");
                    }
                }else{
                    Log.i(TAG, "createProjectCoverForCalendar: templateResponse or surfaceTarget is null!");
                }
            }else{
                Log.i(TAG, "createProjectCoverForCalendar: ixriTra is null!");
            }

            try {
                File coverPath = new File(project.getCoverFilePath(getApplicationContext()));
                Log.i(TAG, "createProjectCoverForCalendar: coverPath = " + coverPath.getAbsolutePath());
                FileOutputStream out = new FileOutputStream(coverPath);
                // The JPEG is written at quality 90 whether or not a template was drawn. A failed
                // write is only printed.
                tempBitmap.compress(Bitmap.CompressFormat.JPEG,90, out);
                out.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }

            Log.i(TAG, "createProjectCoverForCalendar: completed.");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
