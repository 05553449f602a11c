/*
 * A transition to a target layout: per-slot remove, add and change animations keyed by child
 * index, plus optional alternative transitions. parse fills the remove and add maps and the nested
 * alternatives from XML, and the add* methods fill the same maps in code, returning this for
 * chaining. getNextPossibleChanges expands a change into the variants that Layout.getPossibles
 * evaluates. The duration and delay getters report the largest value in a map.
 */
package com.dranoto.dsg.mmap.api.boom.image;

import com.dranoto.common.xml.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayoutChange {// next layout

	private final static String TAG = LayoutChange.class.getName();
	/**
	 * Keys are child slot indices of the target layout.
	 */
	public Map<Integer, Animation> removeAnimations = new HashMap<Integer, Animation>();
	public Map<Integer, Animation> addAnimations = new HashMap<Integer, Animation>();
	/**
	 * parse never fills this map; only addChangeAnimation does.
	 */
	public Map<Integer, Animation> changeAnimations = new HashMap<Integer, Animation>();
	public List<LayoutChange> possibleChanges = new ArrayList<LayoutChange>();

	public LayoutChange addRemoveAnimation(int idx, Animation animation) {
		removeAnimations.put(idx, animation);
		return this;
	}

	public LayoutChange addAddAnimation(int idx, Animation animation) {
		addAnimations.put(idx, animation);
		return this;
	}

	public LayoutChange addChangeAnimation(int idx, Animation animation) {
		changeAnimations.put(idx, animation);
		return this;
	}

	public LayoutChange addPossibleChanges(LayoutChange changes) {
		possibleChanges.add(changes);
		return this;
	}

	/**
	 * With no alternatives, the change itself is the only variant. Otherwise, if it removes slots,
	 * a new change comes first, sharing the same Animation objects in its remove and add maps but
	 * holding no change animations or alternatives. The alternatives follow, and the outer change
	 * itself is left out. Example: a change that removes slot 0 and has two alternatives yields 3
	 * variants.
	 */
	public List<LayoutChange> getNextPossibleChanges() {
		List<LayoutChange> ret = new ArrayList<LayoutChange>();

		if (possibleChanges.isEmpty()) {
			ret.add(this);
		} else {
			if (!removeAnimations.isEmpty()) {
				LayoutChange dropFirst = new LayoutChange();
				for (Integer idx : removeAnimations.keySet()) {
					dropFirst.removeAnimations.put(idx,
							removeAnimations.get(idx));
				}
				for (Integer idx : addAnimations.keySet()) {
					dropFirst.addAnimations.put(idx, addAnimations.get(idx));
				}
				ret.add(dropFirst);
			}
			ret.addAll(possibleChanges);
		}

		return ret;
	}

	/**
	 * A missing or non-numeric "index" throws NumberFormatException, and a repeated index replaces
	 * the earlier animation.
	 */
	public LayoutChange parse(Node root) {
		for (Node node : root.childNodes) {
			switch (node.name) {
			case "removeAnimations":
				for (Node child : node.childNodes) {
					removeAnimations
							.put(Integer.valueOf(child.attributes.get("index")),
									Animation.parse(child,
											child.attributes.get("type")));
				}
				break;
			case "addAnimations":
				for (Node child : node.childNodes) {
					addAnimations.put(
							Integer.valueOf(child.attributes.get("index")),
							Animation.parse(child,
									child.attributes.get("type")));
				}
				break;
			case "possibleChanges":
				for (Node child : node.childNodes) {
					possibleChanges.add(new LayoutChange().parse(child));
				}
				break;
			default:
				break;
			}
		}

		return this;
	}

	@Override
	public String toString() {
		return "LayoutChange [removeAnimations=" + removeAnimations
				+ ", addAnimations=" + addAnimations + ", changeAnimations="
				+ changeAnimations + ", possibleChanges=" + possibleChanges
				+ "]";
	}

	/**
	 * Largest add duration; 0 when there are no add animations.
	 */
	public long getAddAnimationDuration() {
		long i = 0;
		for (Animation animation : addAnimations.values()) {
			if (animation.duration > i) {
				i = animation.duration;
			}

		}
		return i;

	}

	public long getRemoveAnimationDuration() {
		long i = 0;
		for (Animation animation : removeAnimations.values()) {
			if (animation.duration > i) {
				i = animation.duration;
			}

		}
		return i;

	}

	/**
	 * Largest add delay rather than a sum; 0 when there are no add animations.
	 */
	public long getAddAnimationDelay() {
		long i = 0;
		for (Animation animation : addAnimations.values()) {
			if (animation.delay > i) {
				i = animation.delay;
			}

		}
		return i;
	}
}
