package com.dranoto.dsg.mmap.api.boom.image;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;

/**
 * One photo of a boom image film: the media-store row it comes from, its bitmaps at three sizes,
 * its place on the page and the animator moving it in each segment. Animations set left, top,
 * right, bottom, opacity, xAngle and yAngle by reflection.
 */
public class ImageDetail {
    public long id;
    public String path;
    public int width;
    public int height;
    public int orientation;
    public RectF interestArea;
    public int childIndex;
    public float flipAt;
    public float currentOpacity = 1f;
    public float currentXAngle;
    public float currentYAngle;

    private RectF boundsRectF = new RectF();
    private final RectF currentTargetRectF = new RectF();
    private boolean stickBounds;
    private final Map<BoomImageEngine.Segment, Animation.Animator> animators = new HashMap<>();
    private BitmapImageTexture micro;
    private BitmapImageTexture mini;
    private BitmapImageTexture decoded;

    /** Width over height as shown, after the EXIF rotation; 1 when the size is unknown. */
    public float getAspectRatio() {
        if (width <= 0 || height <= 0) {
            return 1f;
        }
        return orientation == 90 || orientation == 270 ? (float) height / width : (float) width / height;
    }

    public RectF getBoundsRectF() {
        return boundsRectF;
    }

    /** New bounds also move the image there, unless an animation holds it to its own rectangle. */
    public void setBoundsRectF(RectF boundsRectF) {
        this.boundsRectF = boundsRectF;
        if (!stickBounds) {
            currentTargetRectF.set(boundsRectF);
        }
    }

    public void setStcikBounds(boolean stickBounds) {
        this.stickBounds = stickBounds;
    }

    public RectF getCurrentTrargetRectf() {
        return currentTargetRectF;
    }

    public void setLeft(float left) {
        currentTargetRectF.left = left;
    }

    public void setTop(float top) {
        currentTargetRectF.top = top;
    }

    public void setRight(float right) {
        currentTargetRectF.right = right;
    }

    public void setBottom(float bottom) {
        currentTargetRectF.bottom = bottom;
    }

    public void setOpacity(float opacity) {
        currentOpacity = opacity;
    }

    public void setXAngle(float xAngle) {
        currentXAngle = xAngle;
    }

    public void setYAngle(float yAngle) {
        currentYAngle = yAngle;
    }

    public void setFlipAt(float flipAt) {
        this.flipAt = flipAt;
    }

    public Animation.Animator getCurrentAnimator(BoomImageEngine.Segment segment) {
        return animators.get(segment);
    }

    public void setCurrentAnimator(Animation.Animator animator, BoomImageEngine.Segment segment) {
        animators.put(segment, animator);
    }

    public void setMicroImage(Bitmap bitmap) {
        micro = new BitmapImageTexture(bitmap);
    }

    public void setMiniImage(Bitmap bitmap) {
        mini = new BitmapImageTexture(bitmap);
    }

    public void setDecodedImage(Bitmap bitmap) {
        decoded = new BitmapImageTexture(bitmap);
    }

    /** The largest of the decoded, mini and micro images that has been loaded. */
    public BitmapImageTexture getBiggerBitmap() {
        if (decoded != null && decoded.getBitmap() != null) {
            return decoded;
        }
        if (mini != null && mini.getBitmap() != null) {
            return mini;
        }
        return micro != null ? micro : new BitmapImageTexture(null);
    }

    /** Makes the texture of the decoded image, if it has been loaded. */
    public void createDecodedImageIexture() {
        if (decoded != null && decoded.getImageTexture() == null) {
            ImageTexture texture = new ImageTexture();
            texture.create(decoded.getBitmap());
            decoded.setImageTexture(texture);
        }
    }

    /** Drops the smaller images once a bigger one is there. */
    public void releaseOthers() {
        BitmapImageTexture bigger = getBiggerBitmap();
        if (bigger != micro) {
            micro = null;
        }
        if (bigger != mini && bigger == decoded) {
            mini = null;
        }
    }

    public void release() {
        micro = null;
        mini = null;
        decoded = null;
        animators.clear();
    }
}
