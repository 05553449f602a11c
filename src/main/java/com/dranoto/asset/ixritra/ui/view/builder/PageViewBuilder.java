/*
 * Builds the views of one page, or of a whole two-page spread, inside a single ConstraintLayout:
 * photos, text fields, background and foreground layers, action buttons, selection frames, check
 * boxes and add-photo controls. The static addImage(ConstraintLayout, RectF, View, int, boolean,
 * boolean) does the positioning for the other methods. It converts spread-relative fractional
 * bounds into page-relative ones from pageSide and the RTL flag, then pins the view between two
 * zero-size Space views that are sized with percent constraints. Photo views carry a ViewParamTag
 * that holds the crop, rotation and flip, and they rebuild their image matrix from it on measure
 * and layout. removeAllView keeps tagged photo views in a pool, which the instance addImage draws
 * from and hideUnused hides.
 */
package com.dranoto.asset.ixritra.ui.view.builder;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.widget.CompoundButtonCompat;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.items.ImageItem;
import com.dranoto.asset.ixritra.ui.screen.CoverLayoutSetting;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.text.TextRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageViewBuilder {

    /**
     * Page sides understood by the static positioning method. Any other value, including the
     * default 3 in pageSide, leaves the bounds unmapped, so the layout is treated as the full
     * spread.
     */
    public static final int PAGE_SIDE_LEFT = 1;
    public static final int PAGE_SIDE_RIGHT = 2;
    private static final String TAG = PageViewBuilder.class.getCanonicalName();
    private static final boolean ENABLE_TEXT_EDITING_IN_ZOOM = true;
    public final Map<String, Object> tag = new HashMap<>();
    /**
     * Passed down to the static positioning method, where it swaps which half of the spread maps
     * onto a left or right page.
     */
    private boolean rtlPage = false;
    /**
     * When true, the instance addImage inverts the caller's horizontal flip before storing it in
     * the view's ViewParamTag.
     */
    private boolean flipImage = false;
    private ConstraintLayout constraintLayout;
    private int startPage;
    /**
     * Read by the editable text views at touch and focus time, not at creation, so changing it
     * affects text views that already exist.
     */
    private boolean disableEditText;
    /**
     * Read by the non-editable text view from addText's first overload. When true, that view
     * freezes its measure specs in eventWidth and eventHeight.
     */
    private boolean eventText;
    /**
     * eventWidth and eventHeight hold the first positive width and height measure specs captured
     * by an event text view. They live on the builder, so every event text view made by the same
     * builder shares them.
     */
    private int eventWidth = 0;
    private int eventHeight = 0;
    /**
     * Kept by setBackgroundColor only so that addAddButton and its helpers can choose between the
     * plain buttons and the white button variants.
     */
    private int backgroundColor;
    /**
     * Defaults to 3, the spread case in addAddButton, which matches neither PAGE_SIDE constant
     * during positioning.
     */
    private int pageSide = 3;
    /**
     * Pool of photo views kept attached by removeAllView. The instance addImage takes from its
     * front, and hideUnused hides whatever is left.
     */
    private List<ImageView> imageViewList = new ArrayList<>();
    private Drawable backgroundDrawable;
    private List<ImageItem> backgroundImageItemList;
    private List<ImageItem> foregroundImageItemList;

    /**
     * Leaves pageSide at 3 and both the RTL and flip flags false, so content is laid out as a full
     * spread.
     */
    public PageViewBuilder(ConstraintLayout constraintLayout) {
        this.constraintLayout = constraintLayout;
    }

    public PageViewBuilder(ConstraintLayout constraintLayout, int pageSide) {
        this.constraintLayout = constraintLayout;
        this.pageSide = pageSide;
    }

    /**
     * Sets every layout option at once. The same instance is then used for all the views on that
     * page.
     */
    public PageViewBuilder(ConstraintLayout constraintLayout, int pageSide, boolean rtlPage, boolean flipImage) {
        this.constraintLayout = constraintLayout;
        this.pageSide = pageSide;
        this.rtlPage = rtlPage;
        this.flipImage = flipImage;
    }

    public PageViewBuilder(ConstraintLayout constraintLayout, boolean rtlPage, boolean flipImage) {
        this.constraintLayout = constraintLayout;
        this.rtlPage = rtlPage;
        this.flipImage = flipImage;
    }

    /**
     * Places a photo on this builder's page. When newImageView is false and the pool is not empty,
     * the first pooled view is reused; otherwise the static method creates a new view. A reused
     * view gets a fresh ViewParamTag and new Space anchors, so nothing from its earlier placement
     * is kept except the view object and the bitmap it is already showing.
     */
    public ImageView addImage(RectF targetBounds, RectF sourceBounds, float userRotation, boolean flip, boolean flipY, boolean newImageView, String filePath) {
        ImageView reUseImageView = null;
        if (!newImageView) {
            if (!imageViewList.isEmpty()) {
                // Removing the view from the pool, rather than reading it, stops a later call from
                // handing out the same view a second time in this layout pass.
                reUseImageView = imageViewList.remove(0);
                // Pooled views may have been hidden by hideUnused, so a reused one must be made
                // visible again.
                reUseImageView.setVisibility(View.VISIBLE);
            }
        }
        return addImage(constraintLayout, targetBounds, sourceBounds, userRotation, flip, flipY, pageSide, reUseImageView, rtlPage, flipImage, filePath);
    }

    /**
     * Always creates a new view, never uses the pool, and stores no file path. addImage_2 gets
     * flip exactly as passed, without the flipImage inversion that the other path applies.
     */
    public ImageView addImage2(RectF targetBounds, RectF sourceBounds, float userRotation, boolean flip, boolean flipY) {
        return addImage_2(constraintLayout, targetBounds, sourceBounds, userRotation, flip, flipY, pageSide, rtlPage, flipImage);
    }

    /**
     * Adds a centred, white text field with no padding at targetBounds and returns it. The
     * editable variant starts out unfocusable and single-line, and only becomes focusable after a
     * tap passes the zoom and disable checks. The non-editable variant fits its text to the box
     * and can freeze its size for event text. In both variants the pixel text size is textSize
     * times a measured height. For example, textSize 0.1 with a parent measured at 800 px gives 80
     * px.
     */
    public AppCompatEditText addText(RectF targetBounds, boolean editable, float textSize, boolean textSizeRelatedToParent) {
        AppCompatEditText editText;
        if (editable) {
            editText = new AppCompatEditText(constraintLayout.getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    if (textSizeRelatedToParent) {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, ((View) getParent()).getMeasuredHeight() * textSize);
                    } else {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, getMeasuredHeight() * textSize);
                    }
                }

                // On finger up, walks from the parent up through every View ancestor. If any
                // ancestor has scaleX above 2, the page counts as zoomed and editing is not
                // started. The event is always passed on to super, so normal cursor handling still
                // runs.
                @Override
                public boolean onTouchEvent(MotionEvent motionEvent) {
                    Log.d(TAG, "onTouchEvent: event.getAction(): " + motionEvent.getAction());
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        View parent = (View) getParent();
                        boolean zoomed = false;
                        while (parent != null) {
                            Log.d(TAG, "onTouchEvent: scale = " + parent.getScaleX());
                            if (parent.getScaleX() > 2.f) {
                                zoomed = true;
                            }
                            // The walk ends at the first parent that is not a View, such as the
                            // view root, so it covers the whole view chain and no more.
                            if (parent.getParent() instanceof View) {
                                parent = (View) parent.getParent();
                            } else {
                                parent = null;
                            }
                        }
                        Log.i(TAG, "onTouchEvent: zoomed: " + zoomed + ", disableEditText: " + disableEditText);

                        // Notifies the caption click adapter if one is registered, then makes the
                        // field focusable and takes focus. It must be made focusable first, or
                        // requestFocus would do nothing.
                        if (!zoomed && !disableEditText) {
                            if (IxriTraUiEngine.getInstance().getCaptionClickAdapter() != null) {
                                IxriTraUiEngine.getInstance().getCaptionClickAdapter().onClickCaption();
                            }
                            setFocusable(true);
                            setFocusableInTouchMode(true);
                            requestFocus();
                            // SHOW_FORCED makes the keyboard appear even though focus was gained
                            // by code rather than by the tap itself.
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                    }
                    return super.onTouchEvent(motionEvent);
                }

                @Override
                protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
                    Log.d(TAG, "onFocusChanged: " + gainFocus);
                    // On gaining focus the whole text is selected unless editing is disabled. On
                    // losing focus the field is made unfocusable again, so the next tap has to go
                    // through onTouchEvent's checks once more.
                    if (gainFocus) {
                        try {
                            if (!disableEditText) {
                                // Posting defers selectAll until focus handling and the touch that
                                // caused it have finished, since the touch could otherwise move
                                // the cursor and undo the selection.
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i(TAG, "onFocusChanged: run: selectAll!");
                                        selectAll();
                                    }
                                });
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } else {
                        setFocusable(false);
                        setFocusableInTouchMode(false);
                    }
                    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
                }
            };
            // Starting out unfocusable means a tap cannot focus the field, or open the keyboard,
            // before onTouchEvent has checked zoom and disableEditText.
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);

            editText.setSingleLine();
        } else {
            // Non-editable variant, which fits its text into the box and can keep a fixed size for
            // event text.
            editText = new AppCompatEditText(constraintLayout.getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    Log.i(TAG, "onMeasure: isEventText(): " + isEventText() + ", widthMeasureSpec: " + widthMeasureSpec + ", heightMeasureSpec: " + heightMeasureSpec + ", eventWidth: " + eventWidth + ", eventHeight: " + eventHeight + ", getText(): " + getText());
                    try {
                        // Spec freezing applies only to event text that is not empty. Empty or
                        // plain text is measured with whatever specs the parent passes.
                        if (isEventText() && getText() != null && getText().length() > 0) {
                            // Measure specs pack mode and size into one int, and AT_MOST mode sets
                            // the sign bit. So only EXACTLY or UNSPECIFIED specs with a positive
                            // value pass this test and get captured. Capture happens once, while
                            // either stored value is still 0.
                            if ((eventWidth == 0 || eventHeight == 0) && widthMeasureSpec > 0 && heightMeasureSpec > 0) {
                                eventWidth = widthMeasureSpec;
                                eventHeight = heightMeasureSpec;
                            }
                            // After capture, every later measure of any event text view from this
                            // builder uses the stored specs in place of the ones the parent
                            // passes, so they keep the first captured size.
                            if (eventWidth > 0 && eventHeight > 0) {
                                widthMeasureSpec = eventWidth;
                                heightMeasureSpec = eventHeight;
                                Log.i(TAG, "onMeasure: AFTER isEventText(): " + isEventText() + ", widthMeasureSpec: " + widthMeasureSpec + ", heightMeasureSpec: " + heightMeasureSpec + ", eventWidth: " + eventWidth + ", eventHeight: " + eventHeight + ", getText(): " + getText());
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // super measures with the specs that may have been substituted above. The text
                    // size is then taken from the resulting height and shrunk to fit.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    if (textSizeRelatedToParent) {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, ((View) getParent()).getMeasuredHeight() * textSize);
                    } else {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, getMeasuredHeight() * textSize);
                    }
                    Log.i(TAG, "onMeasure: AFTER 2 getMeasuredHeight(): " + getMeasuredHeight() + ", getText(): " + getText());
                    // The fit runs after the height-based size is set, so it starts from that size
                    // and only changes it if TextRenderer returns a different one.
                    fixTextSize();
                }

                @Override
                protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                    super.onTextChanged(text, start, lengthBefore, lengthAfter);
                    fixTextSize();
                }

                // Shrinks the text size so the text fits into the measured bounds
                private void fixTextSize() {
                    // Gives TextRenderer.getStaticLayout the current text, the measured box,
                    // centred alignment, the typeface, the current size, scaleX and the two
                    // further factors 1f and 0.95f. The size on the returned layout's paint is
                    // taken as the fitted size.
                    if (getMeasuredHeight() > 0) {
                        Log.i(TAG, "fixTextSize: getTextSize(): " + getTextSize() + ", getText(): " + getText() + ", getTextScaleX(): " + getTextScaleX());
                        StaticLayout staticLayout = TextRenderer.getStaticLayout(
                                getText().toString(),
                                Layout.Alignment.ALIGN_CENTER,
                                getMeasuredWidth(),
                                getMeasuredHeight(),
                                getTypeface(),
                                getTextSize(),
                                Color.BLACK,
                                getTextScaleX(),
                                1f,
                                0.95f
                        );
                        float newTextSize = staticLayout.getPaint().getTextSize();
                        // Setting a new size can trigger another measure, which recomputes the
                        // height-based size and fits again.
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                        Log.i(TAG, "fixTextSize: getTextSize(): " + getTextSize());
                    }
                }
            };
        }
        // ConstraintSet refers to views only by id, so every view placed through the static
        // positioning method needs a generated id before it is called.
        editText.setId(View.generateViewId());
        // With no padding and no background, the text fills exactly the box given by targetBounds.
        // Removing the background also removes the EditText underline.
        editText.setPadding(0, 0, 0, 0);
        editText.setTextColor(Color.WHITE);
        editText.setGravity(Gravity.CENTER);
        editText.setBackground(null);

        // Positions the field with the same spread-to-page mapping used for photos.
        addImage(constraintLayout, targetBounds, editText, pageSide, rtlPage, flipImage);
        return editText;
    }

    /**
     * Like the first overload, but it returns a TextView and takes a pivot. The editable variant
     * moves its rotation and scale pivot to the point from CoverLayoutEngine.Text.Pivot.getXY. The
     * non-editable variant is a plain AppCompatTextView, with no fitting and no event text
     * freezing.
     */
    public TextView addText(RectF targetBounds, boolean editable, float textSize, boolean textSizeRelatedToParent, CoverLayoutEngine.Text.Pivot pivot) {
        TextView editText;
        if (editable) {
            editText = new AppCompatEditText(constraintLayout.getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    if (textSizeRelatedToParent) {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, ((View) getParent()).getMeasuredHeight() * textSize);
                    } else {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, getMeasuredHeight() * textSize);
                    }

                    // The pivot point depends on the measured size, so it is recomputed on every
                    // measure. Otherwise a later resize would leave it at the old position.
                    Point xy = CoverLayoutEngine.Text.Pivot.getXY(pivot, getMeasuredWidth(), getMeasuredHeight());
                    setPivotX(xy.x);
                    setPivotY(xy.y);
                }

                @Override
                public boolean onTouchEvent(MotionEvent motionEvent) {
                    Log.d(TAG, "onTouchEvent: event.getAction(): " + motionEvent.getAction());
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (!disableEditText) {
                            if (IxriTraUiEngine.getInstance().getCaptionClickAdapter() != null) {
                                IxriTraUiEngine.getInstance().getCaptionClickAdapter().onClickCaption();
                            }
                            setFocusable(true);
                            setFocusableInTouchMode(true);
                            requestFocus();
                        }
                    }
                    return super.onTouchEvent(motionEvent);
                }

                @Override
                protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
                    Log.d(TAG, "onFocusChanged: " + gainFocus);
                    if (gainFocus) {
                        try {
                            // Also requires the view to be enabled, so a disabled field that gains
                            // focus keeps its text unselected.
                            if (!disableEditText && isEnabled()) {
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i(TAG, "onFocusChanged: run: selectAll!");
                                        selectAll();
                                    }
                                });
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } else {
                        setFocusable(false);
                        setFocusableInTouchMode(false);
                    }
                    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
                }
            };
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);

            editText.setSingleLine();
        } else {
            // Read-only text is a TextView here, so it cannot take focus or open the keyboard.
            editText = new AppCompatTextView(constraintLayout.getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    if (textSizeRelatedToParent) {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, ((View) getParent()).getMeasuredHeight() * textSize);
                    } else {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, getMeasuredHeight() * textSize);
                    }
                }
            };
        }
        editText.setId(View.generateViewId());
        editText.setPadding(0, 0, 0, 0);
        editText.setTextColor(Color.WHITE);
        editText.setGravity(Gravity.CENTER);
        editText.setBackground(null);
        addImage(constraintLayout, targetBounds, editText, pageSide, rtlPage, flipImage);
        return editText;
    }

    /**
     * Positions a view the caller already built, using this builder's page side and RTL and flip
     * flags.
     */
    public View addImage(RectF targetBounds, View view) {
        return addImage(constraintLayout, targetBounds, view, pageSide, rtlPage, flipImage);
    }

    /**
     * Uses the delete icon id from the engine's resource store when one is set and not 0, and the
     * library's trash bin drawable otherwise. reversed is true, so the button is added last and
     * drawn above the view it marks.
     */
    public View addRemoveButton(View addButton) {
        int trashResId = 0;
        if (IxriTraUiEngine.getInstance().getResourceStore() != null) {
            trashResId = IxriTraUiEngine.getInstance().getResourceStore().getIdButtonDeletePageViewBuilder();
        }
        if (trashResId != 0) {
            return addActionButton(constraintLayout, addButton, trashResId, true);
        } else {
            return addActionButton(constraintLayout, addButton, R.drawable.uilib_trashbin, true);
        }
    }

    /**
     * Same lookup as addRemoveButton, with the swap icon. Any throwable is logged, and null is
     * returned, so callers must handle a null result.
     */
    public View addSwapButton(View addButton) {
        try {
            int swapResId = 0;
            if (IxriTraUiEngine.getInstance().getResourceStore() != null) {
                swapResId = IxriTraUiEngine.getInstance().getResourceStore().getIdButtonSwapPageViewBuilder();
            }
            if (swapResId != 0) {
                return addActionButton(constraintLayout, addButton, swapResId, true);
            } else {
                return addActionButton(constraintLayout, addButton, R.drawable.ic_swap, true);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds a hidden frame that covers addButton's box and gives it a background chosen by the
     * engine's layout type. DALRIDEX and PRINTO share one drawable, DBOOK has its own, and every
     * other type gets a translucent fill.
     */
    public View addRemoveFrame(View addButton) {
        View v = addActionFrame(constraintLayout, addButton);
        if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
            v.setBackground(addButton.getContext().getResources().getDrawable(R.drawable.page_edit_selection_bg));
        } else if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DBOOK) {
            v.setBackground(addButton.getContext().getResources().getDrawable(R.drawable.page_edit_selection_bg_dbook));
        } else {
            v.setBackgroundColor(0x4C000000); // 30%
        }
        return v;
    }

    public View addCheckBox(View addButton) {
        return addCheckBox(constraintLayout, addButton);
    }

    /**
     * Creates a hidden check box tinted white in both states and pins it to the top and end edges
     * of addButton. A failure while building the tint is logged, and the box is still added
     * without it.
     */
    public static CheckBox addCheckBox(ConstraintLayout constraintLayout, View addButton) {
        CheckBox checkBox = new CheckBox(constraintLayout.getContext());
        checkBox.setId(View.generateViewId());
        checkBox.setVisibility(View.GONE);

        try {
            // State lists are matched in order, so the checked entry must come before the empty
            // set, which matches every state.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_checked}, // checked
                    new int[]{} // unchecked
            };
            int[] colors = new int[]{
                    constraintLayout.getContext().getResources().getColor(R.color.color_white),
                    constraintLayout.getContext().getResources().getColor(R.color.color_white)
            };
            CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));
        } catch (Exception e) {
            e.printStackTrace();
        }

        addCheckBox(constraintLayout, addButton, checkBox, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return checkBox;
    }

    /**
     * Clears the page before a rebuild but keeps the photo views. The four add-button ids are
     * removed first and the pool is emptied. Every child carrying a ViewParamTag, which in this
     * code only the static addImage sets on image views, is then pooled and left attached. All
     * other children are removed, including text, buttons and the Space anchors.
     */
    public void removeAllView() {
        int[] idArrays = {R.id.button_left_add, R.id.button_right_add, R.id.button_left_add_white, R.id.button_right_add_white};
        for (int i = 0; i < idArrays.length; i++) {
            View removeButton = constraintLayout.findViewById(idArrays[i]);
            constraintLayout.removeView(removeButton);
        }
        imageViewList.clear();

        // Children are collected first and removed afterwards, because removing them while walking
        // by index would shift the indices and skip the child after each removal.
        List<View> removeList = new ArrayList<>();
        for (int i = 0; i < constraintLayout.getChildCount(); i++) {
            View view = constraintLayout.getChildAt(i);
            if (view.getTag(R.id.view_param_tag) != null) {
                imageViewList.add((ImageView) view);
            } else {
                removeList.add(view);
            }
        }
        for (View view : removeList) {
            constraintLayout.removeView(view);
        }
    }

    /**
     * Removes every child but leaves the pool as it is. A pooled view reused afterwards is
     * attached again by the indexOfChild check in the static positioning method.
     */
    public void removeAllViews() {
        constraintLayout.removeAllViews();
    }

    /**
     * Call after the last addImage of a rebuild: views still in the pool were not reused for this
     * page and are hidden rather than removed.
     */
    public void hideUnused() {
        for (View view : imageViewList) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Posted so it runs after the layout has a measured size. It clips the page inward by the same
     * fraction on each side, then scales it and optionally raises it. The inset fraction is
     * contentRect.left / contentRect.right. For example, contentRect (10, 20, 110, 220) on a 1100
     * × 880 layout gives l = (int)(100 + 0.5) = 100 and t = (int)(80 + 0.5) = 80, so the clip is
     * (100, 80, 1000, 800).
     */
    public void resizeLayout(RectF contentRect, float scale, float elevation) {
        View layout = constraintLayout;
        if (layout != null) {
            layout.post(new Runnable() {
                @Override
                public void run() {
                    int width = layout.getMeasuredWidth();
                    int height = layout.getMeasuredHeight();

                    int l = (int) (contentRect.left / contentRect.right * width + 0.5f);
                    int t = (int) (contentRect.top / contentRect.bottom * height + 0.5f);

                    Rect clipBounds = new Rect(l, t, width - l, height - t);
                    // An empty clip would hide the page. If the size is still zero, or the insets
                    // meet in the middle, the previous clip is kept.
                    if (clipBounds.width() != 0 && clipBounds.height() != 0) {
                        layout.setClipBounds(clipBounds);
                    }
                    layout.setScaleX(scale);
                    layout.setScaleY(scale);
                    // A BOUNDS outline lets the elevation cast a shadow from the view's rectangle.
                    // With elevation 0 neither is changed.
                    if (elevation != 0) {
                        layout.setElevation(elevation);
                        layout.setOutlineProvider(ViewOutlineProvider.BOUNDS);
                    }
                    layout.requestLayout();
                }
            });
        }
    }

    /**
     * Lays the stored background drawable over the two halves of the spread, one view per half,
     * each centre-cropped. Each view is added at index 0 so it sits behind existing children, and
     * the later positioning call keeps that index because the view is already attached. On a
     * single page one half maps off the page and is hidden. For example, on a non-RTL left page
     * the right half (0.5, 1) becomes (1, 2) and is set to GONE.
     */
    public void addBackground() {
        try {
            if (backgroundDrawable != null) {
                RectF[] targetBoundsArr = new RectF[]{
                        new RectF(0, 0, .5f, 1.f),
                        new RectF(.5f, 0, 1f, 1f)
                };
                for (RectF targetBounds : targetBoundsArr) {
                    ImageView imageView = new ImageView(constraintLayout.getContext());
                    imageView.setImageDrawable(backgroundDrawable);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setId(View.generateViewId());

                    constraintLayout.addView(imageView, 0);
                    addImage(targetBounds, imageView);
                }
            } else {
                Log.i(TAG, "addBackground: backgroundDrawable is null!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * For each item with a drawable, adds a centre-cropped view behind existing children with
     * target bounds (0, 0, 1, 1). Those bounds are still run through the spread mapping; on a
     * non-RTL left page they become (0, 0, 2, 1). A wider-than-tall drawable is first cropped to
     * the item's source bounds and, on a single page, to its half.
     */
    public void addBackgroundImageList() {
        try {
            if (backgroundImageItemList != null && backgroundImageItemList.size() > 0) {
                Log.i(TAG, "addBackgroundImageList: getPageSide(): " + getPageSide() + ", backgroundImageItemList.size(): " + backgroundImageItemList.size());
                for (ImageItem backgroundImageItem : backgroundImageItemList) {
                    Drawable imageAsset = backgroundImageItem.getDrawable();
                    RectF sourceBounds = backgroundImageItem.getSourceBounds();
                    if (imageAsset != null) {
                        RectF[] targetBoundsArr = new RectF[]{
                                new RectF(0, 0, 1f, 1f)
                        };

                        Log.i(TAG, "addBackgroundImageList: imageAsset.getIntrinsicWidth(): " + imageAsset.getIntrinsicWidth() + ", imageAsset.getIntrinsicHeight(): " + imageAsset.getIntrinsicHeight());
                        Log.i(TAG, "addBackgroundImageList: sourceBounds: " + sourceBounds);

                        // Source bounds are fractions of the drawable, and values outside 0..1 are
                        // turned into pixel insets. For a 2000 × 1000 drawable with bounds (-0.1,
                        // -0.1, 1.1, 1.1), the insets are 200, 100, 200 and 100 and the crop is
                        // 1600 × 800. A left page takes x 200 to 1000, and a right page takes x
                        // 1000 to 1800. The cast needs a BitmapDrawable; otherwise, or if the crop
                        // falls outside the bitmap, the exception ends the whole loop in the outer
                        // catch.
                        if (imageAsset.getIntrinsicWidth() > imageAsset.getIntrinsicHeight()) { // double photo
                            int left = (int) (-sourceBounds.left * imageAsset.getIntrinsicWidth());
                            int top = (int) (-sourceBounds.top * imageAsset.getIntrinsicHeight());
                            int right = (int) ((sourceBounds.right - 1.f) * imageAsset.getIntrinsicWidth());
                            int bottom = (int) ((sourceBounds.bottom - 1.f) * imageAsset.getIntrinsicHeight());
                            int width = imageAsset.getIntrinsicWidth() - left - right;
                            int height = imageAsset.getIntrinsicHeight() - top - bottom;
                            Log.i(TAG, "addBackgroundImageList: leftPadding: " + left + ", topPadding: " + top + ", rightPadding: " + right + ", bottomPadding: " + bottom + ", width: " + width + ", height: " + height);
                            int pageSide = getPageSide();
                            if (pageSide == PAGE_SIDE_LEFT) {
                                imageAsset = new BitmapDrawable(constraintLayout.getContext().getResources(), Bitmap.createBitmap(((BitmapDrawable) imageAsset).getBitmap(), left, top, (int) (width * 0.5f), height));
                            } else if (pageSide == PAGE_SIDE_RIGHT) {
                                imageAsset = new BitmapDrawable(constraintLayout.getContext().getResources(), Bitmap.createBitmap(((BitmapDrawable) imageAsset).getBitmap(), left + (int) (width * 0.5f), top, (int) (width * 0.5f), height));
                            } else {
                                imageAsset = new BitmapDrawable(constraintLayout.getContext().getResources(), Bitmap.createBitmap(((BitmapDrawable) imageAsset).getBitmap(), left, top, width, height));
                            }
                        }

                        RectF targetBounds = targetBoundsArr[0];
                        ImageView imageView = new ImageView(constraintLayout.getContext());
                        imageView.setImageDrawable(imageAsset);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setId(View.generateViewId());

                        constraintLayout.addView(imageView, 0);
                        addImage(targetBounds, imageView);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same cropping and placement as addBackgroundImageList, except that each view is raised with
     * an elevation of 10.
     */
    public void addForegroundImageList() {
        try {
            if (foregroundImageItemList != null && foregroundImageItemList.size() > 0) {
                Log.i(TAG, "addForegroundImageList: getPageSide(): " + getPageSide() + ", foregroundImageItemList.size(): " + foregroundImageItemList.size());
                for (ImageItem foregroundImageItem : foregroundImageItemList) {
                    Drawable imageAsset = foregroundImageItem.getDrawable();
                    RectF sourceBounds = foregroundImageItem.getSourceBounds();
                    if (imageAsset != null) {
                        RectF[] targetBoundsArr = new RectF[]{
                                new RectF(0, 0, 1f, 1f)
                        };

                        Log.i(TAG, "addForegroundImageList: imageAsset.getIntrinsicWidth(): " + imageAsset.getIntrinsicWidth() + ", imageAsset.getIntrinsicHeight(): " + imageAsset.getIntrinsicHeight());
                        Log.i(TAG, "addForegroundImageList: sourceBounds: " + sourceBounds);

                        if (imageAsset.getIntrinsicWidth() > imageAsset.getIntrinsicHeight()) { // double photo
                            int left = (int) (-sourceBounds.left * imageAsset.getIntrinsicWidth());
                            int top = (int) (-sourceBounds.top * imageAsset.getIntrinsicHeight());
                            int right = (int) ((sourceBounds.right - 1.f) * imageAsset.getIntrinsicWidth());
                            int bottom = (int) ((sourceBounds.bottom - 1.f) * imageAsset.getIntrinsicHeight());
                            int width = imageAsset.getIntrinsicWidth() - left - right;
                            int height = imageAsset.getIntrinsicHeight() - top - bottom;
                            int pageSide = getPageSide();
                            if (pageSide == PAGE_SIDE_LEFT) {
                                imageAsset = new BitmapDrawable(constraintLayout.getContext().getResources(), Bitmap.createBitmap(((BitmapDrawable) imageAsset).getBitmap(), left, top, (int) (width * 0.5f), height));
                            } else if (pageSide == PAGE_SIDE_RIGHT) {
                                imageAsset = new BitmapDrawable(constraintLayout.getContext().getResources(), Bitmap.createBitmap(((BitmapDrawable) imageAsset).getBitmap(), left + (int) (width * 0.5f), top, (int) (width * 0.5f), height));
                            } else {
                                imageAsset = new BitmapDrawable(constraintLayout.getContext().getResources(), Bitmap.createBitmap(((BitmapDrawable) imageAsset).getBitmap(), left, top, width, height));
                            }
                        }

                        RectF targetBounds = targetBoundsArr[0];
                        ImageView imageView = new ImageView(constraintLayout.getContext());
                        imageView.setImageDrawable(imageAsset);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setId(View.generateViewId());
                        // Added at index 0 like the background, but the elevation makes it draw
                        // above siblings with a lower Z, so it appears in front of the page
                        // content.
                        imageView.setElevation(10);

                        constraintLayout.addView(imageView, 0);
                        addImage(targetBounds, imageView);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a hidden image button tied to addButton. When sideArr gives ConstraintSet side
     * constants, each of those sides is connected to the same side of addButton. With no sides
     * given, the button spans addButton's box.
     */
    public static ImageButton addActionButton(ConstraintLayout constraintLayout, View addButton, int drawableId, boolean reversed, int... sideArr) {
        ImageButton addImageButton = new ImageButton(constraintLayout.getContext());
        addImageButton.setId(View.generateViewId());
        addImageButton.setBackground(null);
        addImageButton.setImageResource(drawableId);
        addImageButton.setVisibility(View.GONE);

        addView(constraintLayout, addButton, addImageButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, reversed, sideArr);
        return addImageButton;
    }

    /**
     * Adds a hidden plain view with width and height 0, which in ConstraintLayout means it
     * stretches to its constraints, so it covers addButton's box exactly.
     */
    public static View addActionFrame(ConstraintLayout constraintLayout, View addButton) {
        View addImageButton = new View(constraintLayout.getContext());
        addImageButton.setId(View.generateViewId());
        addImageButton.setVisibility(View.GONE);

        addView(constraintLayout, addButton, addImageButton, 0, 0, true);
        return addImageButton;
    }

    /**
     * With reversed true the new view is appended and drawn above everything. Otherwise it is
     * inserted at addButton's index, so it is drawn just below addButton. The view is added before
     * the ConstraintSet is cloned so that the clone includes it.
     */
    private static void addView(ConstraintLayout constraintLayout, View addButton, View newView, int width, int height, boolean reversed, int... sideArr) {
        if (reversed) {
            constraintLayout.addView(newView);
        } else {
            constraintLayout.addView(newView, constraintLayout.indexOfChild(addButton));
        }

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);

        constraintSet.constrainWidth(newView.getId(), width);
        constraintSet.constrainHeight(newView.getId(), height);
        // Explicit sides pin only those edges. With none, the view is placed between addButton's
        // two Space anchors when addButton went through the static positioning method, and aligned
        // to addButton's own four edges otherwise.
        if (sideArr != null && sideArr.length > 0) {
            for (int side : sideArr) {
                constraintSet.connect(newView.getId(), side, addButton.getId(), side);
            }
        } else {
            // These tags are set at the end of the static positioning method. Using the anchors
            // reproduces the target's box even when addButton itself is hidden or extends past the
            // page.
            View leftTopSpaceView = (View) addButton.getTag(R.id.view_left_top);
            View rightBottomSpaceView = (View) addButton.getTag(R.id.view_right_bottom);
            if (leftTopSpaceView != null && rightBottomSpaceView != null) {
                constraintSet.connect(newView.getId(), ConstraintSet.START, leftTopSpaceView.getId(), ConstraintSet.END);
                constraintSet.connect(newView.getId(), ConstraintSet.TOP, leftTopSpaceView.getId(), ConstraintSet.BOTTOM);
                constraintSet.connect(newView.getId(), ConstraintSet.END, rightBottomSpaceView.getId(), ConstraintSet.START);
                constraintSet.connect(newView.getId(), ConstraintSet.BOTTOM, rightBottomSpaceView.getId(), ConstraintSet.TOP);
            } else {
                constraintSet.connect(newView.getId(), ConstraintSet.START, addButton.getId(), ConstraintSet.START);
                constraintSet.connect(newView.getId(), ConstraintSet.TOP, addButton.getId(), ConstraintSet.TOP);
                constraintSet.connect(newView.getId(), ConstraintSet.END, addButton.getId(), ConstraintSet.END);
                constraintSet.connect(newView.getId(), ConstraintSet.BOTTOM, addButton.getId(), ConstraintSet.BOTTOM);
            }
        }

        // Nothing changes on screen until the set is applied. Every connection above refers to
        // views by id, so each view involved must already have one.
        constraintSet.applyTo(constraintLayout);
    }

    /**
     * Pins only the top and end edges, so the box, at its wrap_content size, sits in addButton's
     * top-end corner.
     */
    private static void addCheckBox(ConstraintLayout constraintLayout, View addButton, View newView, int width, int height) {
        constraintLayout.addView(newView);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);

        constraintSet.constrainWidth(newView.getId(), width);
        constraintSet.constrainHeight(newView.getId(), height);

        constraintSet.connect(newView.getId(), ConstraintSet.TOP, addButton.getId(), ConstraintSet.TOP);
        constraintSet.connect(newView.getId(), ConstraintSet.END, addButton.getId(), ConstraintSet.END);

        constraintSet.applyTo(constraintLayout);
    }

    /**
     * Creates or reuses a photo view, stores the view's crop, rotation, flip and page side as a
     * ViewParamTag under R.id.view_param_tag, then positions it. isFlipImage inverts flip before
     * it is stored. A new view overrides setImageBitmap, onMeasure and onLayout so that the image
     * matrix is rebuilt from the current tag each time. Because the tag is read fresh on every
     * call, replacing it on a reused view takes effect at the next layout.
     */
    public static ImageView addImage(ConstraintLayout constraintLayout, RectF targetBounds, RectF sourceBounds, float userRotation, boolean flip, boolean flipY, int pageSide, ImageView imageView, boolean isRtlPage, boolean isFlipImage, String filePath) {
        if (isFlipImage) {
            flip = !flip;
        }

        ViewParamTag viewParamTag = new ViewParamTag()
                .setTargetBounds(targetBounds)
                .setSourceBounds(sourceBounds)
                .setUserRotation(userRotation)
                .setFlip(flip)
                .setFlipY(flipY)
                .setPageSide(pageSide)
                .setFilePath(filePath);

        if (imageView == null) {
            imageView = new AppCompatImageView(constraintLayout.getContext()) {
                // Only setImageBitmap fills this field, so an image set as a drawable gets the
                // scale type but no custom matrix.
                private Bitmap bitmap;

                @Override
                public void setImageBitmap(Bitmap bm) {
                    bitmap = bm;
                    setMatrix();
                    super.setImageBitmap(bm);
                }

                // With source bounds the view uses a matrix and is fitted by IxriTraUiEngine.
                // Without them it centre-crops. The matrix is only built once there is a bitmap
                // and a measured height, which avoids dividing by zero in the aspect ratio.
                private void setMatrix() {
                    try {
                        ViewParamTag viewParamTag = getViewParamTag();
                        if (viewParamTag.getSourceBounds() != null) {
                            setScaleType(ScaleType.MATRIX);
                        } else {
                            setScaleType(ScaleType.CENTER_CROP);
                        }

                        if (bitmap != null && viewParamTag.getSourceBounds() != null && getMeasuredHeight() > 0) {
                            Log.d(TAG, "setMatrix: " + 1.f * getMeasuredWidth() / getMeasuredHeight() + " " + 2.f * viewParamTag.getTargetBounds().width() / viewParamTag.getTargetBounds().height());
                            // The view's aspect ratio is passed so the source rectangle can be
                            // adjusted to it. For a view measured at 600 × 400 the ratio is 1.5.
                            // The adjusted rectangle, not the raw source bounds, is then used to
                            // build the matrix.
                            RectF prepareSourceRect = IxriTraUiEngine.prepareSourceRect(
                                    viewParamTag.getSourceBounds(),
                                    bitmap.getWidth(),
                                    bitmap.getHeight(),
                                    viewParamTag.getUserRotation(),
                                    1.f * getMeasuredWidth() / getMeasuredHeight()
                            );
                            Log.d(TAG, "setMatrix: prepareSourceRect = " + prepareSourceRect + " " + viewParamTag.getSourceBounds());
                            setImageMatrix(IxriTraUiEngine.prepareMatrix(
                                    prepareSourceRect,
                                    bitmap.getWidth(),
                                    bitmap.getHeight(),
                                    viewParamTag.getUserRotation(),
                                    viewParamTag.isFlip(),
                                    getMeasuredWidth(),
                                    getMeasuredHeight()
                            ));
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                private ViewParamTag getViewParamTag() {
                    return (ViewParamTag) getTag(R.id.view_param_tag);
                }

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    setMatrix();
                }

                @Override
                protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                    super.onLayout(changed, left, top, right, bottom);
                    setMatrix();
                }

                @Override
                public void requestLayout() {
                    // An explicit FALSE under R.id.current_image_clear_before_adding suppresses
                    // layout requests from this view. A missing tag or TRUE lets them through.
                    Boolean shouldClear = (Boolean) getTag(R.id.current_image_clear_before_adding);
                    if (shouldClear == null || shouldClear) {
                        super.requestLayout();
                    }
                }
            };
            imageView.setId(View.generateViewId());
        }
        // Setting the tag on reused views too replaces their old parameters. It also marks the
        // view for pooling by removeAllView.
        imageView.setTag(R.id.view_param_tag, viewParamTag);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        // Set here as well as in setMatrix, so a reused view, which does not have the overrides,
        // still gets the right scale type.
        if (viewParamTag.getSourceBounds() != null) {
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        addImage(constraintLayout, viewParamTag.getTargetBounds(), imageView, viewParamTag.getPageSide(), isRtlPage, isFlipImage);
        return imageView;
    }

    /**
     * Builds a photo view whose parameters stay inside the view object and are never set as its
     * tag. removeAllView therefore does not pool it but removes it. Its size comes from a bitmap
     * or from a drawable's intrinsic size, and the matrix is built from the raw source bounds
     * without prepareSourceRect. The matrix is refreshed on measure and when a new image is set,
     * but not on layout.
     */
    public static ImageView addImage_2(ConstraintLayout constraintLayout, RectF targetBounds, RectF sourceBounds, float userRotation, boolean flip, boolean flipY, int pageSide, boolean isRtlPage, boolean isFlipImage) {
        ViewParamTag viewParamTag = new ViewParamTag()
                .setTargetBounds(targetBounds)
                .setSourceBounds(sourceBounds)
                .setUserRotation(userRotation)
                .setFlip(flip)
                .setFlipY(flipY)
                .setPageSide(pageSide);

        ImageView imageView = new AppCompatImageView(constraintLayout.getContext()) {
            private int width, height;

            @Override
            public void setImageBitmap(Bitmap bm) {
                width = bm.getWidth();
                height = bm.getHeight();
                setMatrix();
                super.setImageBitmap(bm);
            }

            @Override
            public void setImageDrawable(Drawable drawable) {
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();
                setMatrix();
                super.setImageDrawable(drawable);
            }

            private void setMatrix() {
                try {
                    if (viewParamTag.getSourceBounds() != null) {
                        setScaleType(ScaleType.MATRIX);
                    } else {
                        setScaleType(ScaleType.CENTER_CROP);
                    }

                    // Only builds the matrix once the view has a measured height. Until an image
                    // is set, width and height are 0.
                    if (viewParamTag.getSourceBounds() != null && getMeasuredHeight() > 0) {
                        Log.d(TAG, "addImage_2: setMatrix");
                        setImageMatrix(IxriTraUiEngine.prepareMatrix(
                                viewParamTag.getSourceBounds(),
                                width,
                                height,
                                viewParamTag.getUserRotation(),
                                viewParamTag.isFlip(),
                                getMeasuredWidth(),
                                getMeasuredHeight()
                        ));
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                setMatrix();
            }
        };
        imageView.setBackgroundColor(Color.TRANSPARENT);
        if (viewParamTag.getSourceBounds() != null) {
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        imageView.setId(View.generateViewId());
        addImage(constraintLayout, viewParamTag.getTargetBounds(), imageView, viewParamTag.getPageSide(), isRtlPage, isFlipImage);
        return imageView;
    }

    /**
     * Attaches the view if needed, converts spread bounds into page bounds, and hides the view if
     * it lies fully off the page. Otherwise it gives the view a 0 × 0 match-constraint size and
     * fixes its edges with two Space anchors. Each call adds two new Space children, which
     * removeAllView clears because they carry no ViewParamTag.
     */
    public static View addImage(ConstraintLayout constraintLayout, RectF targetBounds, View imageView, int pageSide, boolean isRtlPage, boolean isFlipImage) {
        Log.v("CheckAddImage", String.valueOf(pageSide));

        if (constraintLayout.indexOfChild(imageView) < 0) {
            constraintLayout.addView(imageView);
        }

        // Map the spread-relative bounds onto this single page
        RectF newTargetBounds = new RectF(targetBounds);
        // Vertical bounds are never changed. On a non-RTL left page x becomes 2x, and on a non-RTL
        // right page x becomes 2x − 1; RTL swaps the two. For example, a spread box from 0.25 to
        // 0.75 becomes 0.5 to 1.5 on the left page and −0.5 to 0.5 on the right page.
        switch (pageSide) {
            case PAGE_SIDE_LEFT:
                if (isRtlPage) {
                    newTargetBounds.left *= 2f;
                    newTargetBounds.right *= 2f;
                    newTargetBounds.left -= 1f;
                    newTargetBounds.right -= 1f;
                } else {
                    newTargetBounds.left *= 2f;
                    newTargetBounds.right *= 2f;
                }
                break;
            case PAGE_SIDE_RIGHT:
                if (isRtlPage) {
                    newTargetBounds.left *= 2f;
                    newTargetBounds.right *= 2f;
                } else {
                    newTargetBounds.left *= 2f;
                    newTargetBounds.right *= 2f;
                    newTargetBounds.left -= 1f;
                    newTargetBounds.right -= 1f;
                }
                break;
        }

        // Outside the page?
        if (newTargetBounds.right <= 0f || newTargetBounds.left >= 1f) {
            imageView.setVisibility(View.GONE);
            return imageView;
        }

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);

        // A size of 0 means match constraints, so the view's box is set entirely by the Space
        // anchors below.
        constraintSet.constrainWidth(imageView.getId(), 0);
        constraintSet.constrainHeight(imageView.getId(), 0);

        Space leftTopSpaceView = new Space(constraintLayout.getContext());
        leftTopSpaceView.setId(View.generateViewId());
        // Inserted at index 0. Spaces never draw, and this keeps them out of the way of the
        // content's drawing order.
        constraintLayout.addView(leftTopSpaceView, 0);

        constraintSet.constrainWidth(leftTopSpaceView.getId(), 0);
        constraintSet.constrainHeight(leftTopSpaceView.getId(), 0);

        // A left edge at or past 0 is measured from the parent's start. A negative left is handled
        // in the branches below.
        if (newTargetBounds.left >= 0f) {
            // The Space's width is the left fraction of the parent's width. For example, left 0.3
            // makes it 30% wide from the parent's start, and the view begins at its end.
            constraintSet.constrainPercentWidth(leftTopSpaceView.getId(), newTargetBounds.left);
            constraintSet.connect(leftTopSpaceView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            constraintSet.connect(imageView.getId(), ConstraintSet.START, leftTopSpaceView.getId(), ConstraintSet.END);
        } else if (isRtlPage) {
            // The Space is placed outside the parent, ending at the parent's start, with width
            // equal to the overhang. The view starts at the Space's start. For example, left −0.5
            // puts the view's start half a page width before the parent.
            constraintSet.constrainPercentWidth(leftTopSpaceView.getId(), -newTargetBounds.left);
            constraintSet.connect(leftTopSpaceView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.START);
            constraintSet.connect(imageView.getId(), ConstraintSet.START, leftTopSpaceView.getId(), ConstraintSet.START);
        } else {
            constraintSet.constrainPercentWidth(leftTopSpaceView.getId(), -newTargetBounds.left);
            constraintSet.connect(leftTopSpaceView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.START);
            constraintSet.connect(imageView.getId(), ConstraintSet.START, leftTopSpaceView.getId(), ConstraintSet.START);
        }
        // Same scheme for the top edge. A negative top puts the Space above the parent, and the
        // view's top is aligned with the Space's top.
        if (newTargetBounds.top >= 0f) {
            constraintSet.constrainPercentHeight(leftTopSpaceView.getId(), newTargetBounds.top);
            constraintSet.connect(leftTopSpaceView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            constraintSet.connect(imageView.getId(), ConstraintSet.TOP, leftTopSpaceView.getId(), ConstraintSet.BOTTOM);
        } else {
            constraintSet.constrainPercentHeight(leftTopSpaceView.getId(), -newTargetBounds.top);
            constraintSet.connect(leftTopSpaceView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            constraintSet.connect(imageView.getId(), ConstraintSet.TOP, leftTopSpaceView.getId(), ConstraintSet.TOP);
        }

        Space rightBottomSpaceView = new Space(constraintLayout.getContext());
        rightBottomSpaceView.setId(View.generateViewId());
        constraintLayout.addView(rightBottomSpaceView, 0);

        constraintSet.constrainWidth(rightBottomSpaceView.getId(), 0);
        constraintSet.constrainHeight(rightBottomSpaceView.getId(), 0);

        // A right edge past 1 puts the Space after the parent's end, with width right − 1, and
        // aligns the view's end with the Space's end. For example, right 1.5 places the end half a
        // page beyond. Otherwise the Space, 1 − right wide, ends at the parent's end, and the view
        // ends at the Space's start.
        if (newTargetBounds.right > 1.f) {
            constraintSet.constrainPercentWidth(rightBottomSpaceView.getId(), newTargetBounds.right - 1.f);
            constraintSet.connect(rightBottomSpaceView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.END);
            constraintSet.connect(imageView.getId(), ConstraintSet.END, rightBottomSpaceView.getId(), ConstraintSet.END);
        } else {
            constraintSet.constrainPercentWidth(rightBottomSpaceView.getId(), 1.f - newTargetBounds.right);
            constraintSet.connect(rightBottomSpaceView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            constraintSet.connect(imageView.getId(), ConstraintSet.END, rightBottomSpaceView.getId(), ConstraintSet.START);
        }
        if (newTargetBounds.bottom > 1.f) {
            constraintSet.constrainPercentHeight(rightBottomSpaceView.getId(), newTargetBounds.bottom - 1.f);
            constraintSet.connect(rightBottomSpaceView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            constraintSet.connect(imageView.getId(), ConstraintSet.BOTTOM, rightBottomSpaceView.getId(), ConstraintSet.BOTTOM);
        } else {
            constraintSet.constrainPercentHeight(rightBottomSpaceView.getId(), 1.f - newTargetBounds.bottom);
            constraintSet.connect(rightBottomSpaceView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            constraintSet.connect(imageView.getId(), ConstraintSet.BOTTOM, rightBottomSpaceView.getId(), ConstraintSet.TOP);
        }

        // Stored so that addView can later place buttons and frames over exactly this box, even
        // when the box extends past the page.
        imageView.setTag(R.id.view_left_top, leftTopSpaceView);
        imageView.setTag(R.id.view_right_bottom, rightBottomSpaceView);

        constraintSet.applyTo(constraintLayout);
        return imageView;
    }

    /**
     * Inflates the add-photo controls and returns them as {left, right}. showButtonArr[0] controls
     * the left button and [1] the right one. On a single page only one side is built, and the
     * other slot is null. For any pageSide other than 1, 2 or 3, nothing is added and null is
     * returned. The RTL setting comes from shared preferences, not from the builder's rtlPage.
     */
    public View[] addAddButton(boolean[] showButtonArr) {
        boolean isRTL = isRTL(constraintLayout.getContext());
        Log.i(TAG, "addAddButton: isRTL: " + isRTL + ", pageSide: " + pageSide);

        View[] removeButtonArr = null;
        switch (pageSide) {
            case PAGE_SIDE_LEFT:
            case PAGE_SIDE_RIGHT: {
                // A non-RTL left page or an RTL right page gets the left-side control. The other
                // two combinations get the right-side control.
                if ((pageSide == PAGE_SIDE_LEFT && !isRTL) || (pageSide == PAGE_SIDE_RIGHT && isRTL)) {
                    removeButtonArr = addLeftSide(showButtonArr);
                } else {
                    removeButtonArr = addRightSide(showButtonArr);
                }
                break;
            }
            case 3: {
                // Inflating with a root attaches the views and returns the root itself. So the
                // lookups below search the whole page layout, and removeAllView finds these
                // buttons by the same ids.
                View addPhotoControlView = LayoutInflater.from(constraintLayout.getContext()).inflate(R.layout.page_add_photo_control, constraintLayout);
                View leftAddButton, rightAddButton, leftAddButtonWhite, rightAddButtonWhite;
                // In RTL the ids are swapped, so index 0 of the result and showButtonArr[0] refer
                // to the button drawn on the right.
                if (isRTL) {
                    leftAddButton = addPhotoControlView.findViewById(R.id.button_right_add);
                    rightAddButton = addPhotoControlView.findViewById(R.id.button_left_add);
                    leftAddButtonWhite = addPhotoControlView.findViewById(R.id.button_right_add_white);
                    rightAddButtonWhite = addPhotoControlView.findViewById(R.id.button_left_add_white);
                } else {
                    leftAddButton = addPhotoControlView.findViewById(R.id.button_left_add);
                    rightAddButton = addPhotoControlView.findViewById(R.id.button_right_add);
                    leftAddButtonWhite = addPhotoControlView.findViewById(R.id.button_left_add_white);
                    rightAddButtonWhite = addPhotoControlView.findViewById(R.id.button_right_add_white);
                }
                // When isWhiteBackground returns true the plain buttons are used and the white
                // variants are hidden; otherwise the reverse. Both pairs stay attached, and only
                // the visible pair is returned.
                if (isWhiteBackground(backgroundColor)) {
                    leftAddButtonWhite.setVisibility(View.GONE);
                    rightAddButtonWhite.setVisibility(View.GONE);
                    if (showButtonArr[0]) {
                        leftAddButton.setVisibility(View.VISIBLE);
                    } else {
                        leftAddButton.setVisibility(View.GONE);
                    }
                    if (showButtonArr[1]) {
                        rightAddButton.setVisibility(View.VISIBLE);
                    } else {
                        rightAddButton.setVisibility(View.GONE);
                    }
                    removeButtonArr = new View[]{leftAddButton, rightAddButton};
                } else {
                    leftAddButton.setVisibility(View.GONE);
                    rightAddButton.setVisibility(View.GONE);
                    if (showButtonArr[0]) {
                        leftAddButtonWhite.setVisibility(View.VISIBLE);
                    } else {
                        leftAddButtonWhite.setVisibility(View.GONE);
                    }
                    if (showButtonArr[1]) {
                        rightAddButtonWhite.setVisibility(View.VISIBLE);
                    } else {
                        rightAddButtonWhite.setVisibility(View.GONE);
                    }
                    removeButtonArr = new View[]{leftAddButtonWhite, rightAddButtonWhite};
                }
                break;
            }
        }
        return removeButtonArr;
    }

    /**
     * Single-page control for the right side: reads only showButtonArr[1] and returns {null,
     * button}. Like addLeftSide, it chooses the plain or white variant with isWhiteBackground.
     */
    private View[] addRightSide(boolean[] showButtonArr) {
        View addPhotoControlView = LayoutInflater.from(constraintLayout.getContext()).inflate(R.layout.single_page_add_photo_control, constraintLayout);
        View addButton = addPhotoControlView.findViewById(R.id.button_add);
        View addButtonWhite = addPhotoControlView.findViewById(R.id.button_add_white);

        View[] removeButtonArr;
        if (isWhiteBackground(backgroundColor)) {
            addButtonWhite.setVisibility(View.GONE);
            if (showButtonArr[1]) {
                addButton.setVisibility(View.VISIBLE);
            } else {
                addButton.setVisibility(View.GONE);
            }
            removeButtonArr = new View[]{null, addButton};
        } else {
            addButton.setVisibility(View.GONE);
            if (showButtonArr[1]) {
                addButtonWhite.setVisibility(View.VISIBLE);
            } else {
                addButtonWhite.setVisibility(View.GONE);
            }
            removeButtonArr = new View[]{null, addButtonWhite};
        }
        return removeButtonArr;
    }

    /**
     * Mirror of addRightSide: reads only showButtonArr[0] and returns {button, null}.
     */
    private View[] addLeftSide(boolean[] showButtonArr) {
        View addPhotoControlView = LayoutInflater.from(constraintLayout.getContext()).inflate(R.layout.single_page_add_photo_control, constraintLayout);
        View addButton = addPhotoControlView.findViewById(R.id.button_add);
        View addButtonWhite = addPhotoControlView.findViewById(R.id.button_add_white);

        View[] removeButtonArr;
        if (isWhiteBackground(backgroundColor)) {
            addButtonWhite.setVisibility(View.GONE);
            if (showButtonArr[0]) {
                addButton.setVisibility(View.VISIBLE);
            } else {
                addButton.setVisibility(View.GONE);
            }
            removeButtonArr = new View[]{addButton, null};
        } else {
            addButton.setVisibility(View.GONE);
            if (showButtonArr[0]) {
                addButtonWhite.setVisibility(View.VISIBLE);
            } else {
                addButtonWhite.setVisibility(View.GONE);
            }
            removeButtonArr = new View[]{addButtonWhite, null};
        }
        return removeButtonArr;
    }

    /**
     * Inflates the back-cover control into the page and returns its add button. Its visibility is
     * left as the layout defines it.
     */
    public View addBackCoverButton() {
        View addPhotoControlView = LayoutInflater.from(constraintLayout.getContext()).inflate(R.layout.add_back_cover_photo_control, constraintLayout);
        return addPhotoControlView.findViewById(R.id.button_add);
    }

    public ConstraintLayout getConstraintLayout() {
        return constraintLayout;
    }

    public int getPageSide() {
        return pageSide;
    }

    /**
     * Colours the page immediately, and also records the colour that later addAddButton calls use
     * to pick their button variant. It must therefore be called before those methods.
     */
    public void setBackgroundColor(int backgroundColor) {
        constraintLayout.setBackgroundColor(backgroundColor);
        this.backgroundColor = backgroundColor;
    }

    /**
     * Only stores the drawable. Nothing is drawn until addBackground is called.
     */
    public void setBackground(Drawable drawable) {
        backgroundDrawable = drawable;
    }

    /**
     * The list is stored as given and read when addBackgroundImageList runs.
     */
    public void setBackgroundImageItemList(List<ImageItem> backgroundImageItemList) {
        this.backgroundImageItemList = backgroundImageItemList;
    }

    public void setForegroundImageItemList(List<ImageItem> foregroundImageItemList) {
        this.foregroundImageItemList = foregroundImageItemList;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        constraintLayout.setOnClickListener(onClickListener);
    }

    /**
     * Affects only views added afterwards. Views already placed keep the constraints computed for
     * the old side.
     */
    public void setPageSide(int pageSide) {
        this.pageSide = pageSide;
    }

    /**
     * Compares the argument with the colour of a ColorOption.Rgb built from a hex constant. The
     * constant is parsed as a long and narrowed to int, which keeps its low 32 bits. Any exception
     * is logged and gives false.
     */
    private boolean isWhiteBackground(int backgroundColor) {
        boolean result = false;
        try {
            CollectionMediaDescriptorDatabase.ColorOption.Rgb blackVariantColor = new CollectionMediaDescriptorDatabase.ColorOption.Rgb((int) Long.valueOf("FFFFFFFF", 16).longValue());
            Log.d(TAG, "isWhiteBackground: blackColorValue: " + blackVariantColor.getColor() + ", backgroundColor: " + backgroundColor);
            result = blackVariantColor.getColor() == backgroundColor;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "isWhiteBackground: result: " + result);
        return result;
    }

    public int getStartPage() {
        return startPage;
    }

    /**
     * Returns this so that it can be chained with setDisableEditText.
     */
    public PageViewBuilder setStartPage(int startPage) {
        this.startPage = startPage;
        return this;
    }

    public boolean isDisableEditText() {
        return disableEditText;
    }

    /**
     * Returns this for chaining. The value is read at touch and focus time, so it can be changed
     * after the text views are built.
     */
    public PageViewBuilder setDisableEditText(boolean disableEditText) {
        this.disableEditText = disableEditText;
        return this;
    }

    /**
     * Reads the setting from the app's private preferences file, which is named after the package.
     * Returns null when the setting was never stored.
     */
    public static String getSelectedProductDirection(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return pref.getString("selected.product.direction", null);
    }

    /**
     * Only the exact string "rtl", ignoring case, counts as right-to-left. A missing or different
     * value means left-to-right.
     */
    private static boolean isRTL(Context context) {
        String selectedProductDirection = getSelectedProductDirection(context);
        return selectedProductDirection != null && selectedProductDirection.equalsIgnoreCase("rtl");
    }

    public boolean isEventText() {
        return eventText;
    }

    /**
     * Must be set before the event text views are measured, since onMeasure decides whether to
     * freeze their specs from it.
     */
    public void setEventText(boolean eventText) {
        this.eventText = eventText;
    }

    /**
     * Per-view placement data, stored as a view tag by the static addImage and captured directly
     * by addImage_2. Each setter returns this, so a tag is built in one chain. The given RectF
     * objects are stored by reference, so changing one later changes what the matrix code reads at
     * the next measure.
     */
    public static class ViewParamTag {
        private RectF targetBounds;
        private RectF sourceBounds;
        private float userRotation;
        private boolean flip;
        private boolean flipY;
        private int pageSide;
        private int width;
        private int height;
        private String filePath;

        public RectF getTargetBounds() {
            return targetBounds;
        }

        public ViewParamTag setTargetBounds(RectF targetBounds) {
            this.targetBounds = targetBounds;
            return this;
        }

        public RectF getSourceBounds() {
            return sourceBounds;
        }

        public ViewParamTag setSourceBounds(RectF sourceBounds) {
            this.sourceBounds = sourceBounds;
            return this;
        }

        public float getUserRotation() {
            return userRotation;
        }

        public ViewParamTag setUserRotation(float userRotation) {
            this.userRotation = userRotation;
            return this;
        }

        public boolean isFlip() {
            return flip;
        }

        public ViewParamTag setFlip(boolean flip) {
            this.flip = flip;
            return this;
        }

        public boolean isFlipY() {
            return flipY;
        }

        public ViewParamTag setFlipY(boolean flipY) {
            this.flipY = flipY;
            return this;
        }

        public int getPageSide() {
            return pageSide;
        }

        public ViewParamTag setPageSide(int pageSide) {
            this.pageSide = pageSide;
            return this;
        }

        public int getWidth() {
            return width;
        }

        public ViewParamTag setWidth(int width) {
            this.width = width;
            return this;
        }

        public int getHeight() {
            return height;
        }

        public ViewParamTag setHeight(int height) {
            this.height = height;
            return this;
        }

        public String getFilePath() {
            return filePath;
        }

        public ViewParamTag setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }
    }

}
