package ai.ixritra.aibooks.edit;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.TargetV2;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Label;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.story.StoryApplication;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EditPhotosActivityV2 extends AppCompatActivity implements SurfaceHolder.Callback {
    private static final String TAG = EditPhotosActivityV2.class.getSimpleName();

    private int currentItem;
    private List<PrintItem> printItems = new ArrayList<>();
    private int productId;
    private Product product;
    private CoverLabelsAdapter coverLabelsAdapter;

    private List<Label> labelList = new ArrayList<>();
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private GetTemplateResponse templateResponse;
    private PrintProject project;
    public ProgressDialog mProgressDialogTemplate;

    public void hideProgressDialogTemplate() {
        try {
            // Dismissing is skipped when no dialog exists or it is already hidden. Any exception
            // from dismiss is only logged, so the caller continues.
            if ((mProgressDialogTemplate != null) && mProgressDialogTemplate.isShowing()) {
                mProgressDialogTemplate.dismiss();
            } //if
        } catch (Exception e) {
            Log.i(TAG, "hideProgressDialog: error = " + e.getMessage());
        }
    }

    private void updateTextElement() {
        try {
            Log.i(TAG, "updateTextElement: +");
            final List<AppCompatEditText> captionList = ((StoryApplication) getApplication()).getCaptionList();
            List<CollectionMediaDescriptorDatabase.Page> pages;
            if (captionList != null && captionList.size() > 0) {
                Log.i(TAG, "updateTextElement: captionList.size(): " + captionList.size());
                int numOfPhotosPerPageForSelectedProduct = ProductUtils.getMPSSNumOfPhotosPerPageForSelectedProduct(EditPhotosActivityV2.this);
                int pageNumber = currentItem / numOfPhotosPerPageForSelectedProduct;
                for (int i = 0; i < captionList.size(); i++) {
                    // Caption rows use ids in blocks of 100 per page, starting at 100. For
                    // example, with 3 photos per page and currentItem 7, pageNumber is 2, so
                    // caption i maps to id 300 + i. If the product reports 0 photos per page, the
                    // division above throws and the outer catch stops the whole update.
                    int textIndex = pageNumber * 100 + 100;
                    int finalTextIndex = textIndex + i;
                    pages = CollectionMediaDescriptorDatabase.Pages.queryAll(EditPhotosActivityV2.this, project.getIxritraId(), new int[]{finalTextIndex});
                    final List<CollectionMediaDescriptorDatabase.Page> textPages = new LinkedList<>();
                    Log.i(TAG, "updateTextElement: TYPE_GRID finalTextIndex: " + finalTextIndex + ", pageList.size(): " + pages.size());
                    // sort the pages by id
                    try {
                        // If sorting fails, the pages stay in query order, so the page chosen
                        // below may differ.
                        Utils.sortPageById(pages);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                    for (CollectionMediaDescriptorDatabase.Page page : pages) {
                        try {
                            if ((page != null) && (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION)) {
                                Log.i(TAG, "updateTextElement: TYPE_GRID page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                textPages.add(page);
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Only the first CAPTION page, in id order, takes the caption text. Any
                    // further caption pages with the same id are left unchanged.
                    if (textPages.size() > 0) {
                        CollectionMediaDescriptorDatabase.Page page = textPages.get(0);
                        if (page != null) {
                            page.setText(captionList.get(i).getText().toString().trim());
                            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(EditPhotosActivityV2.this, page);
                        }
                    }
                }

                // The edit text views are touched only inside this posted runnable, on the UI
                // thread. The database writes above happen on the calling thread.
                EditPhotosActivityV2.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for(int i = 0 ; i<captionList.size();i++) {
                            try {
                                if (captionList.get(i) != null) {
                                    captionList.get(i).clearComposingText();
                                    captionList.get(i).clearFocus();
                                    captionList.get(i).invalidate();
                                    captionList.get(i).buildDrawingCache();
                                }
                            }catch(Throwable th){
                                th.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                Log.i(TAG, "updateTextElement: captionList is null!");
            } //if
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void getTemplateLabels(final Context context) {
        Log.i(TAG, "getTemplateLabels: + ");
        try {
            // Merging happens only when both the template cache and the label cache are non-empty.
            // Otherwise the existing labels are still re-sorted and shown.
            if (Utils.getTemplates() != null && Utils.getTemplates().size() > 0 && Utils.getLabels() != null && Utils.getLabels().size() > 0) {
                //get all labels from cache
                Iterator it = Utils.getLabels().iterator();
                boolean alreadyExist = false;
                while (it.hasNext()) {
                    Label labelFromCache = (Label) it.next();
                    // This flag is reset for every cached label, so a match on an earlier label
                    // does not carry over to the next one.
                    alreadyExist = false;
                    try {
                        Iterator it2 = labelList.iterator();
                        while (it2.hasNext()) {
                            Label temp = (Label) it2.next();
                            try {
                                // Labels are matched by name. A match does not add a second entry;
                                // instead, the cached label's template names that are missing are
                                // appended to the existing one.
                                if (temp.getName().equals(labelFromCache.getName())) {
                                    alreadyExist = true;
                                    for (String tempTemplateName : labelFromCache.getTemplates()) {
                                        try {
                                            if (!temp.getTemplates().contains(tempTemplateName)) {
                                                Log.i(TAG, "getTemplateLabels: onResponse: >> add template to exist label, template: " + tempTemplateName);
                                                temp.getTemplates().add(tempTemplateName);
                                            }
                                        } catch (Throwable th) {
                                            th.printStackTrace();
                                        }
                                    }
                                } //if
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // skip this label when the existing labels could not be checked
                        continue;
                    }
                    if (!alreadyExist) {
                        // The cached label object itself is added, not a copy. Later setTemplates
                        // calls act on this same object.
                        labelList.add(labelFromCache);
                        Log.i(TAG, "getTemplateLabels: onResponse: >> add label: " + labelFromCache.getName());
                    } else {
                        Log.i(TAG, "getTemplateLabels: onResponse: >> label: " + labelFromCache.getName() + " is already there!");
                    } //if
                } //while
            } else {
                Log.i(TAG, "getTemplateLabels: onResponse: labels is null!");
            }
            //sort templates only related to cover in every label
            for (Label label : labelList) {
                // The template order inside each label is replaced with the cover order from
                // TemplateUtil.
                label.setTemplates(TemplateUtil.sortCoverByOrder(context, label.getTemplates()));
            } //for
            //sort all the labels
            sortLabel(context, labelList);

            //show data in listView
            EditPhotosActivityV2.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateTemplateListView();
                }
            });
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void sortLabel(final Context context, List<Label> labels){
        Log.i(TAG, "sortLabel: +");
        try {
            // Null lists and lists with fewer than two labels are left as they are.
            if((labels != null) && (labels.size() > 1)) {
                //sort all the labels
                Collections.sort(labels, new Comparator<Label>() {
                    @Override
                    public int compare(Label o1, Label o2) {
                        int result = 0;
                        try {
                            if ((o1 != null) && (o2 != null)) {
                                int num1 = o1.getOrder();
                                int num2 = o2.getOrder();
                                Log.i(TAG, "sortLabel: compare: label1: " + o1.toString() + ", label2: " + o2.toString());
                                // The result is an explicit -1, 0 or 1 rather than num1 - num2,
                                // which avoids int overflow for far-apart orders. Labels with
                                // equal order keep their relative position because
                                // Collections.sort is stable.
                                if (num1 == num2) {
                                    result = 0;
                                } else if (num1 < num2) {
                                    result = -1;
                                } else {
                                    result = 1;
                                } //if
                            } //if
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                        return result;
                    }
                });
            }
        } catch(Throwable th){
            th.printStackTrace();
        }
        Log.i(TAG, "sortLabel: -");
    }

    private void updateTemplateListView() {
        try {
            Log.i(TAG, "updateTemplateListView: + ");
            if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                productId = getStoryApplication().getSelectedProduct().getId();
                // A new adapter is created on every call, so the pager always reflects the current
                // labelList.
                coverLabelsAdapter = new CoverLabelsAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
                getViewPagerCover().setAdapter(coverLabelsAdapter);
                getButtonCoverPagerArrowLeft().setVisibility(View.GONE);
                getButtonCoverPagerArrowRight().setVisibility(View.GONE);

                // show the arrows and set up paging for the label list
                if (labelList != null) {
                    Log.i(TAG, "updateTemplateListView: labelList.size(): " + labelList.size());
                    getButtonCoverPagerArrowLeft().setVisibility(View.VISIBLE);
                    getButtonCoverPagerArrowRight().setVisibility(View.VISIBLE);
                    getViewPagerCover().getAdapter().notifyDataSetChanged();
                    // The page count is read once here. The listener below compares against this
                    // value, not a live count.
                    int totalNumofPage = getViewPagerCover().getAdapter().getCount();
                    getViewPagerCover().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            try {
                                Log.i(TAG, "updateTemplateListView: onPageSelected: position: " + position+", totalNumofPage: "+totalNumofPage);
                                if(position > 0){
                                    getButtonCoverPagerArrowLeft().setEnabled(true);
                                } else {
                                    getButtonCoverPagerArrowLeft().setEnabled(false);
                                }
                                // The right arrow is enabled only before the last page. With 3
                                // pages, positions 0 and 1 enable it and position 2 disables it.
                                if(position<totalNumofPage-1){
                                    getButtonCoverPagerArrowRight().setEnabled(true);
                                } else{
                                    getButtonCoverPagerArrowRight().setEnabled(false);
                                }
                            } catch (Throwable th) {
                                th.printStackTrace();
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });
                    getButtonCoverPagerArrowLeft().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The arrows move one page at a time. Each arrow is disabled at its
                            // end of the list.
                            getViewPagerCover().setCurrentItem(getViewPagerCover().getCurrentItem() - 1);
                        }
                    });
                    getButtonCoverPagerArrowRight().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getViewPagerCover().setCurrentItem(getViewPagerCover().getCurrentItem() + 1);
                        }
                    });
                    Log.i(TAG, "updateTemplateListView: totalNumofPage: "+totalNumofPage);
                    // The pager starts at page 0, so there is nothing to go back to. Going forward
                    // needs at least two pages.
                    getButtonCoverPagerArrowLeft().setEnabled(false);
                    if(totalNumofPage>1){
                        getButtonCoverPagerArrowRight().setEnabled(true);
                    } else{
                        getButtonCoverPagerArrowRight().setEnabled(false);
                    }
                } else {
                    Log.i(TAG, "updateTemplateListView: labelList is null!");
                } //if
            } else {
                Log.i(TAG, "updateTemplateListView: ixritra is null!");
            } //if
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void updateCropRect() {
        if (printItems != null) {
            // Print item i is paired with photo target i of the cover template.
            for (int i = 0; i < printItems.size(); i++) {
                PrintItem printItem = printItems.get(i);
                Log.i(TAG, "updateCropRect: project.getIxritraId(): " + project.getIxritraId() + ", templateResponse: " + templateResponse);
                ixriTra = IxriTraUiEngine.getInstance().getIxriTra();

                // When there is no ixritra, templateResponse keeps whatever value it had before,
                // and that template is used for every item.
                if (ixriTra != null) {
                    Log.i(TAG, "updateCropRect: ixriTra.getCoverTemplate(): " + ixriTra.getCoverTemplate());
                    templateResponse = TemplateManager.getTemplateFromCache(EditPhotosActivityV2.this, ixriTra.getCoverTemplate());
                }

                Target photoTarget = ProductUtils.getPhotoTargetFromTemplate(EditPhotosActivityV2.this, i, templateResponse);
                if (photoTarget != null && photoTarget != null && photoTarget.getPx() != null) {
                    // get the print item cropping target rect
                    float targetAspectRatio = (photoTarget.getPx().getRight() - photoTarget.getPx().getLeft()) / (photoTarget.getPx().getBottom() - photoTarget.getPx().getTop());
                    Log.i(TAG, "updateCropRect: targetAspectRatio: " + targetAspectRatio);
                    IxriTraUiEngine engine = IxriTraUiEngine.getInstance();
                    RectF cropRect = engine.prepareSourceRect(printItem.getCropRect(),
                            printItem.getWidth(),
                            printItem.getHeight(),
                            printItem.getRotation(),
                            targetAspectRatio);
                    printItem.setCropRect(cropRect);
                } //if
            } //for
        } else {
            Log.i(TAG, "updateCropRect: ixriTra is null!");
        }
    }

    private void createProjectCoverForCalendar() {
        try {
            Log.i(TAG, "createProjectCoverForCalendar: +");

            int backgroundColor = getResources().getColor(R.color.colorEditPageBG, null);

            int bmpWidth = 1080;
            int bmpHeight = 1080;
            // The output cover is always a 1080 x 1080 square filled with the page background
            // color.
            Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            canvas.drawColor(backgroundColor);
            float surfaceWidthMM = ProductUtils.getWidthMMForProductCover(product);
            float surfaceHeightMM = ProductUtils.getHeightMMForProductCover(product);
            try {
                // A cover that is not single spans two panels. ttb and btt stack them vertically,
                // so the height doubles. ltr and rtl place them side by side, so the width
                // doubles. Any other direction keeps the single size. A failure here, such as a
                // null direction, also keeps the single size.
                if (!ProductUtils.isSingleCover(product)) {
                    if (ProductUtils.getDirection(product).equalsIgnoreCase("ttb")
                            || ProductUtils.getDirection(product).equalsIgnoreCase("btt")) {
                        surfaceHeightMM = surfaceHeightMM * 2;
                    } else if (ProductUtils.getDirection(product).equalsIgnoreCase("ltr")
                            || ProductUtils.getDirection(product).equalsIgnoreCase("rtl")) {
                        surfaceWidthMM = surfaceWidthMM * 2;
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }

            Log.i(TAG, "createProjectCoverForCalendar: product width = "+surfaceWidthMM+" height = "+surfaceHeightMM);

            TargetV2 surfaceTarget = new TargetV2();
            // This fits the cover into 75% of the square bitmap along its longer side and keeps
            // the aspect ratio. For example, 200 mm by 300 mm gives a height of 0.75 and a width
            // of 0.5. Equal sides take the else branch, giving 0.75 by 0.75.
            if (surfaceWidthMM > surfaceHeightMM) {
                surfaceTarget.setWidth(0.75f);
                surfaceTarget.setHeight((surfaceHeightMM * 0.75f) / surfaceWidthMM);
            } else {
                surfaceTarget.setHeight(0.75f);
                surfaceTarget.setWidth((surfaceWidthMM * 0.75f) / surfaceHeightMM);
            }
            // These lines center the cover. With a width of 0.5 and a height of 0.75, x is 0.25
            // and y is 0.125.
            surfaceTarget.setX(0.5f - surfaceTarget.getWidth() / 2);
            surfaceTarget.setY(0.5f - surfaceTarget.getHeight() / 2);
            Log.i(TAG, "createProjectCoverForCalendar: surfaceTarget = " + surfaceTarget);

            // In the shown code, the ixriTra field is assigned only in updateCropRect.
            if (ixriTra != null) {
                templateResponse = TemplateManager.getTemplateFromCache(EditPhotosActivityV2.this, ixriTra.getCoverTemplate());
                if (templateResponse != null) {


                    int bgWidth = getResources().getDisplayMetrics().widthPixels;
                    // This keeps the cover's aspect ratio at full screen width. With a 1080 px
                    // screen and a ratio of 0.75 / 0.5, the height is 1620 px.
                    int bgHeight = (int) (surfaceTarget.getHeight() * 1.0f / (1.0f * surfaceTarget.getWidth()) * bgWidth);
                    Log.i(TAG, "createProjectCoverForCalendar: surfaceWidth: " + bgWidth + ", surfaceHeight: " + bgHeight);
                    Bitmap bitmapSurface = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas2 = new Canvas();
                    canvas2.setBitmap(bitmapSurface);

                    //draw background
                    if (templateResponse.getCover() != null) {
                        //draw cover
                        drawCoverSurfaceWithTemplate(templateResponse, canvas2);
                    } else {
                        //draw page
                        drawPageSurfaceWithTemplate(templateResponse, canvas2);
                    } //if

                    Rect surfaceTargetRect = new Rect();
                    // All four edges are scaled by bmpWidth. This matches the height only because
                    // the output bitmap is square.
                    surfaceTargetRect.left = (int) (surfaceTarget.getX() * bmpWidth);
                    surfaceTargetRect.top = (int) (surfaceTarget.getY() * bmpWidth);
                    surfaceTargetRect.right = (int) ((surfaceTarget.getX() + surfaceTarget.getWidth()) * bmpWidth);
                    surfaceTargetRect.bottom = (int) ((surfaceTarget.getY() + surfaceTarget.getHeight()) * bmpWidth);
                    Log.i(TAG, "createProjectCoverForCalendar: surfaceTargetRect: " + surfaceTargetRect);

                    if (bitmapSurface != null) {
                        // The template rendering is scaled from its screen-sized bitmap into the
                        // centered target rect.
                        canvas.drawBitmap(bitmapSurface, null, surfaceTargetRect, null);
                    } else {
                        Log.i(TAG, "createProjectCoverForCalendar: bitmapSurface is null!");
                    } //if
                } else {
                    Log.i(TAG, "createProjectCoverForCalendar: templateResponse or surfaceTarget is null!");
                } //if
            } else {
                Log.i(TAG, "createProjectCoverForCalendar: ixriTra is null!");
            }
            // The cover file is written even when no template was drawn. In that case it holds
            // only the background color.
            try {
                File coverPath = new File(project.getCoverFilePath(getApplicationContext()));
                Log.i(TAG, "createProjectCoverForCalendar: coverPath = " + coverPath.getAbsolutePath());
                FileOutputStream out = new FileOutputStream(coverPath);
                // The cover is saved as JPEG at quality 90 to the project's cover file path.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i(TAG, "createProjectCoverForCalendar: completed.");
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }


}
