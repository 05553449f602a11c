/*
 * Builds a ConstraintLayout whose height is width divided by aspectRatio, and places ImageViews in
 * it at rectangles given as fractions of its area. The first addNewImage makes a translucent,
 * center-cropped ImageView with a fresh id and hands it to the second, which adds it and rewrites
 * the constraints so the child's size and position follow the rectangle.
 */
package com.dranoto.asset.ixritra.ui.view;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

public class IxriTraPageView extends ConstraintLayout {

    /**
     * Width-to-height ratio; 2 makes the page half as tall as it is wide.
     */
    private float aspectRatio = 2f;

    public IxriTraPageView(Context context) {
        super(context);
    }

    public IxriTraPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IxriTraPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(widthMeasureSpec, ConstraintLayout.LayoutParams.MATCH_PARENT);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width / aspectRatio), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public IxriTraPageView setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
        return this;
    }


    public ImageView addNewImage(RectF displayArea, RectF clipArea) {
        ImageView newImage = new ImageView(getContext());
        newImage.setBackgroundColor(0x33000000);
        newImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        newImage.setId(View.generateViewId());
        addNewImage(displayArea, newImage);
        return newImage;
    }

    public void addNewImage(RectF displayArea, ImageView newImage) {
        // The view is added before clone so the cloned set contains it, and it must already have
        // an id, since the set keys every rule by id.
        addView(newImage);
        ConstraintSet set = new ConstraintSet();
        set.clone(IxriTraPageView.this);
        // A size of 0 means match-constraint, which lets the percent sizes below apply;
        // displayArea values are fractions of the parent, 0 to 1.
        set.constrainWidth(newImage.getId(), 0);
        set.constrainHeight(newImage.getId(), 0);
        set.constrainPercentWidth(newImage.getId(), displayArea.width());
        set.constrainPercentHeight(newImage.getId(), displayArea.height());

        set.connect(newImage.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        set.connect(newImage.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        set.connect(newImage.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        set.connect(newImage.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

        // With all four edges pinned, bias shares out the free space, so left/(1 - width) puts the
        // left edge at displayArea.left: left 0.2 and width 0.5 give bias 0.4, and 0.4 × 0.5 =
        // 0.2. A full-size area skips the division by zero.
        set.setHorizontalBias(newImage.getId(), displayArea.width() < 1 ? displayArea.left / (1 - displayArea.width()) : 0f);
        set.setVerticalBias(newImage.getId(), displayArea.height() < 1 ? displayArea.top / (1 - displayArea.height()) : 0f);
        set.applyTo(IxriTraPageView.this);


    }


}
