/*
 * Collects, in one mutable object, a set of int values, several boolean flags and one
 * ConstraintLayout reference that screen code reads back through getters. Each field is written
 * only by its own setter and read only by its own getter, and no method reads or changes another
 * field, so values never depend on each other or on the order they were set in. All but one setter
 * return the same instance, so a caller can fill the store in a single chained expression. Nothing
 * is checked on the way in: any int, either boolean and any layout reference, null included, is
 * stored as given.
 */
package com.dranoto.asset.ixritra.ui.screen;

import androidx.constraintlayout.widget.ConstraintLayout;

public class ResourceStore {
    private static final String TAG = "ResourceStore";
    /**
     * The three drawable fields start at 0, the Java default for an int field, and keep it until
     * their setters run; a getter cannot tell an unset value from one explicitly set to 0.
     */
    private int drawableTableTop;
    private int drawableTableTopLevel0;
    private int drawableTableTopNormal;
    /**
     * The id fields below follow the same rule: each reads 0 until set, and a setter called twice
     * keeps only the last value.
     */
    private int idFrameIxriTra;
    private int idToolbar;
    private int idProgressBarJobCoverScreen;
    private int idProgressBarJobIxriTraScreen;
    private int idButtonChangeLeftLayout;
    private int idButtonChangeRightLayout;
    private int idImageBackground;
    private int idTextCurrentPage;
    private int idButtonAddLayoutLeft;
    private int idButtonAddLayoutRight;
    private int idFrameRemove;
    private int idButtonRemove;
    private int idTextIxriTraTitle;
    private int idTextIxriTraSubTitle;
    private int idImageIxriTraCover;
    private int idTextContinue;
    private int idProgressBarPageLoading;
    private int idSelectedPhotoBg;
    private int idFrmEditPageButton;
    private int idImageDelete;
    private int idImageRotation;
    private int idImageEdit;
    private int idFrmLayoutChangeButton;
    private int idImageLayoutChangeLeft;
    private int idImageLayoutChangeRight;
    private int idTextProgress;
    private int idButtonDeletePageSpread;
    private int idButtonOpenGallery;
    private int idButtonEditTitle;
    private int idRecycleViewCoverTemplateList;
    private int idRecycleViewColorTemplateList;
    /**
     * Unlike the int fields, the boolean flags are initialised explicitly to false; this matches
     * the Java default, so an unset flag reads false.
     */
    private boolean isGridCoverTemplateList = false;
    private int idRecycleViewWraparoundCoverTemplateList;
    private boolean isHideDefaultCover = false;
    private int idButtonDeletePageViewBuilder;
    private boolean isSupportJapaneseProgress = false;
    private boolean isDrawCoverIcon = false;
    private boolean isHidePhotoSelection = false;
    private int idLayoutNoticeDialog;
    private int idTextNoticeDialogCancel;
    private int idTextNoticeDialogSelectPhotos;
    private int idButtonSwapPageViewBuilder;
    /**
     * Package-private rather than private, so code in the same package can read or assign it
     * directly without going through getPageSpread or setPageSpread; it starts as null.
     */
    ConstraintLayout pageSpread;

    /**
     * Returns the value last passed to setDrawableTableTop, or 0 if that setter was never called.
     */
    public int getDrawableTableTop() {
        return drawableTableTop;
    }

    /**
     * Returning this lets a store be filled in one expression, for example new
     * ResourceStore().setIdToolbar(a).setIdFrameIxriTra(b). The order of calls in such a chain
     * does not matter, since each setter writes only its own field.
     */
    public ResourceStore setDrawableTableTop(int drawableTableTop) {
        this.drawableTableTop = drawableTableTop;
        return this;
    }

    public int getIdFrameIxriTra() {
        return idFrameIxriTra;
    }

    public ResourceStore setIdFrameIxriTra(int idFrameIxriTra) {
        this.idFrameIxriTra = idFrameIxriTra;
        return this;
    }

    public int getIdToolbar() {
        return idToolbar;
    }

    public ResourceStore setIdToolbar(int idToolbar) {
        this.idToolbar = idToolbar;
        return this;
    }

    public int getIdProgressBarJobCoverScreen() {
        return idProgressBarJobCoverScreen;
    }

    public ResourceStore setIdProgressBarJobCoverScreen(int idProgressBarJobCoverScreen) {
        this.idProgressBarJobCoverScreen = idProgressBarJobCoverScreen;
        return this;
    }

