/*
 * Animates an image's edges, opacity or angles between two values, configured from XML nodes.
 * parse reads the shared easing, duration and delay attributes plus any subclass-specific ones.
 * prepare then turns that configuration and an AnimParam snapshot of the image into an Animator.
 * Each Animator holds FloatProperty objects that find a float setter on the image by reflection
 * and write a linear blend of a start and an end value. A caller passes elapsed nanoseconds to
 * Animator.apply, which applies delay, duration and easing before updating every property. The
 * rect-based subclasses need parse or their rect constructor before prepare is called.
 */
package com.dranoto.dsg.mmap.api.boom.image;

import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.dranoto.dsg.mmap.api.boom.image.theme02.Theme2Interpolator;
import com.dranoto.common.xml.Node;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Subclasses supply prepare; the base class holds the easing, duration and delay that every
 * subclass copies into the Animator it builds.
 */
public abstract class Animation {

    private static final String TAG = "com.dranoto.dsg.mmap.api.boom.image.Animation.AnimParam";

    /**
     * Contract for one animated value: prepare binds it to a target and a property name, and apply
     * writes the value for an eased progress factor.
     */
    public abstract static class Property {
        public abstract void prepare(String propertyName, Object object);

        public abstract void apply(float factor);
    }

    /**
     * Only values[0] and values[1] are read, as start and end; fewer than two values makes apply
     * throw ArrayIndexOutOfBoundsException.
     */
    public static class FloatProperty extends Property {
        private float[] values;
        private Object target;
        private java.lang.reflect.Method method;

        public FloatProperty(String propertyName, Object object, float... values) {
            this.values = values;
            prepare(propertyName, object);
        }

