package com.dranoto.dsg.text.custom.animation;

import com.dranoto.common.xml.Node;

/**
 * A DefaultAnimation whose fade runs from 0 to 1 over its interval unless the element gives its
 * own fade.
 */
public class FadeInAnimation extends DefaultAnimation {

    @Override
    public Animation parse(Node node) {
        return super.parse(withFade(node, 0f, 1f));
    }

    /** Puts a fade element first among the children, so that one the element has wins. */
    static Node withFade(Node node, float start, float end) {
        Node fade = new Node();
        fade.name = "fade";
        fade.parent = node;
        fade.attributes.put("start", String.valueOf(start));
        fade.attributes.put("end", String.valueOf(end));
        node.childNodes.add(0, fade);
        return node;
    }
}
