/*
 * Builds a colour picker adapter inside a Robolectric activity and binds its first colour slot as
 * the selected one. It then draws that slot's view into a bitmap to check the fill colour, the
 * transparent corner and the selection flag. Native graphics mode makes the canvas render real
 * pixels, which the pixel reads need.
 */
package com.dranoto.asset.ixritra.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/**
 * A palette slot shows its colour as a filled circle and marks the selected slot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPickerAdapterV3Test {

    @Test
    public void colourSlotDrawsItsColour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Slots 0 and 1 are the auto and graphic icons; slot 2 is the first colour.
        ColorPickerAdapterV3 adapter = new ColorPickerAdapterV3(activity, Arrays.asList(0, 0, Color.RED));
        FrameLayout parent = new FrameLayout(activity);
        ColorPickerAdapterV3.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        // The selected index is set before binding so the bind step sees position 2 as selected,
        // which the final assertion on colorItemSelection checks.
        adapter.setSelectedIndex(2);
        adapter.onBindViewHolder(holder, 2);

        assertEquals(View.VISIBLE, holder.colorItem.getVisibility());
        // An exact 96 x 96 measure and layout gives the colour view a real size; at size 0,
        // getWidth() / 2 and getHeight() / 2 would both be 0 and the centre read would land on the
        // transparent corner.
        holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.EXACTLY));
        holder.itemView.layout(0, 0, 96, 96);
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        holder.colorItem.draw(new Canvas(bitmap));
        int centre = bitmap.getPixel(holder.colorItem.getWidth() / 2, holder.colorItem.getHeight() / 2);
        assertEquals(Color.RED, centre);
        // The corner at (0, 0) must have alpha 0, showing the colour is drawn as a circle and not
        // a filled square.
        assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)));
        assertTrue(holder.colorItemSelection.isSelected());
    }
}
