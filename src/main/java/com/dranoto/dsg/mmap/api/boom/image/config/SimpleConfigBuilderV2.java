package com.dranoto.dsg.mmap.api.boom.image.config;

import android.graphics.BitmapFactory;

import com.dranoto.dsg.mmap.api.boom.image.ImageDetail;
import com.dranoto.dsg.mmap.api.boom.image.Layout;
import com.dranoto.dsg.mmap.api.boom.image.theme02.SlidingPanels;
import com.dranoto.dsg.mmap.api.util.NPRUtil;

import java.util.List;

/**
 * This is sample config builder V2 because image number can be more than config builder defined. 
 * Customer can build config builder to generate best selcted layout by real logic . V2 will depend on image ratio to select layout instead of only number of image
 *
 */
public class SimpleConfigBuilderV2 extends Config.Builder {
	/**
	 * Reference resolution that layout aspect ratios are computed against
	 */
	private static final int DEFAULT_WIDTH = 1080;
	private static final int DEFAULT_HEIGHT = 1920;
	private static final String TAG = "SimpleConfigBuilderV2";
	
	public SimpleConfigBuilderV2(List<ImageDetail> list) {
		super(list);
	}

	@Override
	public Config build() {
		new SlidingPanels().load();
		
		int size = this.getImageDetailList().size();
		int[][] indexesList= null;
		
		// Images are cut into consecutive groups of 3 or 4 that list every index. For example, 10
		// images give groups of 3, 3 and 4; getBestFit may reorder each group.
		switch(size){
		case 3:
			indexesList = new int[][]{{0,1,2}};
			break;
		case 4:
			indexesList = new int[][]{{0,1,2,3}};
			break;
		case 5:
			indexesList = new int[][]{{0,1,2,3,4}};
			break;
		case 6:
			indexesList = new int[][]{{0,1,2},{3,4,5}};
			break;
		case 7:
			indexesList = new int[][]{{0,1,2},{3,4,5,6}};
			break;
		case 8:
			indexesList = new int[][]{{0,1,2,3},{4,5,6,7}};
			break;
		case 9:
			indexesList = new int[][]{{0,1,2},{3,4,5},{6,7,8}};
			break;
		case 10:
			indexesList = new int[][]{{0,1,2},{3,4,5},{6,7,8,9}};
			break;
		case 11:
			indexesList =new int[][]{{0,1,2},{3,4,5,6},{7,8,9,10}};
			break;
		case 12:
			indexesList =new int[][]{{0,1,2},{3,4,5},{6,7,8},{9,10,11}};
			break;
		// Fewer than 3 or more than 12 images give null.
		default://oh, no, can not handle this image number
			return null;
		}
		
		// One layout per group. getBestFit rewrites indexesList[i] in place, so the Config stores
		// the chosen image order.
		Layout[] layoutList = new Layout[indexesList.length];
		for(int i = 0; i < indexesList.length; i++) {
			layoutList[i] = getBestFit(this.getImageDetailList(),indexesList[i]);
		}
		
		//fill layout list
		Config config = new Config();
		config.setIndexList(indexesList);
		config.setLayoutList(layoutList);
		
		return config;
	}
	
	// Picks the layout and image order whose aspect ratios match best; reorders indexes in place
	private Layout getBestFit(List<ImageDetail> list,int indexes[]) {	
		// Decodes bounds only, which fills width and height without loading pixels. These sizes
		// overwrite the fields on the shared ImageDetail objects.
		for(int i = 0; i < indexes.length; ++i) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			ImageDetail imageDetail = list.get(indexes[i]);
			
			BitmapFactory.decodeFile(imageDetail.path, options);
			imageDetail.width = options.outWidth;
			imageDetail.height = options.outHeight;
		}
		
		List<Layout> possibleLayouts = Layout.getLayoutListBySize(indexes.length);

		Layout targetLayout = null;
		
		// Each slot scores min(expected, actual) / max(expected, actual), a value in (0, 1]. A
		// perfect match of n slots scores n. For example, expected 0.5 and actual 0.75 add 0.667.
		float currentRatio = -1;
		int[] targetIndexes = null;
		// Every candidate index array is tried against every layout of the group's size. Strict >
		// keeps the first of equal scores.
		for(int []indexCombination : NPRUtil.compinations(indexes, indexes.length)) {
			for(Layout layout : possibleLayouts) {
				float ratio = 0;
				for(int i = 0; i < layout.childern.size(); ++i) {
					float expectRatio = layout.childern.get(i).getAspectRatio(DEFAULT_WIDTH, DEFAULT_HEIGHT);
					float actualRatio = list.get(indexCombination[i]).getAspectRatio();

					if(actualRatio >= expectRatio) {
						ratio += expectRatio / actualRatio;
					} else {
						ratio += actualRatio / expectRatio;
					}
				}
				if(ratio > currentRatio) {
					currentRatio = ratio;
					targetIndexes = indexCombination;
					targetLayout = layout;
				}
			}
		}
		// Needs at least one layout for this group size, otherwise targetIndexes is still null
		// here. The winner is copied into the caller's array.
		for(int i = 0; i < indexes.length; ++i) {
			indexes[i] = targetIndexes[i];
		}
		return targetLayout;
	}

}
