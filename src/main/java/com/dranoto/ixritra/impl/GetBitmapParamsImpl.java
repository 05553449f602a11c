/*
 * Mutable holder for one bitmap request: the context, the page number and the size of a single
 * page. Every setter returns this so calls can chain. IxriTraEngineImpl.getBitmap reads the page
 * number to pick a layout and uses width and height to size and slice the bitmap.
 */
package com.dranoto.ixritra.impl;

import android.content.Context;

import com.dranoto.ixritra.GetBitmapParams;

public class GetBitmapParamsImpl implements GetBitmapParams {

    private Context context;
    private int pageNumber;
    /**
     * Width of one page in pixels; the engine allocates a bitmap twice this wide so that both
     * pages of a layout fit side by side.
     */
    private int pageWidth;
    private int pageHeight;

    public int getPageNumber() {
        return pageNumber;
    }

    public GetBitmapParamsImpl setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        return this;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public GetBitmapParamsImpl setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
        return this;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public GetBitmapParamsImpl setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
        return this;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public GetBitmapParamsImpl setContext(Context context) {
        this.context = context;
        return this;
    }
}
