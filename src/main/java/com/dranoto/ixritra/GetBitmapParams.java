package com.dranoto.ixritra;

import android.content.Context;

/** One page to draw as a bitmap: its number and its size in pixels. */
public interface GetBitmapParams {
    Context getContext();

    GetBitmapParams setContext(Context context);

    int getPageNumber();

    int getPageWidth();

    int getPageHeight();
}
