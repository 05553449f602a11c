/*
 * Builds X and Y lookup tables once, when the class loads. getInterpolation then scans for the X
 * segment that contains the input and interpolates Y linearly within it. Inputs outside every
 * segment pass through unchanged.
 */
package com.dranoto.dsg.mmap.api.boom.image.theme02;

import android.view.animation.Interpolator;

// cubic Bezier interpolator backed by a precomputed lookup table
public class Theme2Interpolator implements Interpolator {

	private static final String TAG = "com.dranoto.dsg.mmap.api.boom.image.theme02.Theme2Interpolator";


	private static final float[] X_VALUES = new float[1001];
	private static final float[] Y_VALUES = new float[1001];

	static {

		// control points of the Bezier curve
		final float POINT_X[] = { 0.0f, 0.0f, 0.0f, 1.0f };
		final float POINT_Y[] = { 0.0f, 1.0f, 1.0f, 1.0f };

		// The inclusive bound gives 1001 samples, with t running from 0 to 1 in steps of 0.001.
		for(int i = 0; i <= 1000; ++i) {
			float index = i / 1000.0f;

			// With these points x(t)=t³ and y(t)=3t−3t²+t³, so at t=0.5 the table holds x=0.125
			// and y=0.875.
			X_VALUES[i] = (float) (POINT_X[0] + (POINT_X[1] - POINT_X[0]) * 3.0f * index + 3.0f * Math.pow(index, 2)
					* (POINT_X[0] + POINT_X[2] - 2.0f * POINT_X[1]) + (Math.pow(index, 3))
					* (POINT_X[3] - POINT_X[0] + 3.0f * POINT_X[1] - 3.0f * POINT_X[2]));
			

			Y_VALUES[i] = (float) (POINT_Y[0] + (POINT_Y[1] - POINT_Y[0]) * 3.0f * index + 3.0f * Math.pow(index, 2)
					* (POINT_Y[0] + POINT_Y[2] - 2.0f * POINT_Y[1]) + (Math.pow(index, 3))
					* (POINT_Y[3] - POINT_Y[0] + 3.0f * POINT_Y[1] - 3.0f * POINT_Y[2]));
			
			
		}
	
	}
	
	
    @Override
    public float getInterpolation(float input) {

    	for(int i = 0; i < X_VALUES.length - 1; ++i) {
    		if(input >= X_VALUES[i] && input <= X_VALUES[i + 1]){
    			return Y_VALUES[i] + (input - X_VALUES[i]) * (Y_VALUES[i + 1] - Y_VALUES[i]) / (X_VALUES[i + 1] - X_VALUES[i]);
    		}
    	}
    	
            // Reached only when no segment contains the input, such as values below 0 or above 1.
            return input;	
    }
	

}
