/*
 * Renders one 320x180 JPEG preview per director item of a media event, drawing up to three of the
 * item's images into fixed slots chosen by their portrait/landscape pattern. process() walks every
 * cluster and item in order and reuses a single bitmap for each. It writes the bitmap under the
 * event's output path with a running four-digit number and records that path on the item.
 */
package com.dranoto.ixritra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@Deprecated
public class LayoutEngine
{
	private Context context;
	private MediaEvent mediaEvent;

	public LayoutEngine(Context context, MediaEvent mediaEvent)
	{
		this.context = context;
		this.mediaEvent = mediaEvent;
	}

	/**
	 * An item whose pattern has no slot table, such as four or more media or none at all, still
	 * produces a blank white image.
	 */
	public void process()
	{
		// One bitmap and canvas are shared by all items, and each iteration repaints the bitmap
		// white before drawing, so nothing carries over from the previous item.
		Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		int count = 0;
		String outputPath = this.mediaEvent.getOutputPath();
		for (MediaCluster mediaCluster : this.mediaEvent.getMediaClusterList())
		{
			for (DirectorItem directorItem : mediaCluster.getDirectorItems())
			{
				try
				{
					canvas.drawColor(Color.WHITE);
					Rect[] rectArray = null;

					StringBuilder layoutBuilder = new StringBuilder();
					for (MediaDescriptorDatabase.Media media : directorItem.getMediaList())
					{
						if (media.isPortrait())
						{
							layoutBuilder.append("P");
						}
						else
						{
							layoutBuilder.append("L");
						}
					}
					switch (layoutBuilder.toString())
					{
					case "L":
					case "LL":
					case "LLL":
						rectArray = new Rect[] { new Rect(0, 45, 160, 135), new Rect(160, 0, 320, 90), new Rect(160, 90, 320, 180), };
						break;
					case "LP":
						rectArray = new Rect[] { new Rect(0, 0, 160, 90), new Rect(220, 0, 320, 180), new Rect(0, 90, 160, 180), };
						break;
					case "PL":
						rectArray = new Rect[] { new Rect(0, 0, 100, 180), new Rect(160, 0, 320, 90), new Rect(160, 90, 320, 180), };
						break;
					case "PP":
						rectArray = new Rect[] { new Rect(0, 20, 80, 160), new Rect(80, 20, 160, 160), new Rect(160, 45, 320, 135), };
						break;
					case "LLP":
						rectArray = new Rect[] { new Rect(0, 0, 160, 90), new Rect(0, 90, 160, 180), new Rect(220, 0, 320, 180), };
						break;
					case "LPP":
						rectArray = new Rect[] { new Rect(0, 45, 160, 135), new Rect(160, 20, 240, 160), new Rect(240, 20, 320, 160), };
						break;
					case "LPL":
						rectArray = new Rect[] { new Rect(0, 0, 160, 90), new Rect(220, 0, 320, 180), new Rect(0, 90, 160, 180), };
						break;
					case "PLL":
						rectArray = new Rect[] { new Rect(0, 0, 100, 180), new Rect(160, 0, 320, 90), new Rect(160, 90, 320, 180), };
						break;
					case "PLP":
						rectArray = new Rect[] { new Rect(0, 20, 80, 160), new Rect(80, 45, 240, 135), new Rect(240, 20, 320, 160), };
						break;
					case "PPL":
						rectArray = new Rect[] { new Rect(0, 20, 80, 160), new Rect(80, 20, 160, 160), new Rect(160, 45, 320, 135), };
						break;
					case "P":
					case "PPP":
						rectArray = new Rect[] { new Rect(0, 20, 80, 160), new Rect(80, 20, 160, 160), new Rect(160, 20, 240, 160), };
						break;
					}

					if (rectArray != null)
					{
						// Capped at three because every slot table has three entries; with fewer
						// media the unused slots stay white.
						for (int i = 0; i < directorItem.getMediaList().size() && i < 3; i++)
						{
							MediaDescriptorDatabase.Media media = directorItem.getMediaList().get(i);
							Bitmap image = MediaUtils.getImage(context, media.getFilePath());
							canvas.drawBitmap(image, null, rectArray[i], null);
						}
					}

					// outputPath is concatenated without a separator, so it must end with one; a
					// count of 7 gives layout.0007.jpg.
					String layoutPath = outputPath + String.format("layout.%04d.jpg", count);
					FileOutputStream out = new FileOutputStream(layoutPath);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);

					out.close();

					// Store the rendered layout's path on the item
					directorItem.setLayoutPath(layoutPath);
					// Incremented only after a successful write, so a failed item does not consume
					// a number and the next item reuses it.
					count++;
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

			}
		}
	}
}
