/*
 * Base for timed drawing effects: it holds an interval, maps a time to a progress factor over that
 * interval, and interpolates a source zoom with the factor. create picks a subclass from the
 * node's type attribute and lets that subclass parse the node.
 */
package com.dranoto.dsg.text.custom.animation;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.dranoto.dsg.text.custom.seqment.BitmapCollection;
import com.dranoto.dsg.text.custom.seqment.Interval;
import com.dranoto.dsg.text.custom.seqment.Seqment;
import com.dranoto.common.xml.Node;

public class Animation {
    protected Interval interval = new Interval();
    protected float[] sourceZoom = { 1, 1 };

    public Animation() {
    }

    public Interval getInterval() {
        return interval;
    }

    public Animation setInterval(Interval interval) {
        this.interval = interval;
        return this;
    }

    /**
     * Progress through the interval: with start 1000 and duration 500, time 1250 gives 0.5. Times
     * outside the interval give values below 0 or above 1. A duration of 0 yields an infinite or
     * NaN result rather than an exception.
     */
    public float getFactor(final int time) {
        return (time - interval.getStart()) * 1.0f / interval.getDuration();
    }

    public void onDraw(final Seqment seqment, final BitmapCollection bitmapCollection, final int time, final Canvas canvas, float viewScale, final Paint paint) {
    }

    public Animation parse(Node animationNode) {
        for (Node item : animationNode.childNodes) {
            switch (item.name) {
                case "interval":
                    interval = new Interval().parse(item);
                    break;
                case "sourceZoom":
                    sourceZoom[0] = item.getFloatAttribute("start");
                    sourceZoom[1] = item.getFloatAttribute("end");
                    break;
            }
        }
        return this;
    }

    /**
     * Linear between start and end zoom: start 1, end 2 and factor 0.5 give 1.5.
     */
    public float getSourceZoom(final int time) {
        return sourceZoom[0] + (sourceZoom[1] - sourceZoom[0]) * getFactor(time);
    }

    public static Animation create(final Node node) {
        String type = node.getStringAttribute("type");
        if (type != null) {
            switch (type) {
                case "FadeInAnimation":
                    return new FadeInAnimation().parse(node);
                case "FadeOutAnimation":
                    return new FadeOutAnimation().parse(node);
                case "ColorRectAnimation":
                    return new ColorRectAnimation().parse(node);
                case "TargetRectAnimation":
                    return new TargetRectAnimation().parse(node);
            }
            // An unknown type yields null, while a missing type falls back to DefaultAnimation.
            return null;
        }

        return new DefaultAnimation().parse(node);
    }
}
