package com.dranoto.dsg.text.custom.seqment;

import com.dranoto.common.xml.Node;

/**
 * A span of frame times, from start (inclusive) to end (exclusive), read from the start and end
 * attributes of an interval element. The default covers every time.
 */
public class Interval {
    private int start = 0;
    private int end = Integer.MAX_VALUE;

    public int getStart() {
        return start;
    }

    public int getDuration() {
        return end - start;
    }

    public boolean contains(int time) {
        return time >= start && time < end;
    }

    public Interval parse(Node node) {
        start = (int) node.getFloatAttribute("start", start);
        end = (int) node.getFloatAttribute("end", end);
        return this;
    }
}
