/*
 * Describes a layout tree parsed from XML: normalized bounds, child slots, a start animation and,
 * keyed by target layout id, the LayoutChange transitions allowed from it. Layouts are looked up
 * through the static REGISTRY (by id) and REGISTRY_BY_NUMBER (by size). The shown code only reads
 * these maps, so they must be filled before any lookup. getNextRandomLayoutAndLayoutChange turns
 * image aspect ratios into candidate (target id, change, arrangement) triples through getPossibles
 * and ArrangementUtil. It then filters and sorts them, picks one at random, and writes the
 * image-to-slot assignment into the caller's output map and list.
 */
package com.dranoto.dsg.mmap.api.boom.image;

import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.dranoto.common.xml.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Layout {

	private static final String TAG = Layout.class.getSimpleName();

	/**
	 * getStartAnimation dereferences this without a null check, and getStartAnimationDuration
	 * reads it on every child, so it must be set before either call.
	 */
	public Animation startAnimation;

	public Layout setStartAnimation(Animation startAnimation) {
		this.startAnimation = startAnimation;
		return this;
	}

	/**
	 * Builds the animator parameters from the inset bounds, a constant 1, the display size and the
	 * dp padding converted to pixels.
	 */
	public Animation.Animator getStartAnimation(final Object target,int width,int height, DisplayMetrics dm) {
		return startAnimation.prepare(target, new Animation.AnimParam(getBoundsRectF(width, height),1,width, height,getPaddingPx(dm)));
	}

	public static Layout getLayoutByName(String id) {
		return REGISTRY.get(id);
	}
	/**
	 * Returns null for a size that has no entry.
	 */
	public static List<Layout> getLayoutListBySize(int max) {
		return REGISTRY_BY_NUMBER.get(max);
	}
	
	public String id = "";
	/**
	 * Fractions of the display size; the default 0..1 covers the whole display, and getAspectRatio
	 * scales it back by dw and dh.
	 */
	private RectF boundsRect = new RectF(0, 0, 1, 1);
	public long endAnimationDelay = 0;
	public float padding = 4;
	
	/**
	 * The position in this list is the slot index used as the key in LayoutChange animation maps
	 * and in arrangement results.
	 */
	public List<Layout> childern = new ArrayList<Layout>();
	/**
	 * Keyed by the target layout's id, taken from each child's "for" attribute.
	 */
	public Map<String,LayoutChange> nextPossibleLayouts = new HashMap<String,LayoutChange>();

	/**
	 * Reads the id and endAnimationDelay attributes, then the child elements; unknown names are
	 * ignored and child layouts are parsed recursively. A later transition with the same "for"
	 * replaces an earlier one, and a non-numeric delay throws NumberFormatException.
	 */
	public Layout parse(Node root) {
		for(String a_key:root.attributes.keySet())
		{
			switch (a_key) {
			case "id":
				id = root.attributes.get(a_key);
				break;
			case "endAnimationDelay":
				endAnimationDelay = Long.valueOf(root.attributes.get(a_key));
				break;
			default:
				break;
			}
		}
		
		for (Node node : root.childNodes) {
			switch (node.name) {
			case "startAnimation":
				startAnimation = Animation.parse(node,node.attributes.get("type"));
				break;
			case "boundsRect":
				boundsRect = Utils.createRectF(node);
				break;
			case "childern":
				for (Node child : node.childNodes) {
					childern.add(new Layout().parse(child));
				}
				break;
			case "nextPossibleLayouts":
				for (Node child : node.childNodes) {
					nextPossibleLayouts.put(child.attributes.get("for"), new LayoutChange().parse(child));
				}

				break;
			default:
				break;
			}
		}

		return this;
	}
	
	/**
	 * Copies every transition of the argument into this layout, overwriting entries with the same
	 * target id; the argument's map is only read.
	 */
	public void merge(Layout dst){
		for (String lk:dst.nextPossibleLayouts.keySet()) {
			nextPossibleLayouts.put(lk, dst.nextPossibleLayouts.get(lk));
		}
	}

	/**
	 * Tries to fit the images into all children at once, since both the target list and the full
	 * list are childern.
	 */
	public ArrangementUtil.Arrangement canAddToLayout(float ratios[], int dw,
			int dh) {
		ArrangementUtil.Arrangement ret = ArrangementUtil.possibleArrangement(
				ratios, dw, dh, childern, childern,id);
		Log.i(TAG, String.format("::canAddToLayout: %s", ret));
		return ret;
	}

	/**
	 * Works on a copy, so boundsRect stays unchanged; the 4-pixel inset becomes a fraction, e.g.
	 * dw=1080 moves each side in by 4/1080 ≈ 0.0037.
	 */
	public RectF getBoundsRectF(int dw, int dh) {
		RectF ret = new RectF(boundsRect);
		ret.inset(4f/dw, 4f/dh);
		return ret;
	}

	/**
	 * Example: bounds 0.5 wide and 0.25 tall on 1080×1920 gives 540/480 = 1.125.
	 */
	public float getAspectRatio(int dw, int dh) {
		float left = boundsRect.width() * dw;
		float top = boundsRect.height() * dh;
		return left / top;
	}

	/**
	 * A candidate transition; the order comes entirely from the arrangement's compareTo.
	 */
	private static class Possible implements Comparable<Possible> {
		public Possible(String id, LayoutChange change,
				ArrangementUtil.Arrangement arrangement) {
			super();
			this.id = id;
			this.change = change;
			this.arrangement = arrangement;
		}

		String id;
		LayoutChange change;
		ArrangementUtil.Arrangement arrangement;

		@Override
		public int compareTo(Possible another) {
			return arrangement.compareTo(another.arrangement);
		}

		@Override
		public String toString() {
			return "Possible [id=" + id + ", change=" + change
					+ ", arrangement=" + arrangement + "]";
		}

	}

	/**
	 * 
	 * @param images
	 *            in
	 * @param dw
	 *            in
	 * @param dh
	 *            in
	 * @param detailsByIndex
	 *            out
	 * @param remainingDetails
	 *            out
	 * @param changeMode
	 *            in
	 * @return the chosen layout id and its {@link LayoutChange}, or null
	 */
	public Object[] getNextRandomLayoutAndLayoutChange(
			final List<ImageDetail> images, int dw, int dh,
			Map<Integer, ImageDetail> detailsByIndex,
			List<ImageDetail> remainingDetails,ChangeMode changeMode) {

		Log.i(TAG,
				String.format("::getNextRandomLayoutAndLayoutChange: %s",
						changeMode));
		// ratios[i] belongs to images.get(i); arrangement values are indices into images.
		int i = 0;
		final int n = images.size();
		final float ratios[] = new float[n];
		for (ImageDetail detail : images) {
			ratios[i++] = detail.getAspectRatio();
		}

		List<Possible> possibles = new ArrayList<Layout.Possible>();
		Map<LayoutChange, ArrangementUtil.Arrangement> arrangements;
		switch (changeMode) {
		
		// Keeps this layout as the target and evaluates the transition stored under its own id.
		case SAME_LAYOUT:
			// piece same layout
			Layout ownLayout = REGISTRY.get(id);
			arrangements = ownLayout.getPossibles(
					ratios, dw, dh, nextPossibleLayouts.get(id), changeMode);
			if (!arrangements.isEmpty()) {
				for (LayoutChange layoutChange : arrangements.keySet()) {
					possibles.add(new Possible(id, layoutChange, arrangements
							.get(layoutChange)));
				}
			}
			break;
		// Walks the sorted target ids cyclically, starting after the current id and skipping
		// layouts with more children than images. indexOf gives -1 for an absent id, so the walk
		// then starts at index 0. With keys [a, b, c] and id b, it tries c, then a, then b.
		case NEXT_LAYOUT:
			ArrayList<String> keys = new ArrayList<String>(
					nextPossibleLayouts.keySet());
			Collections.sort(keys);
			String k = id;
			Layout nextLayout = null;
			do {
				int idx = keys.indexOf(k) + 1;
				if (idx < keys.size()) {
					k = keys.get(idx);
				} else {
					k = keys.get(0);
				}
				nextLayout = REGISTRY.get(k);
			} while (nextLayout.childern.size() > images.size());

			Log.i(TAG, String
					.format("::getNextRandomLayoutAndLayoutChange: %s %s %s",
							this.id, k, keys));
			arrangements = nextLayout.getPossibles(ratios, dw, dh,
					nextPossibleLayouts.get(k), changeMode);
			if (!arrangements.isEmpty()) {
				for (LayoutChange layoutChange : arrangements.keySet()) {
					possibles.add(new Possible(k, layoutChange, arrangements
							.get(layoutChange)));
				}
			}
			break;
		// Every target except this layout itself.
		case NEW_LAYOUT:
			// change new different layout
			for (String key : nextPossibleLayouts.keySet()) {
				if (key.equals(id))
					continue;

				arrangements = REGISTRY.get(key).getPossibles(ratios, dw, dh,
						nextPossibleLayouts.get(key), changeMode);
				if (!arrangements.isEmpty()) {
					for (LayoutChange layoutChange : arrangements.keySet()) {
						possibles.add(new Possible(key, layoutChange, arrangements
								.get(layoutChange)));
					}
				}
			}
			break;
		// Every target, this layout included.
		case BEST_FIT:
			for (String key : nextPossibleLayouts.keySet()) {
				arrangements = REGISTRY.get(key).getPossibles(ratios, dw, dh,
						nextPossibleLayouts.get(key), changeMode);
				if (!arrangements.isEmpty()) {
					for (LayoutChange layoutChange : arrangements.keySet()) {
						possibles.add(new Possible(key, layoutChange, arrangements
								.get(layoutChange)));
					}
				}
			}
			break;
		// Adds no candidates, so control always falls through to the fallback below.
		case ANY:
			// none
			break;
		default:
			break;

		}

		// When the mode produced nothing, every other target is tried with ANY, which skips the
		// add/remove count filters in getPossibles.
		if (possibles.isEmpty()) {
			for (String key : nextPossibleLayouts.keySet()) {
				if (key.equals(id))
					continue;

				arrangements = REGISTRY.get(key).getPossibles(ratios, dw, dh,
						nextPossibleLayouts.get(key), ChangeMode.ANY);
				if (!arrangements.isEmpty()) {
					for (LayoutChange layoutChange : arrangements.keySet()) {
						possibles.add(new Possible(key, layoutChange, arrangements
								.get(layoutChange)));
					}
				}
			}
		}

		// For NEW_LAYOUT, collects candidates whose target has as many children as this layout.
		// For other modes this list stays empty, so the removal below changes nothing.
		List<Possible> possible_new = new ArrayList<Possible>();
		for (Possible possible : possibles) {
			Layout l = REGISTRY.get(possible.id);
			switch (changeMode) {
			case BEST_FIT:
				break;
			case NEW_LAYOUT:
				if (childern.size() == l.childern.size())
					possible_new.add(possible);
				break;
			default:
				break;

			}
		}

		// Drops the same-size candidates only when at least one other candidate remains.
		if (possible_new.size() < possibles.size())
			possibles.removeAll(possible_new);

		Log.i(TAG, String.format("::getNextRandomLayoutAndLayoutChange: %s",
				"+++"));

		// Sorting decides which candidate the default branch takes when none is accepted.
		Collections.sort(possibles);
		Possible ret = null;
		
		
		
		switch (changeMode) {
		// Collects the indices of the highest average. Since most starts at 0, an average of 0
		// qualifies but negative ones never do. Example: averages [0.5, 0.8, 0.8] give [1, 2].
		case BEST_FIT: {
			List<Integer> bestIndices = new ArrayList<Integer>();
			float most = 0;
			for (int k = 0; k < possibles.size(); k++) {
				Possible po = possibles.get(k);
				if (po.arrangement.average > most) {
					most = po.arrangement.average;
					bestIndices.clear();
				}
				if (most == po.arrangement.average) {
					bestIndices.add(k);
				}
			}
			Log.i(TAG, String.format(
					"::getNextRandomLayoutAndLayoutChange: %s", bestIndices));
			if (bestIndices.isEmpty())
				return null;
			// prefer layouts not picked recently
			List<Integer> rand = new ArrayList<Integer>();
			// Prefers target ids not chosen since the last reset of used.
			for (int k : bestIndices) {
				Possible p = possibles.get(k);
				if (!used.contains(p.id)) {
					rand.add(k);
				}
			}
			// Once every tied id has been used, all ties become eligible again and the history
			// restarts.
			if (rand.isEmpty()) {
				rand.addAll(bestIndices);
				used.clear();
			}

			ret = possibles.get(rand
					.get((RandomEx.getInstance().nextInt(rand.size()))));
			used.add(ret.id);
			break;
		}
		// Picks randomly among accepted arrangements, else the first after sorting. Returns null
		// only when there are no candidates.
		default: {
			// Only arrangements whose accept() is true go into the random draw.
			List<Possible> goods = new ArrayList<Layout.Possible>();
			for (int i1 = 0; i1 < possibles.size(); i1++) {
				Possible p = possibles.get(i1);
				if (p.arrangement.accept()) {
					Log.i(TAG, String.format(
							"::getNextRandomLayoutAndLayoutChange: %s",
							p.arrangement));
					goods.add(p);
				}
			}

			Log.i(TAG, String.format(
					"::getNextRandomLayoutAndLayoutChange: %s", "---"));

			// random
			if (possibles.size() == 0)
				return null;
			ret = possibles.get(0);
			if (!goods.isEmpty()) {
				ret = goods
						.get(RandomEx.getInstance().nextInt(goods.size()));
			}
			break;
		}
		}

		// ret is non-null here, because both branches return null when they have no candidates.
		Log.i(TAG, String.format("::getNextRandomLayoutAndLayoutChange: %s",
				ret.arrangement));
		// Result: [0] is the target layout id and [1] is the chosen LayoutChange.
		Object[] object = new Object[2];
		object[0] = ret.id;
		object[1] = ret.change;

		// pick
		Map<Integer, Integer> a_ret = ret.arrangement.possibleArrangement;

		// detailsByIndex maps child slot to image, and remainingDetails ends up holding the images
		// that were not placed. Each placed image also records its slot in childIndex.
		detailsByIndex.clear();
		remainingDetails.clear();
		remainingDetails.addAll(images);

		for (Integer index : a_ret.keySet()) {
			ImageDetail detail = images.get(a_ret.get(index));
			detail.childIndex = index;
			detailsByIndex.put(index, detail);
			remainingDetails.remove(detail);
		}
		// Empties the caller's input list, so callers must read the outputs from now on.
		images.clear();

		return object;
	}
	/**
	 * Static and shared by every Layout.
	 */
	public static final Map<String, Layout> REGISTRY = new HashMap<String, Layout>();
	public static final Map<Integer, List<Layout>> REGISTRY_BY_NUMBER = new HashMap<Integer, List<Layout>>();
	/**
	 * Expands the transition into variants and skips some by mode: NEW_LAYOUT drops variants that
	 * remove exactly one slot, and SAME_LAYOUT drops those that add more than one. Each
	 * add-animation index selects a child of this (target) layout. A variant is kept only if
	 * ArrangementUtil finds a non-empty assignment.
	 */
	private Map<LayoutChange, ArrangementUtil.Arrangement> getPossibles(float[] ratios,
			int dw, int dh, LayoutChange nextLayouts, ChangeMode changeMode) {
		Map<LayoutChange, ArrangementUtil.Arrangement> ret = new HashMap<LayoutChange, ArrangementUtil.Arrangement>();
		List<LayoutChange> changes = nextLayouts.getNextPossibleChanges();
		for (LayoutChange changesOfNextLayout : changes) {

			switch (changeMode) {
			case NEW_LAYOUT:
				if (changesOfNextLayout.removeAnimations.size() == 1)
					continue;
				break;

			case SAME_LAYOUT:
				if (changesOfNextLayout.addAnimations.size() > 1)
					continue;
				break;

			default:
				break;

			}

			List<Layout> targetLayouts = new ArrayList<Layout>();
			for (Integer k : changesOfNextLayout.addAnimations.keySet()) {
				targetLayouts.add(childern.get(k));
			}
			ArrangementUtil.Arrangement a = ArrangementUtil.possibleArrangement(ratios, dw, dh,
					targetLayouts, childern, id);
			Log.i(TAG, String.format("::getPossibles: %s", a));
			if (!a.possibleArrangement.isEmpty()) {
				ret.put(changesOfNextLayout, a);
			}
		}
		return ret;
	}

	/**
	 * Converts dp to pixels; e.g. 4 dp at density 2.0 gives 8 px.
	 */
	public float getPaddingPx(DisplayMetrics displayMetrics) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding,
				displayMetrics);
	}

	/**
	 * Longest start animation among the children; 0 when there are no children.
	 */
	public long getStartAnimationDuration() {
		long maxDuration = 0;
		for (Layout layout : childern) {
			if(layout.startAnimation.duration>maxDuration)
				maxDuration = layout.startAnimation.duration;
		}
		return maxDuration;
	}

	/**
	 * Target ids picked by BEST_FIT since the last reset, shared across all layouts.
	 */
	private static List<String> used = new ArrayList<String>();

}
