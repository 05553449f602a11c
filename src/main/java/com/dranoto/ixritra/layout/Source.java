/*
 * Content parsed from XML that is painted into a pixel rectangle on a canvas or added within one
 * to a FrameLayout; it carries an integer id and a draw type.
 */
package com.dranoto.ixritra.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.dranoto.common.xml.Node;
import com.dranoto.common.xml.Parsable;
import com.dranoto.ixritra.layout.impl.DrawType;

public interface Source extends Parsable {
    Source parse(Node node);

    void onDraw(Context context, Canvas canvas, Rect.PixelRect pixelRect);

    void onCreateView(Context context, FrameLayout frameLayout, Rect.PixelRect pixelRect);

    int getId();

    DrawType getDrawType();
}
