package com.dranoto.ixritra;

import android.content.Context;

/** One page to build as views: its number and its size in pixels. */
public interface GetViewGroupParams {
    Context getContext();

    GetViewGroupParams setContext(Context context);

    int getPageNumber();

    int getPageWidth();

    int getPageHeight();
}
