package com.dranoto.dsg.text.custom.animation;

/**
 * Moves the segment from its start target to its end target over the interval, as
 * DefaultAnimation reads them.
 */
public class TargetRectAnimation extends DefaultAnimation {
}
