package com.dranoto.dsg.mmap.api.boom.image.config;

import com.dranoto.dsg.mmap.api.boom.image.ImageDetail;
import com.dranoto.dsg.mmap.api.boom.image.Layout;
import com.dranoto.dsg.mmap.api.boom.image.theme02.SlidingPanels;

import java.util.List;

/**
 * This is sample config builder because image number can be more than config builder defined. 
 * Customer can build config builder to generate best selcted layout by real logic . 
 *
 */

@Deprecated
public class SimpleConfigBuilder extends Config.Builder{
	
	public SimpleConfigBuilder(List<ImageDetail> imageList) {
		super(imageList);
	}

	/**
	 * Build config, return null if the image number is not supported
	 */
	@Override
	public Config build() {
		//here should prepare layouts
		new SlidingPanels().load();
		
		// The lookups below read Layout.REGISTRY, so the theme load above must run first; a
		// template id missing from the registry leaves a null in the array.
		int[][] indexesList= null;
		Layout[] layoutList = null;
		
		//choose layout from 3-12 images , all of them are template 01
		switch(this.getImageDetailList().size()) {
		// Each pair is an inclusive {first, last} index range, not a list of indexes. For example,
		// 7 images give {0,2} and {3,6}: 3 images go to template_03_01 and 4 to template_04_01.
		case 3:
			indexesList = new int[][]{{0,2}};
			layoutList = new Layout[]{Layout.REGISTRY.get("template_03_01")};
			break;
		case 4:
			indexesList = new int[][]{{0,3}};
			layoutList = new Layout[]{Layout.REGISTRY.get("template_04_01")};
			break;
		case 5:
			indexesList = new int[][]{{0,4}};
			layoutList = new Layout[]{Layout.REGISTRY.get("template_05_01")};
			break;
		case 6:
			indexesList = new int[][]{{0,2},{3,5}};
			layoutList = new Layout[]{Layout.REGISTRY.get("template_03_01"),Layout.REGISTRY.get("template_03_01")};
			break;
		case 7:
			indexesList = new int[][]{{0,2},{3,6}};
			layoutList = new Layout[]{Layout.REGISTRY.get("template_03_01"),Layout.REGISTRY.get("template_04_01")};
			break;
		case 8:
			indexesList = new int[][]{{0,3},{4,7}};
			layoutList = new Layout[]{Layout.REGISTRY.get("template_04_01"),Layout.REGISTRY.get("template_04_01")};
			break;
		case 9:
			indexesList = new int[][]{{0,2},{3,5},{6,8}};
			layoutList = new Layout[]{Layout.REGISTRY.get("template_03_01"),Layout.REGISTRY.get("template_03_01"),Layout.REGISTRY.get("template_03_01")};
			break;
		case 10:
			indexesList = new int[][]{{0,2},{3,5},{6,9}};
			layoutList = new Layout[]{Layout.REGISTRY.get("template_03_01"),Layout.REGISTRY.get("template_03_01"),Layout.REGISTRY.get("template_04_01")};
			break;
		case 11:
			indexesList =new int[][]{{0,2},{3,6},{7,10}};
			layoutList = new Layout[]{Layout.REGISTRY.get("template_03_01"),Layout.REGISTRY.get("template_04_01"),Layout.REGISTRY.get("template_04_01")};
			break;
		case 12:
			indexesList =new int[][]{{0,2},{3,5},{6,8},{9,11}};
			layoutList = new Layout[]{Layout.REGISTRY.get("template_03_01"),Layout.REGISTRY.get("template_03_01"),
					Layout.REGISTRY.get("template_03_01"),Layout.REGISTRY.get("template_03_01")};
			break;
		// Fewer than 3 or more than 12 images give null, so callers must check the result.
		default://oh, no, can not handle this image number
			return null;
		}
		
		//fill layout list
		Config config = new Config();
		config.setIndexList(indexesList);
		config.setLayoutList(layoutList);
		
		return config;
	}
	
}