    public int getIdProgressBarJobIxriTraScreen() {
        return idProgressBarJobIxriTraScreen;
    }

    public ResourceStore setIdProgressBarJobIxriTraScreen(int idProgressBarJobIxriTraScreen) {
        this.idProgressBarJobIxriTraScreen = idProgressBarJobIxriTraScreen;
        return this;
    }

    public int getIdButtonChangeLeftLayout() {
        return idButtonChangeLeftLayout;
    }

    public ResourceStore setIdButtonChangeLeftLayout(int idButtonChangeLeftLayout) {
        this.idButtonChangeLeftLayout = idButtonChangeLeftLayout;
        return this;
    }

    public int getIdButtonChangeRightLayout() {
        return idButtonChangeRightLayout;
    }

    public ResourceStore setIdButtonChangeRightLayout(int idButtonChangeRightLayout) {
        this.idButtonChangeRightLayout = idButtonChangeRightLayout;
        return this;
    }

    public int getIdImageBackground() {
        return idImageBackground;
    }

    public ResourceStore setIdImageBackground(int idImageBackground) {
        this.idImageBackground = idImageBackground;
        return this;
    }

    public int getIdTextCurrentPage() {
        return idTextCurrentPage;
    }

    public ResourceStore setIdTextCurrentPage(int idTextCurrentPage) {
        this.idTextCurrentPage = idTextCurrentPage;
        return this;
    }

    /**
     * Level0 and Normal are stored apart from drawableTableTop, so setting one of the three
     * drawable values leaves the other two unchanged.
     */
    public int getDrawableTableTopLevel0() {
        return drawableTableTopLevel0;
    }

    public ResourceStore setDrawableTableTopLevel0(int drawableTableTopLevel0) {
        this.drawableTableTopLevel0 = drawableTableTopLevel0;
        return this;
    }

    public int getDrawableTableTopNormal() {
        return drawableTableTopNormal;
    }

    public ResourceStore setDrawableTableTopNormal(int drawableTableTopNormal) {
        this.drawableTableTopNormal = drawableTableTopNormal;
        return this;
    }

    /**
     * Left and right values live in separate fields, so a caller that needs both sides must set
     * both; setting one leaves the other at 0 or at its previous value.
     */
    public int getIdButtonAddLayoutLeft() {
        return idButtonAddLayoutLeft;
    }

    public ResourceStore setIdButtonAddLayoutLeft(int idButtonAddLayoutLeft) {
        this.idButtonAddLayoutLeft = idButtonAddLayoutLeft;
        return this;
    }

    public int getIdButtonAddLayoutRight() {
        return idButtonAddLayoutRight;
    }

    public ResourceStore setIdButtonAddLayoutRight(int idButtonAddLayoutRight) {
        this.idButtonAddLayoutRight = idButtonAddLayoutRight;
        return this;
    }

    public int getIdFrameRemove() {
        return idFrameRemove;
    }

    public ResourceStore setIdFrameRemove(int idFrameRemove) {
        this.idFrameRemove = idFrameRemove;
        return this;
    }

    public int getIdButtonRemove() {
        return idButtonRemove;
    }

    public ResourceStore setIdButtonRemove(int idButtonRemove) {
        this.idButtonRemove = idButtonRemove;
        return this;
    }

    public int getIdTextIxriTraTitle() {
        return idTextIxriTraTitle;
    }

    public ResourceStore setIdTextIxriTraTitle(int idTextIxriTraTitle) {
        this.idTextIxriTraTitle = idTextIxriTraTitle;
        return this;
    }

    public int getIdTextIxriTraSubTitle() {
        return idTextIxriTraSubTitle;
    }

    public ResourceStore setIdTextIxriTraSubTitle(int idTextIxriTraSubTitle) {
        this.idTextIxriTraSubTitle = idTextIxriTraSubTitle;
        return this;
    }

    public int getIdImageIxriTraCover() {
        return idImageIxriTraCover;
    }

    public ResourceStore setIdImageIxriTraCover(int idImageIxriTraCover) {
        this.idImageIxriTraCover = idImageIxriTraCover;
        return this;
    }

    /**
     * Returns 0 until setIdTextContinue has been called.
     */
    public int getIdTextContinue() {
        return idTextContinue;
    }

