/*
 * Lazily reads numbered map and map-text rectangles from a properties asset on first use, then
 * serves them by alternative index through one shared instance. Both getters call the one-time
 * load, so no separate initialization is needed.
 */
package com.dranoto.v3.feature;

import android.content.Context;

import com.dranoto.v3.common.Properties;

import java.io.InputStream;

/**
 * Feature class for managing map related features.
 *
 */
public class MapFeature
{
	private static final MapFeature INSTANCE = new MapFeature();
	
	private boolean loaded = false;
	private float[][] map;
	private float[][] mapText;
	private int count;

	public static MapFeature getInstance()
	{
		return INSTANCE;
	}

	private MapFeature()
	{
		// DO NOTHING!
	}

	private void load(Context context)
	{
		if(!loaded)
		{
			Properties props = new Properties();

			try
			{
				InputStream is = context.getAssets().open("map.feature.properties");
				props.load(is);
				is.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			// Keys are numbered from 1, so alternative i is stored at index i - 1.
			count = props.getInt("map.alternative.count", 0);
			map = new float[count][];
			mapText = new float[count][];

			for(int i = 1; i <= count; i++)
			{
				// The rectangle 0,0,1,1 is passed as the fallback for each key.
				map[i - 1] = props.getRect("map.alternative." + i + ".map",new float[]{0,0,1,1});
				mapText[i - 1] = props.getRect("map.alternative." + i + ".map.text",new float[]{0,0,1,1});
			}

			// Set even when reading the asset failed, so loading is never retried.
			loaded = true;
		}
	}
	public float[] getMap(Context context,int alternative) {
		this.load(context);
		// The index wraps modulo count, e.g. alternative 5 with count 3 returns entry 2; a count
		// of zero makes this throw ArithmeticException.
		return map[alternative % count];
	}

	public float[] getMapText(Context context, int alternative) {
		this.load(context);
		return mapText[alternative % count];
	}
}
