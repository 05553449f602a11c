/*
 * Holds a configuration as two arrays: indexList groups image positions and layoutList gives a
 * layout for each group. The setters return this so calls can chain. Builder subclasses turn an
 * image list into a Config through build().
 */
package com.dranoto.dsg.mmap.api.boom.image.config;

import com.dranoto.dsg.mmap.api.boom.image.ImageDetail;
import com.dranoto.dsg.mmap.api.boom.image.Layout;

import java.util.List;

public class Config {
	private int[][] indexList = null;
	private Layout[] layoutList = null;
	
	public int[][] getIndexList() {
		return indexList;
	}
	
	/**
	 * Stores the given array itself, so later changes to it show through getIndexList.
	 */
	public Config setIndexList(int[][] indexes){
		this.indexList = indexes;
		return this;
	}
	public Layout[] getLayoutList() {
		return layoutList;
	}
	
	public Config setLayoutList(Layout[] layouts){
		this.layoutList = layouts;
		return this;
	}
	
	public static abstract class Builder{
		
		private List<ImageDetail> imageDetailList;
		
		public Builder(List<ImageDetail> imageList) {
			this.imageDetailList = imageList;
		}
		
		public List<ImageDetail> getImageDetailList() {
			return this.imageDetailList;
		}
		
		public abstract Config build();
	}
}
