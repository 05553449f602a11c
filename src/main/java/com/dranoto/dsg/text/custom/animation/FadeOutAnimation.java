package com.dranoto.dsg.text.custom.animation;

import com.dranoto.common.xml.Node;

/**
 * A DefaultAnimation whose fade runs from 1 to 0 over its interval unless the element gives its
 * own fade.
 */
public class FadeOutAnimation extends DefaultAnimation {

    @Override
    public Animation parse(Node node) {
        return super.parse(FadeInAnimation.withFade(node, 1f, 0f));
    }
}