        @Override
        public void prepare(String propertyName, Object object) {
            target = object;
            try {
                // Builds the setter name by upper-casing the first letter, so "opacity" becomes
                // setOpacity, and the setter must take a primitive float. getDeclaredMethod
                // searches only the runtime class itself, not its superclasses, and a missing
                // setter leaves method null after the stack trace is printed.
                method = object.getClass().getDeclaredMethod("set" + propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1), Float.TYPE);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void apply(float factor) {
            try {
                // Linear blend: start 0.2, end 1.0 and factor 0.5 give 0.2 + 0.5 * 0.8 = 0.6. A
                // factor above 1, which OvershootInterpolator can produce, carries the value past
                // the end. Reflection exceptions are printed and apply returns normally.
                method.invoke(target, values[0] + factor * (values[1] - values[0]));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The constructor is private, so only Animation and its nested classes create Animators.
     * prepare fills in the three public timing fields, and apply reads all three.
     */
    public static class Animator {
        private Property[] properties;
        public long delayNs;
        public Interpolator interpolator;
        public long durationNs;

        private Animator(Property... properties) {
            this.properties = properties;
        }

        public void apply(long timeNs) {
            // Multiplying by 1f makes the division floating point. For example, a delay of 200 ms,
            // a duration of 1000 ms and 700 ms elapsed give 500 / 1000 = 0.5. Before the delay the
            // ratio is negative and clamps to 0, so the properties sit at their start values.
            float time = (timeNs - delayNs) * 1f / durationNs;
            // Clamping happens before easing, so the interpolator only sees values from 0 to 1.
            // With a zero duration the ratio is infinite after the delay and clamps to 1, but
            // exactly at the delay it is NaN, which Math.min and Math.max pass through.
            time = Math.max(0f, Math.min(time, 1f));
            time = interpolator.getInterpolation(time);
            for (Property property : properties) {
                property.apply(time);
            }
        }
    }

    /**
     * Snapshot of the image that prepare reads as the start or end of each animation. The
     * constructor stores alpha as opacity and mean as padding, and leaves xAngle and yAngle at 0
     * unless they are assigned afterwards.
     */
    public static class AnimParam {
        public RectF boundsRect;
        public float opacity;
        public int screenWidth;
        public int screenHeight;
        public float padding;
        public float xAngle;
        public float yAngle;

        public AnimParam(RectF rect, float alpha, int width, int height, float mean) {
            this.boundsRect = rect;
            this.opacity = alpha;
            this.screenWidth = width;
            this.screenHeight = height;
            this.padding = mean;
        }
    }

    /**
     * Builds an Animator for image from the state in param; image must declare the float setters
     * that the subclass names.
     */
    public abstract Animator prepare(Object image, AnimParam param);

    /**
     * Duration and delay are parsed in milliseconds and multiplied by this value to get
     * nanoseconds, so 1000 ms becomes 1,000,000,000 ns.
     */
    private static final long MS_NS = 1000L * 1000L;

    /**
     * These defaults apply when parse finds no matching attribute: bounce easing, 1000 ms, no
     * delay.
     */
    public Interpolator interpolator = new BounceInterpolator();
    protected long duration = 1000;
    protected long delay = 0;

    /**
     * Reads the attributes shared by all subclasses and returns this, so the static factory can
     * return the configured instance directly. An unrecognised interpolator name keeps the current
     * interpolator, and a non-numeric duration or delay throws NumberFormatException from
     * Long.valueOf.
     */
    public Animation parse(Node node) {
        String str = node.attributes.get("interpolator");
        if (str != null) {
            switch (str) {
                case "LinearInterpolator":
                    interpolator = new LinearInterpolator();
                    break;
                case "AccelerateDecelerateInterpolator":
                    interpolator = new AccelerateDecelerateInterpolator();
                    break;
                case "AccelerateInterpolator":
                    interpolator = new AccelerateInterpolator(.9f);
                    break;
                case "DecelerateInterpolator":
                    interpolator = new DecelerateInterpolator(1.5f);
                    break;
                case "Theme2Interpolator":
                    interpolator = new Theme2Interpolator();
                    break;
                case "OvershootInterpolator":
                    interpolator = new OvershootInterpolator();
                    break;
            }
        }
        str = node.attributes.get("duration");
        if (str != null) duration = Long.valueOf(str);

        str = node.attributes.get("delay");
        if (str != null) delay = Long.valueOf(str);
        return this;
    }

    /**
     * Creates the subclass whose simple name matches named and lets it parse node. Any other name
     * returns null, so callers must check the result, and a null named throws NullPointerException
     * in the string switch.
     */
    public static Animation parse(Node node, String named) {
        switch (named) {
            case "FromRectAnimation":
                return new FromRectAnimation().parse(node);
            case "ToRectAnimation":
                return new ToRectAnimation().parse(node);
            case "ToAngleAnimation":
                return new ToAngleAnimation().parse(node);
            case "ToOpacityAnimation":
                return new ToOpacityAnimation().parse(node);
            case "FromSideAnimation":
                return new FromSideAnimation().parse(node);
            case "ToSideAnimation":
                return new ToSideAnimation().parse(node);
            case "ToCenterRectAnimation":
                return new ToCenterRectAnimation().parse(node);
            case "FromOpacityAnimation":
                return new FromOpacityAnimation().parse(node);

        }
        return null;
    }

    /**
     * Moves the image's edges from a start rect to its current bounds.
     */
    public static class FromRectAnimation extends Animation {
        private RectF fromRectF;

        public FromRectAnimation(RectF fromRectF) {
            this.fromRectF = fromRectF;
        }

        public FromRectAnimation() {

        }

        @Override
        public Animation parse(Node node) {
            // The start rect comes from the first child node, so the node needs at least one
            // child. The shared attributes are read afterwards by super.parse.
            fromRectF = Utils.createRectF(node.childNodes.get(0));
            return super.parse(node);
        }

        // A collapsed rect snaps to the nearer edge of the bounds; otherwise the rect is inset by the padding.
        private RectF getFromRectF(AnimParam animParam) {
            // Width is tested before height, so a rect that is empty in both directions takes this
            // branch. Example: bounds left 0 and right 1, with a rect whose left and right are
            // both 0.2, give diff 0.2 - 0.8 = -0.6, so the start collapses onto the left edge. A
            // tie (diff 0) collapses onto the right edge.
            if (fromRectF.width() <= 0) {
                RectF fromRectF2 = new RectF(animParam.boundsRect);
                float diff = Math.abs(animParam.boundsRect.left - fromRectF.left) - Math.abs(animParam.boundsRect.right - fromRectF.right);
                if (diff < 0)
                    fromRectF2.right = fromRectF2.left;
                else
                    fromRectF2.left = fromRectF2.right;
                return fromRectF2;
            } else if (fromRectF.height() <= 0) {
                RectF fromRectF2 = new RectF(animParam.boundsRect);
                float diff = Math.abs(animParam.boundsRect.top - fromRectF.top) - Math.abs(animParam.boundsRect.bottom - fromRectF.bottom);
                if (diff < 0)
                    fromRectF2.bottom = fromRectF2.top;
                else
                    fromRectF2.top = fromRectF2.bottom;
                return fromRectF2;
            } else {
                RectF fromRectF2 = new RectF(fromRectF);
                // Padding divided by the screen size gives each side's inset: padding 10 with
                // screenWidth 1000 insets left and right by 0.01. A zero screen size makes the
                // float division infinite or NaN instead of throwing.
                fromRectF2.inset(animParam.padding / animParam.screenWidth, animParam.padding / animParam.screenHeight);
                return fromRectF2;
            }
        }

        @Override
        public Animator prepare(Object image, AnimParam animParam) {
            RectF property = getFromRectF(animParam);
            // Each edge runs from the computed start to boundsRect, so the image finishes at its
            // current bounds.
            Animator result = new Animator(
                    new FloatProperty("left", image, property.left, animParam.boundsRect.left),
                    new FloatProperty("top", image, property.top, animParam.boundsRect.top),
                    new FloatProperty("right", image, property.right, animParam.boundsRect.right),
                    new FloatProperty("bottom", image, property.bottom, animParam.boundsRect.bottom));
            result.durationNs = duration * MS_NS;
            result.interpolator = interpolator;
            result.delayNs = delay * MS_NS;
            return result;
        }
    }

    /**
     * Mirror of FromRectAnimation: the edges start at the current bounds and end at the parsed
     * rect, which is resolved by the same collapse-or-inset rule.
     */
    public static class ToRectAnimation extends Animation {
        private RectF toRectF;

        public ToRectAnimation(RectF toRectF) {
            this.toRectF = toRectF;
        }

        public ToRectAnimation() {

        }

        @Override
        public Animation parse(Node node) {
            toRectF = Utils.createRectF(node.childNodes.get(0));
            return super.parse(node);
        }

        private RectF getToRectF(AnimParam animParam) {
            // Same rule as getFromRectF: a zero-width or zero-height target collapses the bounds
            // onto the nearer vertical or horizontal edge, and any other target is inset by
            // padding over screen size.
            if (toRectF.width() <= 0) {
                RectF toRectF2 = new RectF(animParam.boundsRect);
                float diff = Math.abs(animParam.boundsRect.left - toRectF.left) - Math.abs(animParam.boundsRect.right - toRectF.right);
                if (diff < 0)
                    toRectF2.right = toRectF2.left;
                else
                    toRectF2.left = toRectF2.right;
                return toRectF2;
            } else if (toRectF.height() <= 0) {
                RectF toRectF2 = new RectF(animParam.boundsRect);
                float diff = Math.abs(animParam.boundsRect.top - toRectF.top) - Math.abs(animParam.boundsRect.bottom - toRectF.bottom);
                if (diff < 0)
                    toRectF2.bottom = toRectF2.top;
                else
                    toRectF2.top = toRectF2.bottom;
                return toRectF2;
            } else {
                RectF toRectF2 = new RectF(toRectF);
                toRectF2.inset(animParam.padding / animParam.screenWidth, animParam.padding / animParam.screenHeight);
                return toRectF2;
            }
        }

        @Override
        public Animator prepare(Object image, AnimParam animParam) {
            RectF property = getToRectF(animParam);
            Animator result = new Animator(
                    new FloatProperty("left", image, animParam.boundsRect.left, property.left),
                    new FloatProperty("top", image, animParam.boundsRect.top, property.top),
                    new FloatProperty("right", image, animParam.boundsRect.right, property.right),
                    new FloatProperty("bottom", image, animParam.boundsRect.bottom, property.bottom));
            result.durationNs = duration * MS_NS;
            result.interpolator = interpolator;
            result.delayNs = delay * MS_NS;
            return result;
        }
    }

    /**
     * Shrinks the image from its bounds onto the edge named by the to attribute, which defaults to
     * bottom.
     */
    public static class ToSideAnimation extends Animation {
        private String to = "bottom";

        @Override
        public Animation parse(Node node) {
            String side = node.attributes.get("to");
            if (side != null) to = side;
            return super.parse(node);
        }

        /**
         * The caller passes a line rect lying on one edge of the bounds. For bounds with positive
         * width and height this takes a collapse branch and returns that same edge, and the inset
         * branch is reached only when unknow has positive size in both directions.
         */
        private RectF getToRectF(AnimParam animParam, RectF unknow) {
            if (unknow.width() <= 0) {
                RectF toRectF2 = new RectF(animParam.boundsRect);
                float diff = Math.abs(animParam.boundsRect.left - unknow.left) - Math.abs(animParam.boundsRect.right - unknow.right);
                if (diff < 0)
                    toRectF2.right = toRectF2.left;
                else
                    toRectF2.left = toRectF2.right;
                return toRectF2;
            } else if (unknow.height() <= 0) {
                RectF toRectF2 = new RectF(animParam.boundsRect);
                float diff = Math.abs(animParam.boundsRect.top - unknow.top) - Math.abs(animParam.boundsRect.bottom - unknow.bottom);
                if (diff < 0)
                    toRectF2.bottom = toRectF2.top;
                else
                    toRectF2.top = toRectF2.bottom;
                return toRectF2;
            } else {
                RectF toRectF2 = new RectF(unknow);
                toRectF2.inset(animParam.padding / animParam.screenWidth, animParam.padding / animParam.screenHeight);
                return toRectF2;
            }
        }

        @Override
        public Animator prepare(Object image, AnimParam animParam) {
            // Starts as the bottom edge, so both "bottom" and any unrecognised name end on the
            // bottom edge.
            RectF unknowRect = new RectF(
                    animParam.boundsRect.left,
                    animParam.boundsRect.bottom,
                    animParam.boundsRect.right,
                    animParam.boundsRect.bottom);
            switch (to) {
                case "left":
                    unknowRect = new RectF(
                            animParam.boundsRect.left,
                            animParam.boundsRect.top,
                            animParam.boundsRect.left,
                            animParam.boundsRect.bottom);
                    break;
                case "right":
                    unknowRect = new RectF(
                            animParam.boundsRect.right,
                            animParam.boundsRect.top,
                            animParam.boundsRect.right,
                            animParam.boundsRect.bottom);
                    break;
                case "top":
                    unknowRect = new RectF(
                            animParam.boundsRect.left,
                            animParam.boundsRect.top,
                            animParam.boundsRect.right,
                            animParam.boundsRect.top);
                    break;
                case "bottom":
                    break;
            }
            RectF property = getToRectF(animParam, unknowRect);
            // Edges run from the current bounds to the collapsed edge; for example, to = "left"
            // ends with right equal to boundsRect.left.
            Animator result = new Animator(
                    new FloatProperty("left", image, animParam.boundsRect.left, property.left),
                    new FloatProperty("top", image, animParam.boundsRect.top, property.top),
                    new FloatProperty("right", image, animParam.boundsRect.right, property.right),
                    new FloatProperty("bottom", image, animParam.boundsRect.bottom, property.bottom));
            result.durationNs = duration * MS_NS;
            result.interpolator = interpolator;
            result.delayNs = delay * MS_NS;
            return result;
        }
    }

    /**
     * Grows the image from a collapsed edge, named by the from attribute, out to its bounds.
     */
    public static class FromSideAnimation extends Animation {
        private String from = "bottom";

        @Override
        public Animation parse(Node node) {
            String side = node.attributes.get("from");
            if (side != null) from = side;
            return super.parse(node);
        }

        /**
         * Same edge-collapse rule as ToSideAnimation.getToRectF, used here for the start state.
         */
        private RectF getFromRectF(AnimParam animParam, RectF unknow) {
            if (unknow.width() <= 0) {
                RectF fromRectF2 = new RectF(animParam.boundsRect);
                float diff = Math.abs(animParam.boundsRect.left - unknow.left) - Math.abs(animParam.boundsRect.right - unknow.right);
                if (diff < 0)
                    fromRectF2.right = fromRectF2.left;
                else
                    fromRectF2.left = fromRectF2.right;
                return fromRectF2;
            } else if (unknow.height() <= 0) {
                RectF fromRectF2 = new RectF(animParam.boundsRect);
                float diff = Math.abs(animParam.boundsRect.top - unknow.top) - Math.abs(animParam.boundsRect.bottom - unknow.bottom);
                if (diff < 0)
                    fromRectF2.bottom = fromRectF2.top;
                else
                    fromRectF2.top = fromRectF2.bottom;
                return fromRectF2;
            } else {
                RectF fromRectF2 = new RectF(unknow);
                fromRectF2.inset(animParam.padding / animParam.screenWidth, animParam.padding / animParam.screenHeight);
                return fromRectF2;
            }
        }

        @Override
        public Animator prepare(Object image, AnimParam animParam) {
            RectF unknowRect = null;
            // default sits just before case "bottom" and falls into it, so unrecognised names
            // start from the bottom edge, as the default value does.
            switch (from) {
                case "left":
                    unknowRect = new RectF(
                            animParam.boundsRect.left,
                            animParam.boundsRect.top,
                            animParam.boundsRect.left,
                            animParam.boundsRect.bottom);
                    break;
                case "right":
                    unknowRect = new RectF(
                            animParam.boundsRect.right,
                            animParam.boundsRect.top,
                            animParam.boundsRect.right,
                            animParam.boundsRect.bottom);
                    break;
                case "top":
                    unknowRect = new RectF(
                            animParam.boundsRect.left,
                            animParam.boundsRect.top,
                            animParam.boundsRect.right,
                            animParam.boundsRect.top);
                    break;
                default:
                case "bottom":
                    unknowRect = new RectF(
                            animParam.boundsRect.left,
                            animParam.boundsRect.bottom,
                            animParam.boundsRect.right,
                            animParam.boundsRect.bottom);
            }
            RectF property = getFromRectF(animParam, unknowRect);
            Animator result = new Animator(
                    new FloatProperty("left", image, property.left, animParam.boundsRect.left),
                    new FloatProperty("top", image, property.top, animParam.boundsRect.top),
                    new FloatProperty("right", image, property.right, animParam.boundsRect.right),
                    new FloatProperty("bottom", image, property.bottom, animParam.boundsRect.bottom));
            result.durationNs = duration * MS_NS;
            result.interpolator = interpolator;
            result.delayNs = delay * MS_NS;
            return result;
        }
    }

    /**
     * Shrinks all four edges onto the centre point of the bounds; this class adds no attributes of
     * its own.
     */
    public static class ToCenterRectAnimation extends Animation {
        @Override
        public Animator prepare(Object image, AnimParam animParam) {
            RectF toRectF = new RectF(animParam.boundsRect.centerX(), animParam.boundsRect.centerY(), animParam.boundsRect.centerX(), animParam.boundsRect.centerY());
            Animator result = new Animator(
                    new FloatProperty("left", image, animParam.boundsRect.left, toRectF.left),
                    new FloatProperty("top", image, animParam.boundsRect.top, toRectF.top),
                    new FloatProperty("right", image, animParam.boundsRect.right, toRectF.right),
                    new FloatProperty("bottom", image, animParam.boundsRect.bottom, toRectF.bottom));
            result.durationNs = duration * MS_NS;
            result.interpolator = interpolator;
            result.delayNs = delay * MS_NS;
            // image must be an ImageDetail or the cast throws ClassCastException.
            // setStcikBounds(true) is called once here, at prepare time, not on each apply.
            ImageDetail img = (ImageDetail) image;
            img.setStcikBounds(true);
            return result;
        }
    }

    /**
     * Fades opacity from a fixed 0 up to the opacity in AnimParam; parse adds nothing to the
     * shared attributes.
     */
    public static class FromOpacityAnimation extends Animation {
        private float fromOpacity = 0f;

        @Override
        public Animation parse(Node node) {
            return super.parse(node);
        }

        @Override
        public Animator prepare(Object image, AnimParam animParam) {
            Animator result = new Animator(
                    new FloatProperty("opacity", image, fromOpacity, animParam.opacity));
            result.durationNs = duration * MS_NS;
            result.interpolator = interpolator;
            result.delayNs = delay * MS_NS;
            return result;
        }
    }

    /**
     * Fades from the opacity in AnimParam down to a fixed 0.
     */
    public static class ToOpacityAnimation extends Animation {
        private float toOpacity = 0f;

        @Override
        public Animation parse(Node node) {
            return super.parse(node);
        }

        @Override
        public Animator prepare(Object image, AnimParam animParam) {
            Animator result = new Animator(
                    new FloatProperty("opacity", image, animParam.opacity, toOpacity));
            result.durationNs = duration * MS_NS;
            result.interpolator = interpolator;
            result.delayNs = delay * MS_NS;
            return result;
        }
    }

    /**
     * Turns the image from the angles in AnimParam to the parsed toXAngle and toYAngle, and passes
     * flipAt to the image.
     */
    public static class ToAngleAnimation extends Animation {
        private float toXAngle = 0f;
        private float toYAngle = 0f;
        private float flipAt = 0f;

        @Override
        public Animation parse(Node node) {
            // Loops over every attribute key and ignores keys it does not know. Values go through
            // Float.valueOf, so a non-numeric value throws NumberFormatException, and a missing
            // key keeps its value of 0.
            java.util.Set<String> keys = node.attributes.keySet();
            for (String key : keys) {
                switch (key) {
                    case "toXAngle":
                        toXAngle = Float.valueOf(node.attributes.get(key));
                        break;
                    case "toYAngle":
                        toYAngle = Float.valueOf(node.attributes.get(key));
                        break;
                    case "flipAt":
                        flipAt = Float.valueOf(node.attributes.get(key));
                        break;
                }
            }
            return super.parse(node);
        }

        @Override
        public Animator prepare(Object image, AnimParam animParam) {
            // yAngle is listed first, so on each apply it is set before xAngle.
            Animator result = new Animator(
                    new FloatProperty("yAngle", image, animParam.yAngle, toYAngle),
                    new FloatProperty("xAngle", image, animParam.xAngle, toXAngle));
            result.durationNs = duration * MS_NS;
            result.interpolator = interpolator;
            result.delayNs = delay * MS_NS;
            // As in ToCenterRectAnimation, image must be an ImageDetail; flipAt is passed once
            // here and is not animated.
            ImageDetail detail = (ImageDetail) image;
            detail.setStcikBounds(true);
            detail.setFlipAt(flipAt);
            return result;
        }
    }
}