    /**
     * Unlike every other setter here, this one returns void, so it cannot sit inside a setter
     * chain; call it as its own statement on the store, for example store.setIdTextContinue(x)
     * after the chain has ended.
     */
    public void setIdTextContinue(int idTextContinue) {
        this.idTextContinue = idTextContinue;
    }

    public int getIdProgressBarPageLoading() {
        return idProgressBarPageLoading;
    }

    public ResourceStore setIdProgressBarPageLoading(int idProgressBarPageLoading) {
        this.idProgressBarPageLoading = idProgressBarPageLoading;
        return this;
    }

    public int getIdSelectedPhotoBg() {
        return idSelectedPhotoBg;
    }

    public ResourceStore setIdSelectedPhotoBg(int idSelectedPhotoBg) {
        this.idSelectedPhotoBg = idSelectedPhotoBg;
        return this;
    }

    public int getIdFrmEditPageButton() {
        return idFrmEditPageButton;
    }

    public ResourceStore setIdFrmEditPageButton(int idFrmEditPageButton) {
        this.idFrmEditPageButton = idFrmEditPageButton;
        return this;
    }

    public int getIdImageDelete() {
        return idImageDelete;
    }

    public ResourceStore setIdImageDelete(int idImageDelete) {
        this.idImageDelete = idImageDelete;
        return this;
    }

    public int getIdImageRotation() {
        return idImageRotation;
    }

    public ResourceStore setIdImageRotation(int idImageRotation) {
        this.idImageRotation = idImageRotation;
        return this;
    }

    public int getIdImageEdit() {
        return idImageEdit;
    }

    public ResourceStore setIdImageEdit(int idImageEdit) {
        this.idImageEdit = idImageEdit;
        return this;
    }

    public int getIdFrmLayoutChangeButton() {
        return idFrmLayoutChangeButton;
    }

    public ResourceStore setIdFrmLayoutChangeButton(int idFrmLayoutChangeButton) {
        this.idFrmLayoutChangeButton = idFrmLayoutChangeButton;
        return this;
    }

    public int getIdImageLayoutChangeLeft() {
        return idImageLayoutChangeLeft;
    }

    public ResourceStore setIdImageLayoutChangeLeft(int idImageLayoutChangeLeft) {
        this.idImageLayoutChangeLeft = idImageLayoutChangeLeft;
        return this;
    }

    public int getIdImageLayoutChangeRight() {
        return idImageLayoutChangeRight;
    }

    public ResourceStore setIdImageLayoutChangeRight(int idImageLayoutChangeRight) {
        this.idImageLayoutChangeRight = idImageLayoutChangeRight;
        return this;
    }

    public int getIdTextProgress() {
        return idTextProgress;
    }

    public ResourceStore setIdTextProgress(int idTextProgress) {
        this.idTextProgress = idTextProgress;
        return this;
    }

    public int getIdButtonDeletePageSpread() {
        return idButtonDeletePageSpread;
    }

    public ResourceStore setIdButtonDeletePageSpread(int idButtonDeletePageSpread) {
        this.idButtonDeletePageSpread = idButtonDeletePageSpread;
        return this;
    }

    public int getIdButtonOpenGallery() {
        return idButtonOpenGallery;
    }

    public ResourceStore setIdButtonOpenGallery(int idButtonOpenGallery) {
        this.idButtonOpenGallery = idButtonOpenGallery;
        return this;
    }

    public int getIdButtonEditTitle() {
        return idButtonEditTitle;
    }

    public ResourceStore setIdButtonEditTitle(int idButtonEditTitle) {
        this.idButtonEditTitle = idButtonEditTitle;
        return this;
    }

    public int getIdRecycleViewCoverTemplateList() {
        return idRecycleViewCoverTemplateList;
    }

    /**
     * Cover, color and wraparound cover template lists each have their own field; none is derived
     * from another, so an unset one stays 0 even when the other two are set.
     */
    public ResourceStore setIdRecycleViewCoverTemplateList(int idRecycleViewCoverTemplateList) {
        this.idRecycleViewCoverTemplateList = idRecycleViewCoverTemplateList;
        return this;
    }

    public int getIdRecycleViewColorTemplateList() {
        return idRecycleViewColorTemplateList;
    }

    public ResourceStore setIdRecycleViewColorTemplateList(int idRecycleViewColorTemplateList) {
        this.idRecycleViewColorTemplateList = idRecycleViewColorTemplateList;
        return this;
    }

