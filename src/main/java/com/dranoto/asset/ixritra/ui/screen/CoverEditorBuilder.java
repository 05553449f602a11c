/*
 * Inflates a single-page preview of a photo book cover and shows it in an AlertDialog with a close
 * button. The two methods share state only through the contentView and buttonClose fields, so
 * create must run before show, because show hands contentView to the dialog.
 */
package com.dranoto.asset.ixritra.ui.screen;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

public class CoverEditorBuilder {

    private View contentView;
    private View buttonClose;

    public void create(final Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        contentView = LayoutInflater.from(context).inflate(R.layout.preview_single_page, null, false);
        buttonClose = contentView.findViewById(R.id.button_close);
        ConstraintLayout layoutContainer = contentView.findViewById(R.id.frame_page_spread);

        // The page is built as the right-hand side of the spread container, and this same
        // PageViewBuilder is passed to CoverControlBuilder, which lays out and fills the cover
        // through it.
        PageViewBuilder pageViewBuilder = new PageViewBuilder(layoutContainer, PageViewBuilder.PAGE_SIDE_RIGHT);
        final CoverControlBuilder coverControlBuilder = new CoverControlBuilder(ixriTra.getIxriTraParameters().getCoverAspectRatio(), pageViewBuilder);
        // The layout comes from the engine's current photo book, while setValues below uses the
        // ixriTra argument.
        coverControlBuilder.layout(context, true, IxriTraUiEngine.getInstance().getIxriTra());
        coverControlBuilder.setValues(context, ixriTra);
        pageViewBuilder.setOnClickListener(null);

    }

    public void show(final Context context)
    {
        // Each call builds a new dialog, and the close listener is set again so it dismisses the
        // newest one.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).setView(contentView).create();

        // findViewById returns null when the inflated layout has no button_close, and then no
        // close listener is attached.
        if (buttonClose != null)
        {
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        }
        alertDialog.show();
    }
}
