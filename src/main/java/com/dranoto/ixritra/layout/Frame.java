/*
 * Contract for a loaded layout: it draws onto a canvas, builds views into a FrameLayout, and
 * accepts a source mapper.
 */
package com.dranoto.ixritra.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.dranoto.common.xml.Parsable;

public interface Frame extends Parsable {
    void onDraw(Context context, Canvas canvas);

    void onMapSource(SourceMapper sourceMapper);

    void onCreateView(Context context, FrameLayout frameLayout, Size.PixelSize pixelSize);
}
