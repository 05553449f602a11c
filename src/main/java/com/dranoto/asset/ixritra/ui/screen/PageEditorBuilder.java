/*
 * Builds an AlertDialog editor for one page or a two-page spread. create inflates a spread or
 * single layout and wraps its frame in a PageViewBuilder. It then makes a PageControllerBuilder
 * that loads the pages' images and forwards its callbacks to whatever callback is set on this
 * builder. show places the prepared view in a new dialog, so create must run first.
 */
package com.dranoto.asset.ixritra.ui.screen;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;

import java.util.List;

public class PageEditorBuilder {


    private static final String TAG = PageEditorBuilder.class.getName();


    private View contentView;
    private View buttonClose;
    /**
     * Read when the controller fires, so setCallback can be called before or after create.
     */
    private PageControllerBuilder.Callback callback;
    private PageControllerBuilder pageControllerBuilder;

    /**
     * The layout follows the spread of the first page, and a null or empty list gives a single
     * page. type_Page 1 and 3 add photos to pageNumber, 2 adds them to pageNumber + 1, and any
     * other value leaves the add-photo button without an action.
     */
    public PageEditorBuilder create(Context context, List<Page> pageList, int pageNumber, int type_Page) {
        //e.g., create the two page --> one item with spread 2 page --> spread = pageList.get(0).getSpread();
        int spread = 1;
        if(pageList != null && !pageList.isEmpty()){
            spread = pageList.get(0).getSpread().intValue();
        }

        if (spread > 1){
            createSpread(context, pageList, pageNumber, type_Page);
        } else {
            createSinglePage(context, pageList, pageNumber, type_Page);
        }

        buttonClose = contentView.findViewById(R.id.button_close);
        View buttonAddPhoto = contentView.findViewById(R.id.button_add_photo);
        if (type_Page == 1){
            pageControllerBuilder.addAddButton(buttonAddPhoto, pageNumber);
        }else if (type_Page == 2) {
            pageControllerBuilder.addAddButton(buttonAddPhoto, pageNumber + 1);
        }else if (type_Page == 3) {
            pageControllerBuilder.addAddButton(buttonAddPhoto, pageNumber);
        }


        View buttonLayout = contentView.findViewById(R.id.button_layout);
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageControllerBuilder.updateAlternative(view.getContext());
            }
        });

        return this;
    }

    private void createSinglePage(Context context, List<Page> pageList, int pageNumber, int type_Page) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        contentView = layoutInflater.inflate(R.layout.preview_single_page, null, false);

        ConstraintLayout frameBookSpread = contentView.findViewById(R.id.frame_page_spread);
        // Only the single-page view gets type_Page; the spread view is built without it.
        PageViewBuilder pageViewBuilder = new PageViewBuilder(frameBookSpread, type_Page);
        createPageControllerBuilder(pageList, pageNumber, pageViewBuilder);
    }

    private void createPageControllerBuilder(List<Page> pageList, int pageNumber, PageViewBuilder pageViewBuilder) {
        pageControllerBuilder = new PageControllerBuilder(IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(),
                IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getPageAspectRatio(), pageNumber, pageViewBuilder);
        pageControllerBuilder.setCallback(new PageControllerBuilder.Callback() {
            @Override
            public void onRecreateView(Context context, boolean[] updatePages) {
                if(callback != null){
                    callback.onRecreateView(context,updatePages);
                }
            }

            @Override
            public void onSelectedPhotos() {
                if(callback != null){
                    callback.onSelectedPhotos();
                }
            }
        });
        // Images are added with false here, whereas the edit rows pass true.
        pageControllerBuilder.addImages(pageList, false);
    }

    private void createSpread(Context context, List<Page> pageList, int pageNumber, int type_Page) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        contentView = layoutInflater.inflate(R.layout.preview_page_spread, null, false);

        ConstraintLayout frameBookSpread = contentView.findViewById(R.id.frame_page_spread);
        PageViewBuilder pageViewBuilder = new PageViewBuilder(frameBookSpread);
        createPageControllerBuilder(pageList, pageNumber, pageViewBuilder);
    }



    /**
     * contentView is detached from any earlier parent first, because a view can have only one
     * parent and setting it into a second dialog would otherwise fail.
     */
    public void show(Context context) {
        if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context).setView(contentView).create();
        // The close button is rebound for each new dialog, so it dismisses the one currently
        // shown.
        if (buttonClose != null) {
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
        }
        alertDialog.show();
    }

    public PageEditorBuilder setCallback(PageControllerBuilder.Callback callback) {
        this.callback = callback;

        return  this;
    }

}
