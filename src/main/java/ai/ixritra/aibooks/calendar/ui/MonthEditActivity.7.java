package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.viewpager.widget.ViewPager;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.ColorPickerAdapterV3;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.ixritra.layout.FunkyColorUtils;
import com.dranoto.v3.ixritra.style.Font;
import com.puppibook.app.R;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MonthEditActivity extends AppCompatActivity {
    private static final String TAG = MonthEditActivity.class.getSimpleName();

    /**
     * currentMonthIndex is the page being edited in the month list. selectedFontIndex is -1 when
     * no FontType matches.
     */
    private int currentMonthIndex = 0, selectedFontIndex = -1;
    private int numOfMonth = 0;
    /**
     * strategyOffset is added to currentMonthIndex to get the photo count key. Index 0 counts as
     * the cover page only while the offset is 0.
     */
    private int strategyOffset = 0;


    private FontPagerAdapter fontPagerAdapter;
    private ColorPickerAdapterV3 colorPickerAdapter;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
  private List<String> fontsList = new ArrayList<>();

    /**
     * This resolves which FontType matches the ixritra's stored font and rebuilds the font
     * pager. selectedFontIndex stays -1 when there is no ixritra, no stored font, no matching
     * type, or the JSON fails to parse.
     */
    private void updateFontsView() {
        Log.i(TAG, "updateFontsView: +");
        try {

            selectedFontIndex = -1;
            String fontStr = ixriTra != null ? ixriTra.getFont() : null;
            if (fontStr != null) {
                Font selectedFont = Font.fromJson(fontStr);
                for (int i = 0; i < Constants.FontType.values().length; i++) {
                    if (Constants.FontType.values()[i].getFont().equals(selectedFont)) {
                        selectedFontIndex = i;
                        break;
                    }
                }
            }


            Log.d(TAG, "updateFontsView: selectedFontIndex = " + selectedFontIndex + " " + fontStr);
            if (monthEditAdapter != null) {
                // The month pages are redrawn so they reflect the resolved font selection.
                monthEditAdapter.notifyDataSetChanged();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }


        // A fresh adapter is created on each call. With this behavior only the visible page's
        // fragment is moved to the resumed state.
        fontPagerAdapter = new FontPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        getViewPagerFont().setAdapter(fontPagerAdapter);
        getButtonFontPagerArrowLeft().setVisibility(View.GONE);
        getButtonFontPagerArrowRight().setVisibility(View.GONE);


        fontsList.clear();
        // The list always holds exactly one entry, the default fonts label, so it is never empty
        // at this point.
        fontsList.add(getResources().getString(R.string.txt_default_fonts));

        if (fontsList != null) {
            Log.i(TAG, "updateFontsView: fontsList.size(): " + fontsList.size());

            getButtonFontPagerArrowLeft().setVisibility(View.VISIBLE);
            getButtonFontPagerArrowRight().setVisibility(View.VISIBLE);

            getViewPagerFont().getAdapter().notifyDataSetChanged();

            // The page count is read once, after the notify, and captured by the listener. It is
            // not re-read if the adapter changes later.
            final int totalNumofPage = getViewPagerFont().getAdapter().getCount();

            getViewPagerFont().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    try {
                        Log.i(TAG, "updateFontsView: onPageSelected: position: " + position + ", totalNumofPage: " + totalNumofPage);

                        // Each arrow is enabled only when a neighbouring page exists. With a
                        // single page, both arrows end up disabled.
                        if (position > 0) {
                            getButtonFontPagerArrowLeft().setEnabled(true);
                        } else {
                            getButtonFontPagerArrowLeft().setEnabled(false);
                        }
                        if (position < totalNumofPage - 1) {
                            getButtonFontPagerArrowRight().setEnabled(true);
                        } else {
                            getButtonFontPagerArrowRight().setEnabled(false);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            getButtonFontPagerArrowLeft().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getViewPagerFont().setCurrentItem(getViewPagerFont().getCurrentItem() - 1);
                }
            });

            getButtonFontPagerArrowRight().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getViewPagerFont().setCurrentItem(getViewPagerFont().getCurrentItem() + 1);
                }
            });

            Log.i(TAG, "updateFontsView: totalNumofPage: " + totalNumofPage);
            // This sets the initial arrow state for page 0, because onPageSelected does not fire
            // for the first page.
            getButtonFontPagerArrowLeft().setEnabled(false);
            if (totalNumofPage > 1) {
                getButtonFontPagerArrowRight().setEnabled(true);
            } else {
                getButtonFontPagerArrowRight().setEnabled(false);
            }


        } else {
            Log.i(TAG, "updateFontsView: fontsList is null!");
        }
    }

    /**
     * This builds the background picker. Position 0 is the automatic background, position 1 the
     * graphic background, and any higher position is a plain colour.
     */
    private void initColorPicker() {
        Log.i(TAG, "initColorPicker: ");

        colorPickerAdapter = new ColorPickerAdapterV3(this);
        colorPickerAdapter.setClickListener(new ColorPickerAdapterV3.ItemClickListener() {
            @Override
            public void onItemClick(View view, int color, int position) {
                Log.i(TAG, "initColorPicker: onItemClick: color = " + color + ", position: " + position + ", currentMonthIndex: " + currentMonthIndex);
                try {
                    // Template products with a saved ixritra id update their text element first,
                    // whichever background is picked.
                    if (ProductUtils.isTemplates(product) && project.getIxritraId() != null) {
                        updateTextElement();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                try {
                    // position 1 is the graphic background icon, position 0 the auto background icon
                    if (position == 1) {
                        Log.i(TAG, "initColorPicker: onItemClick: >> GRAPHIC_ICON_POSITION");
                        IxriTraUiEngine.getInstance().updateGraphicPageBackground(MonthEditActivity.this, currentMonthIndex, TemplateUtil.getDefaultPageTextColor(MonthEditActivity.this), "user", false);
                    } else if (position == 0) {
                        Log.i(TAG, "initColorPicker: onItemClick: >> AUTO_ICON_POSITION");
                        // The automatic background is computed asynchronously, so the month pages
                        // are refreshed from the callback rather than straight away.
                        IxriTraUiEngine.getInstance().updateAutoPageBackground(MonthEditActivity.this, currentMonthIndex, "user", false, new FunkyColorUtils.Callback() {
                            @Override
                            public void onReady(int startPage, int color) {
                                try {
                                    if (monthEditAdapter != null) {
                                        monthEditAdapter.notifyDataSetChanged();
                                    }
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            }
                        });
                    } else {
                        Log.i(TAG, "initColorPicker: onItemClick: >> COLOR ");

                        IxriTraUiEngine.getInstance().updateColorPageBackground(MonthEditActivity.this, color, currentMonthIndex, "user", false);

                    }
                    // Position 0 is skipped here because its refresh already happens in the
                    // callback above.
                    if (position != 0) {
                        if (monthEditAdapter != null) {
                            monthEditAdapter.notifyDataSetChanged();
                        }
                    }
                    // Every pick, including the automatic background, marks the user edit as
                    // saved.
                    IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(MonthEditActivity.this, "colorPickerFromPageEdit");
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
        getRvBackground().setHasFixedSize(true);
        // The swatches are laid out in a grid of 8 per row.
        getRvBackground().setLayoutManager(new GridLayoutManager(this, 8));
        getRvBackground().setAdapter(colorPickerAdapter);


        try {
            // The picker's highlight is restored from the current month's stored background.
            // Automatic maps to 0, a plain colour to its swatch, and anything else to the graphic
            // slot 1.
            if (IxriTraUiEngine.getInstance().isAutoPageBackground(MonthEditActivity.this, currentMonthIndex, false)) {
                Log.i(TAG, "initColorPicker: Auto bg, currentMonthIndex: " + currentMonthIndex);
                colorPickerAdapter.setSelectedIndex(0);
            } else if (IxriTraUiEngine.getInstance().isColorPageBackground(MonthEditActivity.this, currentMonthIndex, false)) {
                int color = IxriTraUiEngine.getInstance().getColorPageBackground(MonthEditActivity.this, currentMonthIndex, false);
                Log.i(TAG, "initColorPicker: Color bg, currentMonthIndex: " + color + ", currentMonthIndex: " + currentMonthIndex);
                colorPickerAdapter.setSelectedIndexByColor(color);
            } else {
                Log.i(TAG, "initColorPicker: Graphic bg, currentMonthIndex: " + currentMonthIndex);
                colorPickerAdapter.setSelectedIndex(1);
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }







    /**
     * A selected button marks an open panel. Only panels whose button is selected are hidden and
     * deselected; the others are left untouched.
     */
    private void hideAllDropDownView() {
        try {
            Log.i(TAG, "hideAllDropDownView: ");
            if (getButtonLayout().isSelected()) {
                getLayoutChangingView().setVisibility(View.GONE);
                getButtonLayout().setSelected(false);
            }
            if (getButtonFont().isSelected()) {
                getFontChangingView().setVisibility(View.GONE);
                getButtonFont().setSelected(false);
            }
            if (getButtonBackground().isSelected()) {
                getBackgroundChangingView().setVisibility(View.GONE);
                getButtonBackground().setSelected(false);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private MonthEditAdapter monthEditAdapter;

    private Product product;
    private PrintProject project;
    private GetTemplateResponse templateResponse;

    private void updateButtonStatus() {
        try {
            Log.i(TAG, "updateButtonStatus: currentMonthIndex: " + currentMonthIndex + ", numOfMonth: " + numOfMonth);
            // Only indices up to numOfMonth - strategyOffset can show the events, gallery and
            // edit-photo buttons. Any later index hides all three.
            if (currentMonthIndex <= numOfMonth - strategyOffset) {

                // Index 0 with no offset is the cover page, the same test the caption button uses,
                // so events are never offered there.
                if (currentMonthIndex == 0 && strategyOffset == 0) {
                    getButtonEvents().setVisibility(View.GONE);
                } else {
                    // There is no else branch, so when events are unsupported the button keeps
                    // whatever visibility it already had.
                    if (Utils.isSupportEvents(this, templateResponse))
                        getButtonEvents().setVisibility(View.VISIBLE);
                }

                // The photo count key is shifted by strategyOffset. For example, with an offset of
                // 1, month index 0 reads key 1. Any exception here is caught below, and the
                // gallery and edit-photo buttons keep their previous visibility.
                int numOfPhoto = Utils.getPhotosInSurfaceMap().get(currentMonthIndex + strategyOffset);
                Log.i(TAG, "updateButtonStatus: currentMonthIndex: " + currentMonthIndex + ", numOfPhoto: " + numOfPhoto);
                if (numOfPhoto > 0) {
                    getButtonGallery().setVisibility(View.VISIBLE);
                    getButtonEditPhoto().setVisibility(View.VISIBLE);

                } else {
                    getButtonGallery().setVisibility(View.GONE);
                    getButtonEditPhoto().setVisibility(View.GONE);


                }
            } else {
                getButtonEvents().setVisibility(View.GONE);
                getButtonEditPhoto().setVisibility(View.GONE);
                getButtonGallery().setVisibility(View.GONE);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // The top bar is made visible first and then hidden again only if all four listed buttons
        // are GONE.
        getFrmTop1stButtons().setVisibility(View.VISIBLE);
        getUnderlineTop1stButtons().setVisibility(View.VISIBLE);
        try {
            if (getButtonEvents().getVisibility() == View.GONE &&
                    getButtonEditPhoto().getVisibility() == View.GONE &&
                    getButtonBackground().getVisibility() == View.GONE &&
                    getButtonFont().getVisibility() == View.GONE) {
                getFrmTop1stButtons().setVisibility(View.INVISIBLE);
                getUnderlineTop1stButtons().setVisibility(View.INVISIBLE);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        try {
            if (ProductUtils.isUserInputBackgroundForSelectedProduct(this)) {
                getButtonBackground().setVisibility(View.VISIBLE);
            } else {
                getButtonBackground().setVisibility(View.GONE);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        try {
            // The caption button exists only on the cover page, and only when the template
            // declares user-editable text there. Every other page hides it and the keyboard in the
            // else branch.
            if (currentMonthIndex == 0 && strategyOffset == 0 && ProductUtils.isUserInputTextFromTemplate(this, currentMonthIndex, templateResponse)) {
                getButtonCaption().setVisibility(View.VISIBLE);
                getButtonCaption().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The view holder is null when the cover item is not currently laid
                            // out. In that case the click does nothing and returns before the
                            // layout listener is added.
                            MonthEditAdapter.ViewHolder coverViewHolder = (MonthEditAdapter.ViewHolder) getRvMonth().findViewHolderForAdapterPosition(currentMonthIndex);


                            if (coverViewHolder != null && coverViewHolder.pageControllerBuilder != null && coverViewHolder.pageControllerBuilder.getCaptionList() != null) {

                                List<AppCompatEditText> captionList = coverViewHolder.pageControllerBuilder.getCaptionList();
                                final List<AppCompatEditText> editTextList = new LinkedList<>();
                                for (int i = 0; i < captionList.size(); i++) {
                                    final AppCompatEditText editText = captionList.get(i);
                                    // Cover text slots that the template marks as disabled are
                                    // left out, so only editable slots join the focus chain.
                                    if (currentMonthIndex == 0 && strategyOffset == 0) {
                                        if (ProductUtils.isDisabledTextInCover(MonthEditActivity.this, templateResponse, i)) {

                                        } else {
                                            editTextList.add(editText);
                                        }
                                    }
                                }
                                // If the count lookup throws, this stays 0, so no field gets index
                                // -1 and every field is set to "next". On the last field, the
                                // "next" handler then throws on the index past the end, catches it
                                // and returns false, so the TextView's default "next" handling
                                // runs.
                                int numOfCaptionOnTheCover = 0;
                                try {
                                    numOfCaptionOnTheCover = ProductUtils.getNumOfCaptionsOnTheCover(MonthEditActivity.this, templateResponse);
                                    Log.i(TAG, "getButtonCaption: numOfCaptionOnTheCover: " + numOfCaptionOnTheCover);
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }

                                for (int i = 0; i < editTextList.size(); i++) {
                                    try {
                                        final AppCompatEditText editText = editTextList.get(i);

                                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                                        editText.setMaxLines(1);
                                        editText.setSingleLine(true);
                                        
                                        if (editText != null) {

                                            editText.addTextChangedListener(new TextWatcher() {
                                                @Override
                                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                }

                                                @Override
                                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                    Utils.checkTextLengthAndCrop(MonthEditActivity.this, editText);
                                                }

                                                @Override
                                                public void afterTextChanged(Editable s) {

                                                }
                                            });

                                        }

                                        final int finalI = i;
                                        // The index i counts the filtered editTextList, not
                                        // captionList. For example, with a count of 3, only the
                                        // field at filtered position 2 gets "done" and every
                                        // earlier field gets "next".
                                        if (i == numOfCaptionOnTheCover - 1) {
                                            Log.i(TAG, "getButtonCaption: last text i: " + finalI);

                                            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

                                            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                @Override
                                                public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                                                    // Masking with IME_MASK_ACTION keeps only the action
                                                    // bits of actionId before comparing with the done
                                                    // action.
                                                    if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                                                        try {
                                                            AppCompatEditText editText = captionList.get(finalI);
                                                            editText.clearFocus();
                                                        } catch (Throwable throwable) {
                                                            throwable.printStackTrace();
                                                        }

                                                    }
                                                    // Returning false lets the TextView's own "done"
                                                    // handling run after the focus is cleared.
                                                    return false;
                                                }
                                            });
                                        } else {
                                            Log.i(TAG, "getButtonCaption: i: " + finalI);

                                            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

                                            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                @Override
                                                public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                                                    try {
                                                        if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_NEXT) {
                                                            // For the last filtered field this get throws
                                                            // IndexOutOfBoundsException instead of returning
                                                            // null. The catch below handles it, and the method
                                                            // returns false.
                                                            if (editTextList.get(finalI + 1) != null) {
                                                                editTextList.get(finalI + 1).setFocusable(true);
                                                                editTextList.get(finalI + 1).setFocusableInTouchMode(true);
                                                                editTextList.get(finalI + 1).requestFocus();
                                                                editTextList.get(finalI + 1).setSelection(editTextList.get(finalI + 1).getText().length());
                                                                return true;
                                                            }
                                                        }
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }
                                                    return false;
                                                }
                                            });
                                        }

                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                }


                                try {
                                    // With no editable caption on the cover, nothing is focused
                                    // and no keyboard is requested.
                                    if (editTextList.size() > 0) {
                                        try {
                                            // Open drop-down panels are collapsed before the
                                            // keyboard is raised for the first caption.
                                            hideAllDropDownView();
                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }
                                        try {


                                            // The field is made focusable before requestFocus,
                                            // because requestFocus does nothing on an unfocusable
                                            // view. The selection puts the cursor after any
                                            // existing text.
                                            editTextList.get(0).setFocusable(true);
                                            editTextList.get(0).setFocusableInTouchMode(true);
                                            editTextList.get(0).requestFocus();
                                            editTextList.get(0).setSelection(editTextList.get(0).getText().length());
                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.showSoftInput(editTextList.get(0), InputMethodManager.SHOW_IMPLICIT);

                                            // Besides the implicit showSoftInput request, the
                                            // window's soft input state is set to visible so the
                                            // keyboard appears with the focused caption.
                                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }
                                    }
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }

                            } else {
                                return;
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                            return;
                        }
                        try {
                            getRootLayout().getViewTreeObserver().addOnGlobalLayoutListener(
                                    new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            try {

                                                int heightDiff = 0;
                                                // getIdentifier returns 0 when the system dimension
                                                // is absent, so that bar height stays 0 and adds
                                                // nothing to the sum.
                                                int resourceId = MonthEditActivity.this.getResources().getIdentifier("navigation_bar_height",
                                                        "dimen", "android");
                                                int navBarHeight = 0;
                                                if (resourceId > 0) {
                                                    navBarHeight = getResources().getDimensionPixelSize(resourceId);
                                                }


                                                int statusbarResourceId = MonthEditActivity.this.getResources().getIdentifier("status_bar_height",
                                                        "dimen", "android");
                                                int statusBarHeight = 0;
                                                if (statusbarResourceId > 0) {
                                                    statusBarHeight = getResources().getDimensionPixelSize(statusbarResourceId);
                                                }



                                                // Estimate the keyboard height from the visible window frame
                                                Rect r = new Rect();
                                                View contentView = getWindow().getDecorView();
                                                contentView.getWindowVisibleDisplayFrame(r);
                                                int screenHeight = getRootLayout().getRootView().getHeight();
                                                // This is the keyboard height estimate. For example,
                                                // root 2400 px, visible frame 1500, status bar 60
                                                // and navigation bar 120 give 2400 - (1500 + 60 +
                                                // 120) = 720.
                                                heightDiff = screenHeight - (r.height() + statusBarHeight + navBarHeight);
                                                Log.i(TAG, "onGlobalLayout: keyboardHeight: " + heightDiff);

                                                // A difference above 100 px is treated as the
                                                // keyboard being shown. The month list is lifted 15
                                                // px while the keyboard is shown and reset to 0
                                                // otherwise.
                                                if (heightDiff > 100) {
                                                    getRvMonth().setTranslationY(-15);
                                                } else {
                                                    getRvMonth().setTranslationY(0);
                                                }

                                            } catch (Throwable throwable) {
                                                throwable.printStackTrace();
                                            }
                                        }
                                    });
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                });
            } else {
                try {
                    getButtonCaption().setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    Log.i(TAG, "clearFocusForAllCations: >> hide keyboard");
                    imm.hideSoftInputFromWindow(getRvMonth().getWindowToken(), 0);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

}
