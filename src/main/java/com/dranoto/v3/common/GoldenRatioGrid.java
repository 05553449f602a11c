/*
 * Maps four signed step counts (left, top, right, bottom) to fractions from 0 to 1 on a grid whose
 * column and row steps grow by the golden ratio. For each axis it builds the series 1, 1.618,
 * 1.618², and so on, with its total, then sums step/total from the largest step down, for as many
 * steps as the offset asks, capped at the count. The sign picks the side of the centre, so 0 maps
 * to 0.5 and a full count maps to 0 or 1. Offsets come from constructors, setters or a
 * "golden.ratio.grid.2:" string.
 */
package com.dranoto.v3.common;

import java.util.Arrays;

public class GoldenRatioGrid {
	/**
	 * golden.ratio.grid.2:9,7,1,1,6,14
	 * DIF = {9,7,1,1,6,14}
	 * A0 = 1, Ai = A0 * (1.618)^i; i<size
	 * Ti = sum(Aj) + Ai; 0,..i
	 * grid Ti = sum(Tj);i<size
	 * grid = T_DIF[1]/T_largest & +0.0~0.5 +0.5~1.0  .. + grid =
	 * grid = grid[|DIF[i]|]/T_largest & for all i,j ;i<number of column;j<number of row and 0<|DIF[i]|<number of column
	 * 
	 * use 
	 * left*(A[lenth-left]/T[lenth]), if LEFT > 0 : 0.5* above + 0.5; if <0 : 0.5 -0.5*above
	 * right left*(A[lenth-right]/T[lenth]), if RIGHT > 0 : 0.5* above + 0.5; if <0 : 0.5 -0.5*above
	 * 
	 */
	public static final float GOLDEN_RATIO = 1.618f;
	/**
	 * The default 5x5 grid with offsets of ±5 yields the full rectangle (0, 0, 1, 1).
	 */
	private int numberOfColumn = 5;
	private int numberOfRow = 5;
	
	private int left = -5;
	private int top = -5;
	private int right = 5;
	private int bottom = 5;
	
	public GoldenRatioGrid(){
		
	}
	
	public GoldenRatioGrid(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
	public GoldenRatioGrid(String value) throws Exception {
		// The prefix check ignores case; everything after the first colon is split on commas, and
		// each part must be a plain integer or Integer.valueOf throws NumberFormatException.
		if(!value.toLowerCase().startsWith("golden.ratio.grid.2:")){
			throw new Exception("must star with golden.ratio.grid.2:");
		}
	
		String v = value.toLowerCase().substring(value.toLowerCase().indexOf(":")+1);
		String[] values = v.split(",");

		
		
		// Four or five values set only the edges, with a fifth ignored; six or more also set
		// column and row counts, with extras ignored; fewer than four throw.
		if(values.length >= 4 && values.length <6){
		left = Integer.valueOf(values[0]);
		top = Integer.valueOf(values[1]);
		right = Integer.valueOf(values[2]);
		bottom = Integer.valueOf(values[3]);
		}else if(values.length < 6){
			throw new Exception(" more than 4 values need to given");
		}else{
			left = Integer.valueOf(values[0]);
			top = Integer.valueOf(values[1]);
			right = Integer.valueOf(values[2]);
			bottom = Integer.valueOf(values[3]);
			numberOfColumn = Integer.valueOf(values[4]);
			numberOfRow = Integer.valueOf(values[5]);
		}
		
		
	}

	
	public GoldenRatioGrid(int numberOfColumn, int numberOfRow, int left,
			int top, int right, int bottom) {
		this.numberOfColumn = numberOfColumn;
		this.numberOfRow = numberOfRow;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public int getNumberOfColumn() {
		return numberOfColumn;
	}

	public void setNumberOfColumn(int numberOfColumn) {
		this.numberOfColumn = numberOfColumn;
	}

	public int getNumberOfRow() {
		return numberOfRow;
	}

	public void setNumberOfRow(int numberOfRow) {
		this.numberOfRow = numberOfRow;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getRight() {
		return right;
	}

	public void setRight(int right) {
		this.right = right;
	}

	public int getBottom() {
		return bottom;
	}

	public void setBottom(int bottom) {
		this.bottom = bottom;
	}
	
	// left, top, right, bottom mapped into 0..1
	public float[] getRectFloat(){
		// Index 0 holds the column series used for left and right, index 1 the row series used for
		// top and bottom.
		float[][] aAndTotal = createAAndTotal();
		
		float a = 0.5f;
		float[] values = new float[4];
		// Example on the default 5x5 grid: left = 1 gives 0.5 * 0.42 + 0.5 ≈ 0.71, and left = -1
		// gives ≈ 0.29.
		values[0] = a*(getDistance(aAndTotal[0], numberOfColumn, left))  + a;
		values[1] = a*(getDistance(aAndTotal[1], numberOfRow, top)) + a;
		values[2] = a*(getDistance(aAndTotal[0], numberOfColumn, right))  + a;
		values[3] = a*(getDistance(aAndTotal[1], numberOfRow, bottom))  + a;
		return values;
	}

	private float getDistance(float[] aAndTotal, int number, int x) {
		float distance = 0;
		// Steps beyond the count are ignored, so an |x| above number acts like number, and the sum
		// reaches the full total, about 1.
		for(int i=1; i <= Math.abs(x) && i <= number; i++){
			int index = number - i;
			// Takes the largest remaining step first: with 5 columns the terms 6.854, 4.236,
			// 2.618, 1.618 and 1 over 16.326 give shares of about 0.42, 0.26, 0.16, 0.10 and 0.06.
			distance += aAndTotal[index] / aAndTotal[number];
			// Every step is also printed to standard output.
			System.out.println(i+" "+index+" "+
			aAndTotal[index]+" "+
			aAndTotal[number]+" "+
			aAndTotal[index] / aAndTotal[number] +" "+
			distance );
		}
		// A negative offset mirrors the distance onto the left or top side of 0.5.
		return distance * ((x<0)?-1:1);
	}

	private float[][] createAAndTotal(){

		float[][] aAndTotal = new float[2][];
				
		aAndTotal[0] = createAAndTotal(numberOfColumn);
		aAndTotal[1] = createAAndTotal(numberOfRow);
		return aAndTotal;
	}

	
	// golden ratio series in 0..number-1, their total in the last slot
	private float[] createAAndTotal(int number){
		// The array holds number + 1 slots; a negative count makes the allocation or the first
		// store throw.
		float[] values = new float[number+1];
		int i = 0;
		values[i++] = 1.0f;
		// Seeds the total with the first term before the loop adds the rest.
		values[number] += values[i-1];
		for(; i < values.length-1; i++){
			values[i] = values[i-1] * GOLDEN_RATIO;
			values[number] += values[i];
		}
		return values;
	}
	
	public static void main(String[] args) {
		// Demo on the default 5x5 grid: prints about [0.29, 0.16, 1.0, 1.0], with bottom 6 capped
		// at 5 steps.
		GoldenRatioGrid grid = new GoldenRatioGrid(-1, -2, 5, 6);
		System.out.println(Arrays.toString(grid.getRectFloat()));
	}

	
}
