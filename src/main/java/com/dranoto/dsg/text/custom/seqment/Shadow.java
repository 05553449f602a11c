/*
 * Holds a drop shadow's offset, blur radius and colour, filled from an XML node's attributes by
 * parse and read back through getters.
 */
package com.dranoto.dsg.text.custom.seqment;

import com.dranoto.common.xml.Node;

public class Shadow {
  private float dx;
  private float dy;
  private float radius;
  private int shadowColor;

  public float getRadius() {
    return radius;
  }

  public Shadow setRadius(float radius) {
    this.radius = radius;
    return this;
  }

  public float getDx() {
    return dx;
  }

  public Shadow setDx(float dx) {
    this.dx = dx;
    return this;
  }

  public float getDy() {
    return dy;
  }

  public Shadow setDy(float dy) {
    this.dy = dy;
    return this;
  }

  public int getShadowColor() {
    return shadowColor;
  }

  public Shadow setShadowColor(int shadowColor) {
    this.shadowColor = shadowColor;
    return this;
  }

  /**
   * Colour may be decimal or hex; both go through Long so ARGB values above Integer.MAX_VALUE fit,
   * e.g. "4278190080" or hex "FF000000" both become -16777216. If both keys appear, keySet order
   * decides which wins.
   */
  public Shadow parse(Node node) {
    for (String key : node.attributes.keySet()) {
      switch (key) {
        case "radius":
          this.radius = node.getFloatAttribute("radius");
          break;
        case "dx":
          this.dx = node.getFloatAttribute("dx");
          break;
        case "dy":
          this.dy = node.getFloatAttribute("dy");
          break;
        case "color":
          this.shadowColor = Long.valueOf(node.attributes.get(key)).intValue();
          break;
        case "colorHex":
          this.shadowColor = Long.valueOf(node.attributes.get(key), 16).intValue();
          break;
      }
    }
    return this;
  }
}
