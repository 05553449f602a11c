/*
 * Picks the first layout for a set of images. The singleton loads its theme, then scores every
 * registered layout with no more children than images through canAddToLayout. It keeps the layouts
 * with a non-empty assignment and picks randomly among those with the highest average. It fills
 * the caller's outputs as Layout's transition picker does, but leaves the input list intact and
 * returns null when no layout fits.
 */
package com.dranoto.dsg.mmap.api.boom.image;

import android.util.Log;

import com.dranoto.dsg.mmap.api.boom.image.theme02.SlidingPanels;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LayoutLoader {

	private static final String TAG = LayoutLoader.class.getName();

	private static final LayoutLoader INSTANCE = new LayoutLoader();

	public static LayoutLoader getInstance() {
		return INSTANCE;
	}

	public Layout getRandomLayoutFor(List<ImageDetail> images, int dw, int dh,
			Map<Integer, ImageDetail> detailsByIndex,
			List<ImageDetail> remainingDetails) {

		// Runs on every call, before the registry scan.
		currentTheme.load();

		int i = 0;
		int n = images.size();
		float ratios[] = new float[n];
		for (ImageDetail detail : images) {
			ratios[i++] = detail.getAspectRatio();
		}
		java.util.List<Layout> candidates = new ArrayList<Layout>();
		java.util.List<ArrangementUtil.Arrangement> arrangements = new ArrayList<ArrangementUtil.Arrangement>();
		List<Integer> bestIndices = new ArrayList<Integer>();
		float most = 0;
		for (Layout key : Layout.REGISTRY.values()) {
			Log.i(TAG,
					String.format("::getRandomLayoutFor: %d %d",key.childern.size(),images.size()));
			if (key.childern.size() > images.size())
				continue;

			ArrangementUtil.Arrangement canAdd = key.canAddToLayout(ratios, dw, dh);
			if (!canAdd.possibleArrangement.isEmpty()) {
				arrangements.add(canAdd);
				candidates.add(key);
				if (canAdd.average > most) {
					most = canAdd.average;
					bestIndices.clear();
				}
				if (most == canAdd.average) {
					// candidates and arrangements grow together, so an index into arrangements
					// also indexes candidates.
					bestIndices.add(arrangements.indexOf(canAdd));
				}
			}
		}

		// Starts with every image. When no layout fits, it keeps them all, and detailsByIndex is
		// left as it was.
		remainingDetails.clear();
		remainingDetails.addAll(images);

		Log.i(TAG, String.format("::getRandomLayoutFor: %s", bestIndices));

		Layout ret = null;
		if (!candidates.isEmpty()) {
			// random
			int index = RandomEx.getInstance()
					.nextInt(bestIndices.size());
			index = bestIndices.get(index);

			ret = candidates.get(index);

			ArrangementUtil.Arrangement a = arrangements.get(index);
			// pick
			Map<Integer, Integer> a_ret = a.possibleArrangement;
			detailsByIndex.clear();
			for (Integer idx : a_ret.keySet()) {
				ImageDetail detail = images.get(a_ret.get(idx));
				detail.childIndex = idx;
				detailsByIndex.put(idx, detail);
				remainingDetails.remove(detail);
			}
		}

		return ret;
	}

	private Theme currentTheme = new SlidingPanels();

}
