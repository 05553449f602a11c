/*
 * Loads a tree of drawable segments from XML and draws the segments that are active at a given
 * frame onto a canvas. A loader builds a parser over a stream, raw resource or file path, turns it
 * into a Node tree and hands the root to parse, which fills this segment's source, blend mode,
 * interval, rectangles, animations and child segments. During onDraw each segment first recomputes
 * its target and pan rectangles, then draws either through its first active animation or directly,
 * then recurses into children whose interval contains the frame. The nested RectFEx, Rotation and
 * Point2D hold normalized placement data and interpolate between two states for animations.
 */
package com.dranoto.dsg.text.custom.seqment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;

import com.dranoto.dsg.text.custom.animation.Animation;
import com.dranoto.common.xml.Node;
import com.dranoto.dsg.text.custom.xml.XmlParse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Seqment implements CustomTextConstant {
  private static final String TAG = Seqment.class.getSimpleName();
  /**
   * -1 means no bitmap source; canDraw then depends on resourceId alone.
   */
  private int sourceId = -1;
  private String resourceId = null;
  private Interval interval = new Interval();
  private RectFEx target = RectFEx.createDefault();
  /**
   * Stays null unless a panTarget element or setter supplies one; calculateRect and onDraw
   * tolerate null.
   */
  private RectFEx panTarget;

  private List<Animation> animations = new ArrayList<>();
  private List<Seqment> seqments = new ArrayList<>();

  /**
   * Passed unchanged to Utils.drawBitmap on the default draw path; 1.0 unless setSourceZoom
   * changes it.
   */
  private float sourceZoom = 1.0f;

  /**
   * Shared with every animation of this segment through onDraw, so a blend mode parsed here also
   * applies to animated draws.
   */
  protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public Seqment() {
  }

  public Interval getInterval() {
    return interval;
  }

  public Seqment setInterval(Interval interval) {
    this.interval = interval;
    return this;
  }

  public RectFEx getTarget() {
    return target;
  }

  public Seqment setTarget(RectFEx target) {
    this.target = target;
    return this;
  }

  public Seqment setPanTarget(RectFEx target) {
    this.panTarget = target;
    return this;
  }

  public List<Animation> getAnimations() {
    return animations;
  }

  public Seqment setAnimations(List<Animation> animations) {
    this.animations = animations;
    return this;
  }

  public List<Seqment> getSeqments() {
    return seqments;
  }

  public Seqment setSeqments(List<Seqment> seqments) {
    this.seqments = seqments;
    return this;
  }

  public int getSourceId() {
    return sourceId;
  }

  public Seqment setSourceId(int sourceId) {
    this.sourceId = sourceId;
    return this;
  }

  public String getResourceId() {
    return resourceId;
  }

  public Seqment setResourceId(String resourceId) {
    this.resourceId = resourceId;
    return this;
  }

  /**
   * Draws this segment and then its active children; the caller decides whether this segment's own
   * interval applies.
   */
  public void onDraw(BitmapCollection bitmaps, int frame, Canvas canvas, float prop) {
    // Returning here also skips every child, so an out-of-range sourceId hides the whole subtree.
    if (sourceId >= bitmaps.getSourcesSize()) {
      return;
    }
    boolean defaultDrawn = false;
    // A segment with neither a source nor a resource draws nothing itself but still reaches the
    // child loop below.
    if (canDraw()) {
      Bitmap bitmap = bitmaps.getBitmap(this);
      // Rectangles are refreshed before any animation runs, so animations and the default draw
      // both see this frame's computed rects.
      calculateRect(bitmap, canvas);
      defaultDrawn = true;
      for (Animation animation : animations) {
        if (animation.getInterval().contains(frame)) {
          defaultDrawn = false;
          animation.onDraw(this, bitmaps, frame, canvas, prop, paint);
          // only the first active animation draws this segment
          break;
        }
      }
      // Reached only when no animation's interval contains the frame.
      if (defaultDrawn) {
        Utils.drawBitmap(
          canvas,
          bitmaps.getBitmap(this),
          Utils.createRect(canvas, target),
          Utils.createRect(canvas, panTarget),
          paint,
          prop,
          sourceZoom,
          true,
          bitmaps.getSourceDescription(this)
        );
      }
    }
    // Children are tested against the frame here rather than in their own onDraw.
    for (Seqment seqment : seqments) {
      if (seqment.getInterval().contains(frame))
        seqment.onDraw(bitmaps, frame, canvas, prop);
    }
  }

  private void calculateRect(Bitmap bitmap, Canvas canvas) {
    if (target != null) {
      // No related rectangle is passed, so a RELATED_SEGMENT target keeps whatever rect it had
      // before.
      target.calculate(bitmap, canvas, null);
    }
    if (panTarget != null) {
      panTarget.calculate(bitmap, canvas, null);
    }
  }

  public boolean canDraw() {
    return sourceId >= 0 || resourceId != null;
  }

  public RectEx getTarget(Canvas canvas) {
    return Utils.createRect(canvas, target);
  }


  /**
   * Returns null on parse or I/O failure; the caller's stream is closed once the tree has been
   * parsed.
   */
  public static Seqment loadSeqment(InputStream in) {
    try {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      XmlPullParser parser = factory.newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      parser.setInput(in, null);
      XmlParse xmlParse = new XmlParse(parser);
      Node rootNode = xmlParse.parse();
      Seqment seqment = new Seqment();
      seqment.parse(rootNode);
      in.close();
      return seqment;
    } catch (XmlPullParserException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Reads a raw resource by id; the finally block closes it whether parsing succeeds or throws.
   */
  public static Seqment loadSeqment(Context context, int id) {
    try {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      XmlPullParser parser = factory.newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      InputStream in = context.getResources().openRawResource(id);
      try {
        parser.setInput(in, null);
        XmlParse xmlParse = new XmlParse(parser);
        Node rootNode = xmlParse.parse();
        Seqment seqment = new Seqment();
        seqment.parse(rootNode);
        return seqment;
      } finally {
        in.close();
      }
    } catch (XmlPullParserException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * The id is used as a file path; a missing file raises FileNotFoundException, an IOException, so
   * the result is null.
   */
  public static Seqment loadSeqment(Context context, String id) {
    try {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      XmlPullParser parser = factory.newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      File file = new File(id);
      FileInputStream fileInputStream = new FileInputStream(file);
      try {
        parser.setInput(fileInputStream, null);
        XmlParse xmlParse = new XmlParse(parser);
        Node rootNode = xmlParse.parse();
        Seqment seqment = new Seqment();
        seqment.parse(rootNode);
        return seqment;
      } finally {
        fileInputStream.close();
      }
    } catch (XmlPullParserException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Attributes set this segment's own values; children replace interval, target and panTarget but
   * append to animations and child segments, so parsing twice into one instance duplicates those
   * lists. A non-integer sourceId throws NumberFormatException.
   */
  public Seqment parse(Node node) {
    for (String key : node.attributes.keySet()) {
      switch (key) {
        case "sourceId":
          this.setSourceId(Integer.valueOf(node.attributes.get(key)));
          break;
        case "resourceId":
          this.setResourceId(node.attributes.get(key));
          break;
        case "blendMode":
          PorterDuffXfermode xferMode;
          // Any value other than 1 to 4, including an unlisted number, falls through to ADD.
          switch (node.attributes.get(key)) {
            case "1":
              xferMode = new PorterDuffXfermode(PorterDuff.Mode.DARKEN);
              break;
            case "3":
              xferMode = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
              break;
            case "2":
              xferMode = new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN);
              break;
            case "4":
              xferMode = new PorterDuffXfermode(PorterDuff.Mode.OVERLAY);
              break;
            default:
              xferMode = new PorterDuffXfermode(PorterDuff.Mode.ADD);
              break;
          }
          paint.setXfermode(xferMode);
          break;
      }
    }

    for (Node childNode : node.childNodes) {
      Log.d(TAG, "parse: " + childNode.name);

      // Unknown element names are ignored.
      switch (childNode.name) {
        case "interval":
          this.setInterval(new Interval().parse(childNode));
          break;
        case "target":
          this.setTarget(RectFEx.createDefault().parse(childNode));
          break;
        case "panTarget":
          this.setPanTarget(RectFEx.createDefault().parse(childNode));
          break;
        case "animation":
          this.getAnimations().add(Animation.create(childNode));
          break;
        case "seqment":
          this.getSeqments().add(new Seqment().parse(childNode));
          break;
        case "textSegment":
          // A textSegment goes into the same child list as a plain seqment and is drawn by the
          // same recursion.
          this.getSeqments().add(new TextSegment().parse(childNode));
          break;
        default:
          break;
      }
    }
    return this;
  }

  /**
   * Pairs a rectangle with a rotation; getTarget(Canvas) returns one built by Utils.createRect.
   */
  public static class RectEx {
    private RectF rect;

    private Rotation rotation = new Rotation();

    public RectEx(RectF rect, Rotation rotation) {
      this.rect = rect;
      this.rotation = rotation;
    }

    public RectF getRect() {
      return rect;
    }

    public RectEx setRect(RectF rect) {
      this.rect = rect;
      return this;
    }

    public Rotation getRotation() {
      return rotation;
    }

    public RectEx setRotation(Rotation rotation) {
      this.rotation = rotation;
      return this;
    }
  }

  public float getSourceZoom() {
    return sourceZoom;
  }

  public void setSourceZoom(float sourceZoom) {
    this.sourceZoom = sourceZoom;
  }

  /**
   * Keeps the parsed rectangle in original and an optional computed rect; getRect falls back to
   * original whenever rect is null.
   */
  public static class RectFEx {
    private String type = "NORMAL";
    private RectF rect;
    private RectF original;
    private Rotation rotation = new Rotation();

    private RectFEx() {
    }

    /**
     * Copies original and rotation only, so the copy's type is NORMAL and its rect is null.
     */
    private RectFEx(RectFEx ex) {
      original = new RectF(ex.original);
      rotation = new Rotation(ex.rotation);
    }

    public RectF getRect() {
      return rect == null ? original : rect;
    }

    public RectFEx setRect(RectF rect) {
      this.rect = rect;
      return this;
    }

    /**
     * Recomputes rect from original according to type; NORMAL and unknown types clear rect so
     * getRect returns original.
     */
    public void calculate(Bitmap bitmap, Canvas canvas, RectFEx target) {
      switch (type){
        // Original is read as fractions of the related rect: for r = (100,50,300,250) and original
        // = (0.5,0,1,0.5) the result is (200,50,300,150). With a null target rect is left
        // unchanged.
        case "RELATED_SEGMENT":
          if (target != null) {
            RectF r = target.getRect();
            this.rect = new RectF(
                r.left + original.left * r.width(),
                r.top + original.top * r.height(),
                r.left + original.right * r.width(),
                r.top + original.bottom * r.height());
          }
          break;
        case "FIT_SMALL":
          if (bitmap != null) {
            RectEx rect = Utils.createRect(canvas, original, rotation);
            this.rect = new RectF();
            // Compares width/height ratios; when the bitmap is at least as wide, top and bottom
            // are kept and the width is recomputed around the centre, otherwise left and right are
            // kept and the height is recomputed.
            if (bitmap.getWidth() * 1.0f / bitmap.getHeight() >= rect.getRect().width() * 1.0f / rect.getRect().height()){
              // Example: bitmap 200x100, rect height 300, canvas width 1000 gives dx =
              // 200*300/100/1000 = 0.6, so with centerX 0.5 left becomes 0.2 and right 0.8.
              float dx = bitmap.getWidth() * 1.0f * rect.getRect().height() / bitmap.getHeight() / canvas.getWidth();
              this.rect.top = original.top;
              this.rect.bottom = original.bottom;
              this.rect.left = original.centerX() - dx / 2.0f;
              this.rect.right = original.centerX() + dx / 2.0f;
            } else {
              float dy = bitmap.getHeight() * 1.0f * rect.getRect().width() / bitmap.getWidth() /canvas.getHeight();
              this.rect.left = original.left;
              this.rect.right = original.right;
              this.rect.top = original.centerY() - dy / 2.0f;
              this.rect.bottom = original.centerY() + dy / 2.0f;
            }
            Log.d(TAG, "calculate: " +type + " " + original + " "+ rect + " "+ bitmap.getWidth() + " " + bitmap.getHeight() + " " + canvas.getWidth() + " " + canvas.getHeight());
          }
          break;
        case "NORMAL":
        default:
          rect = null;
          break;
      }
    }

    public Rotation getRotation() {
      return rotation;
    }

    public RectFEx setRotation(Rotation rotation) {
      this.rotation = rotation;
      return this;
    }

    public String getType() {
      return type;
    }

    public RectFEx setType(String type) {
      this.type = type;
      return this;
    }

    /**
     * Default covers the full unit square, (0,0,1,1), with a zero rotation.
     */
    public static RectFEx createDefault() {
      RectFEx instance = new RectFEx();
      instance.original = new RectF(0, 0, 1, 1);
      instance.rotation = new Rotation();
      return instance;
    }

    public static RectFEx createCopy(RectFEx target) {
      if (target != null) {
        return new RectFEx(target);
      }
      return createDefault();
    }

    /**
     * Interpolates original and rotation linearly: start left 0, end left 0.4, prop 0.25 gives
     * 0.1. A null end returns the start instance itself, and a null start returns null. The
     * result's type is NORMAL.
     */
    public static RectFEx createAnimated(RectFEx start, RectFEx end, float prop) {
      if (start != null) {
        if (end != null) {
          RectFEx instance = new RectFEx();
          instance.original = new RectF(
            start.original.left + (end.original.left - start.original.left) * prop,
            start.original.top + (end.original.top - start.original.top) * prop,
            start.original.right + (end.original.right - start.original.right) * prop,
            start.original.bottom + (end.original.bottom - start.original.bottom) * prop
          );
          instance.rotation = Rotation.createAnimated(start.getRotation(), end.getRotation(), prop);
          return instance;
        } else {
          return start;
        }
      } else {
        return null;
      }
    }

    /**
     * Two passes make rotationZ override the shorthand rotation attribute whatever order the keys
     * come in; a nested rotation element is parsed last and overrides both.
     */
    public RectFEx parse(Node node) {
      for (String key : node.attributes.keySet()) {
        switch (key) {
          case "left":
            original.left = node.getFloatAttribute(key);
            break;
          case "top":
            original.top = node.getFloatAttribute(key);
            break;
          case "right":
            original.right = node.getFloatAttribute(key);
            break;
          case "bottom":
            original.bottom = node.getFloatAttribute(key);
            break;
          case "type":
            type = node.getStringAttribute(key);
            break;
          case "rotation":
            rotation.setZ(node.getFloatAttribute(key));
            break;
        }
      }
      for (String key : node.attributes.keySet()) {
        switch (key) {
          case "rotationX":
            rotation.setX(node.getFloatAttribute(key));
            break;
          case "rotationY":
            rotation.setY(node.getFloatAttribute(key));
            break;
          case "rotationZ":
            rotation.setZ(node.getFloatAttribute(key));
            break;
          case "rotationPivotX":
            rotation.getPivot().setX(node.getFloatAttribute(key));
            break;
          case "rotationPivotY":
            rotation.getPivot().setY(node.getFloatAttribute(key));
            break;
        }
      }
      for (Node childNode : node.childNodes) {
        switch (childNode.name) {
          case "rotation":
            rotation.parse(childNode);
            break;
        }
      }
      return this;
    }

    /**
     * Expects at least two elements; only the first two are used.
     */
    public static RectFEx createAnimated(RectFEx[] rects, float prop) {
      return createAnimated(rects[0], rects[1], prop);
    }

    @Override
    public String toString() {
      return "RectFEx{" +
        "type='" + type + '\'' +
        ", original=" + original +
        ", rect=" + rect +
        ", rotation=" + rotation +
        '}';
    }
  }

  /**
   * Coordinates are zero unless set; Rotation uses one as a pivot, defaulting to the centre
   * (0.5,0.5).
   */
  public static class Point2D {
    private float x;
    private float y;

    public Point2D() {
    }

    public Point2D(float x, float y) {
      this.x = x;
      this.y = y;
    }

    public Point2D(Point2D point2D) {
      this.x = point2D.getX();
      this.y = point2D.getY();
    }

    public float getX() {
      return x;
    }

    public Point2D setX(float x) {
      this.x = x;
      return this;
    }

    public float getY() {
      return y;
    }

    public Point2D setY(float y) {
      this.y = y;
      return this;
    }

    public Point2D parse(Node node) {
      for (String key : node.attributes.keySet()) {
        switch (key) {
          case "x":
            this.x = node.getFloatAttribute(key);
            break;
          case "y":
            this.y = node.getFloatAttribute(key);
            break;
        }
      }

      Log.d(TAG, "parse: " + this);
      return this;
    }

    /**
     * Linear interpolation per axis; prop 0 yields start's values and prop 1 yields end's.
     */
    public static Point2D createAnimated(Point2D start, Point2D end, float prop) {
      Point2D point2D = new Point2D();
      point2D.setX(start.getX() + (end.getX() - start.getX()) * prop);
      point2D.setY(start.getY() + (end.getY() - start.getY()) * prop);
      return point2D;
    }

    @Override
    public String toString() {
      return "Point2D{" +
        "x=" + x +
        ", y=" + y +
        '}';
    }
  }

  public static class Rotation {
    private float x;
    private float y;
    private float z;

    private Point2D pivot = new Point2D(0.5f, 0.5f);

    public Rotation() {
    }

    /**
     * A null source pivot keeps the default centre pivot instead of sharing null.
     */
    public Rotation(Rotation rotation) {
      this.x = rotation.getX();
      this.y = rotation.getY();
      this.z = rotation.getZ();
      if (rotation.getPivot() != null) {
        this.pivot = new Point2D(rotation.getPivot());
      }
    }

    public float getX() {
      return x;
    }

    public Rotation setX(float x) {
      this.x = x;
      return this;
    }

    public float getY() {
      return y;
    }

    public Rotation setY(float y) {
      this.y = y;
      return this;
    }

    public float getZ() {
      return z;
    }

    public Rotation setZ(float z) {
      this.z = z;
      return this;
    }

    public Point2D getPivot() {
      return pivot;
    }

    public Rotation setPivot(Point2D pivot) {
      this.pivot = pivot;
      return this;
    }

    /**
     * The pivotX and pivotY attributes are applied first, then a nested pivot element can override
     * them.
     */
    public Rotation parse(Node node) {
      for (String key : node.attributes.keySet()) {
        switch (key) {
          case "x":
            this.x = node.getFloatAttribute(key);
            break;
          case "y":
            this.y = node.getFloatAttribute(key);
            break;
          case "z":
            this.z = node.getFloatAttribute(key);
            break;
          case "pivotX":
            this.pivot.setX(node.getFloatAttribute(key));
            break;
          case "pivotY":
            this.pivot.setY(node.getFloatAttribute(key));
            break;
        }
      }
      for (Node childNode : node.childNodes) {
        switch (childNode.name) {
          case "pivot":
            this.pivot.parse(childNode);
            break;
        }
      }
      return this;
    }

    /**
     * Interpolates all three angles and the pivot with the same prop, returning a new Rotation.
     */
    public static Rotation createAnimated(Rotation start, Rotation end, float prop) {
      Log.d(TAG, "createAnimated: " + start + end + " " + prop);
      Rotation rotation = new Rotation();
      rotation.setX(start.getX() + (end.getX() - start.getX()) * prop);
      rotation.setY(start.getY() + (end.getY() - start.getY()) * prop);
      rotation.setZ(start.getZ() + (end.getZ() - start.getZ()) * prop);
      rotation.setPivot(Point2D.createAnimated(start.getPivot(), end.getPivot(), prop));
      return rotation;
    }

    @Override
    public String toString() {
      return "Rotation{" +
        "x=" + x +
        ", y=" + y +
        ", z=" + z +
        ", pivot=" + pivot +
        '}';
    }
  }

  /**
   * Collects depth-first, this segment's id before its children's; duplicates are kept.
   */
  public List<String> getResourceIdList(){
    List<String> resourceIdList = new ArrayList<>();
    if (this.resourceId != null) {
      resourceIdList.add(this.resourceId);
    }
    for (Seqment seqment : seqments) {
      resourceIdList.addAll(seqment.getResourceIdList());
    }
    return resourceIdList;
  }

  public RectFEx getPanTarget() {
    return panTarget;
  }
}