    /**
     * The boolean getters keep the is prefix and their setters drop it, so isGridCoverTemplateList
     * pairs with setGridCoverTemplateList; the getter returns false until that setter passes true.
     */
    public boolean isGridCoverTemplateList() {
        return isGridCoverTemplateList;
    }

    public ResourceStore setGridCoverTemplateList(boolean gridCoverTemplateList) {
        isGridCoverTemplateList = gridCoverTemplateList;
        return this;
    }

    public int getIdRecycleViewWraparoundCoverTemplateList() {
        return idRecycleViewWraparoundCoverTemplateList;
    }

    public ResourceStore setIdRecycleViewWraparoundCoverTemplateList(int idRecycleViewWraparoundCoverTemplateList) {
        this.idRecycleViewWraparoundCoverTemplateList = idRecycleViewWraparoundCoverTemplateList;
        return this;
    }

    public boolean isHideDefaultCover() {
        return isHideDefaultCover;
    }

    /**
     * Setting true and then false returns the store to its starting state, because only the latest
     * value is kept.
     */
    public ResourceStore setHideDefaultCover(boolean hideDefaultCover) {
        isHideDefaultCover = hideDefaultCover;
        return this;
    }

    public int getIdButtonDeletePageViewBuilder() {
        return idButtonDeletePageViewBuilder;
    }

    /**
     * Kept apart from idButtonDeletePageSpread; setting one of the two delete values leaves the
     * other unchanged.
     */
    public ResourceStore setIdButtonDeletePageViewBuilder(int idButtonDeletePageViewBuilder) {
        this.idButtonDeletePageViewBuilder = idButtonDeletePageViewBuilder;
        return this;
    }

    public boolean isDrawCoverIcon() {
        return isDrawCoverIcon;
    }

    public ResourceStore setDrawCoverIcon(boolean drawCoverIcon) {
        isDrawCoverIcon = drawCoverIcon;
        return this;
    }

    public boolean isHidePhotoSelection() {
        return isHidePhotoSelection;
    }

    /**
     * The parameter is named hideBGSelection, but its value goes into isHidePhotoSelection and is
     * read back by isHidePhotoSelection(); no other field is touched.
     */
    public ResourceStore setHidePhotoSelection(boolean hideBGSelection) {
        isHidePhotoSelection = hideBGSelection;
        return this;
    }

    /**
     * The three notice dialog values are independent fields, so a store can hold a layout value
     * while the two text values are still 0.
     */
    public int getIdLayoutNoticeDialog() {
        return idLayoutNoticeDialog;
    }

    public ResourceStore setIdLayoutNoticeDialog(int idLayoutNoticeDialog) {
        this.idLayoutNoticeDialog = idLayoutNoticeDialog;
        return this;
    }

    public int getIdTextNoticeDialogCancel() {
        return idTextNoticeDialogCancel;
    }

    public ResourceStore setIdTextNoticeDialogCancel(int idTextNoticeDialogCancel) {
        this.idTextNoticeDialogCancel = idTextNoticeDialogCancel;
        return this;
    }

    public int getIdTextNoticeDialogSelectPhotos() {
        return idTextNoticeDialogSelectPhotos;
    }

    public ResourceStore setIdTextNoticeDialogSelectPhotos(int idTextNoticeDialogSelectPhotos) {
        this.idTextNoticeDialogSelectPhotos = idTextNoticeDialogSelectPhotos;
        return this;
    }

    public int getIdButtonSwapPageViewBuilder() {
        return idButtonSwapPageViewBuilder;
    }

    /**
     * Like the delete pair, this value is separate from every other field and reads 0 until set.
     */
    public ResourceStore setIdButtonSwapPageViewBuilder(int idButtonSwapPageViewBuilder) {
        this.idButtonSwapPageViewBuilder = idButtonSwapPageViewBuilder;
        return this;
    }

    /**
     * Returns null until setPageSpread is called, and again after it is called with null, so
     * callers must handle a null result.
     */
    public ConstraintLayout getPageSpread() {
        return pageSpread;
    }

    /**
     * Stores the reference itself rather than a copy, so later changes made to that layout through
     * any other reference are visible through getPageSpread; passing null clears it.
     */
    public ResourceStore setPageSpread(ConstraintLayout pageSpread) {
        this.pageSpread = pageSpread;
        return this;
    }
}
