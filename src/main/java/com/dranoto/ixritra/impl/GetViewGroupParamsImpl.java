/*
 * Mutable, chainable holder for the context, page number and page size passed to
 * IxriTraEngineImpl.getViewGroup. The engine maps the page number to a layout and builds the
 * returned view from the context at this page size.
 */
package com.dranoto.ixritra.impl;

import android.content.Context;

import com.dranoto.ixritra.GetViewGroupParams;

public class GetViewGroupParamsImpl implements GetViewGroupParams {

    /**
     * Used both to load the layout and to construct the FrameLayout that the engine returns.
     */
    private Context context;
    private int pageNumber;
    private int pageWidth;
    /**
     * Unlike in the bitmap path, this height and the width are used as given for a single page,
     * not doubled.
     */
    private int pageHeight;

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public GetViewGroupParamsImpl setContext(Context context) {
        this.context = context;
        return this;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public GetViewGroupParamsImpl setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        return this;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public GetViewGroupParamsImpl setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
        return this;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public GetViewGroupParamsImpl setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
        return this;
    }
}
