/*
 * Builds a short caption for a media cluster from its media metadata: a place name from reverse
 * geocoding, a time-of-day text, a randomly picked weather word and a start word. process runs the
 * location, time and weather steps in that order, and the weather step then runs the start-word
 * step. Each step stores its pick in the cluster's TextMap and also inserts it at index 0 of the
 * sentence list. Because every insertion goes to the front, the list ends up in reverse call
 * order, e.g. [start word, weather, time text, preposition, country].
 */
package com.dranoto.text;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.format.DateFormat;
import android.util.Log;

import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.TextMap;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class TextProcessor
{
	private static final String TAG = TextProcessor.class.getSimpleName();

	/**
	 * Words collected so far, front first. The list is never cleared, so calling process twice on
	 * one instance puts the new words in front of those from the first call.
	 */
	List<String> sentence = new ArrayList<>();

	/**
	 * Static, so every instance draws from one shared generator.
	 */
	private static Random randomGen = new Random();

	private boolean fastMode = false;

	private Context context;

	private MediaCluster mediaCluster;

	public TextProcessor(Context context, MediaCluster mediaCluster)
	{
		this.context = context;
		this.mediaCluster = mediaCluster;
	}

	/**
	 * Order matters because processWeatherText ends by calling processStartText. That step reads a
	 * word from the sentence, so the list must not be empty, and the weather word added just
	 * before ensures it is not.
	 */
	public void process()
	{
		processLocationText();
		processTimeText();
		processWeatherText();

		Log.i(TAG, "process: Sentence - " + this.sentence.toString());
	}

	private void processLocationText()
	{
		if (mediaCluster.getMediaList().isEmpty())
		{
			return;
		}

		// Without fastMode, media with coordinates are geocoded in turn until one gives a
		// country. With it, only the first media is tried, even if it has no coordinates.
		for (MediaDescriptorDatabase.Media media : mediaCluster.getMediaList())
		{
			if ((media.getLatitude() != null) && (media.getLongitude() != null))
			{
				Geocoder geocoder = new Geocoder(context, Locale.getDefault());
				try
				{
					// Asks for at most one address. Geocoder I/O failures are caught below, and
					// the loop then moves on to the next media.
					List<Address> addressList = geocoder.getFromLocation(media.getLatitude(), media.getLongitude(), 1);
					if (addressList != null && !addressList.isEmpty())
					{
						Address address = addressList.get(0);
						Log.d(TAG, "createTextMap: " + address);
						Log.d(TAG, "createTextMap: " + address.getCountryName());
						Log.d(TAG, "createTextMap: " + address.getFeatureName());
						Log.d(TAG, "createTextMap: " + address.getAdminArea());
						Log.d(TAG, "createTextMap: " + address.getSubAdminArea());
						Log.d(TAG, "createTextMap: " + address.getLocality());
						Log.d(TAG, "createTextMap: " + address.getSubThoroughfare());
						// keep only the part of the feature name before the first comma
						if (address.getFeatureName().contains(","))
						{
							// For example, "Main Street, Suite 5" becomes "Main Street". A null
							// feature name throws at the contains check above; the catch below
							// handles it, so that media is skipped.
							int firstCommaLoc = address.getFeatureName().indexOf(",");
							address.setFeatureName(address.getFeatureName().substring(0, firstCommaLoc));
						}
						String[] multipleLocation = new String[] { address.getCountryName(), address.getLocality(), address.getFeatureName() };
						if (multipleLocation[0] != null && !multipleLocation[0].equals(""))
						{
							mediaCluster.getTextMap().setLocation(0, multipleLocation[0]);
							sentence.add(0, multipleLocation[0]);
						}

						// The preposition goes in front of the country just placed at index 0.
						if (sentence.size() > 0 && sentence.get(0) != null)
						{
							// nextInt(2) returns 0 or 1, so only the first two prepositions can
							// ever be chosen; the pick is tagged "location" in the TextMap.
							int typeIndex = randomGen.nextInt(2);
							mediaCluster.getTextMap().setPreposition(TextMap.POSSIBLE_PREPOSITIONS[typeIndex], "location");
							sentence.add(0, TextMap.POSSIBLE_PREPOSITIONS[typeIndex]);
							// Returning here ends the search, so no later media is geocoded once a
							// preposition has been placed.
							return;
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (fastMode)
			{
				break;
			}
		}
	}

	private void processWeatherText()
	{
		int i = randomGen.nextInt(TextMap.ALTERNATE_WEATHER_LIST.length);
		String weather = TextMap.ALTERNATE_WEATHER_LIST[i];
		mediaCluster.getTextMap().setWeather(weather);
		sentence.add(0, weather);

		processStartText();
	}

	private void processStartText()
	{
		int i;
		for (i = 0; i < sentence.size(); i++)
		{
			if (sentence.get(i).length() == 0)
			{
				continue;
			}
			break;
		}

		int j = randomGen.nextInt(TextMap.POSSIBLE_START_WORD_LIST.length);
		String startword = TextMap.POSSIBLE_START_WORD_LIST[j];
		// If the next word starts with a capital A or E and the random pick is "A" in any case,
		// the entry at index 1 is used instead. Lowercase letters and other vowels do not trigger
		// the swap.
		if (sentence.get(i).startsWith("A") || sentence.get(i).startsWith("E"))
		{
			if (startword.equalsIgnoreCase("A"))
			{
				startword = TextMap.POSSIBLE_START_WORD_LIST[1];
			}
		}
		mediaCluster.getTextMap().setStartWord(startword);

		sentence.add(0, startword);
	}

	private void processTimeText()
	{
		if (mediaCluster.getMediaList().isEmpty())
		{
			return;
		}
		// Only the first media's timestamp is used, and Date reads it as epoch milliseconds. A
		// null timestamp leaves both the TextMap and the sentence unchanged.
		Long mediaTime = mediaCluster.getMediaList().get(0).getDateTime();
		if (mediaTime != null)
		{
			Calendar cal = Calendar.getInstance(Locale.getDefault());
			cal.setTime(new Date(mediaTime));

			mediaCluster.getTextMap().setYear(cal.get(Calendar.YEAR) + "");
			mediaCluster.getTextMap().setMonth(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + "");
			mediaCluster.getTextMap().setDate(cal.get(Calendar.DATE) + "");
			mediaCluster.getTextMap().setDay(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()) + "");

			mediaCluster.getTextMap().setTimeText(TextMap.TimeText.valueOf(cal));

			// Calendar.HOUR runs from 0 to 11, so 0 is shown as 12, and the AM/PM marker has its
			// dots removed and is upper-cased. For example, 00:30 gives "12AM" and 14:05 gives
			// "2PM" when the locale's marker is "AM" or "a.m.". Minutes are dropped.
			mediaCluster.getTextMap().setTime(String.format(Locale.getDefault(), "%d%s", cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR), cal.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault()).replace(".", "").toUpperCase()));

			sentence.add(0, mediaCluster.getTextMap().getTimeText());
		}
	}

	/**
	 * Static, and it does not touch the sentence. It formats the first media's timestamp with an
	 * android.text.format.DateFormat pattern; for example, "yyyy" gives the four-digit year. A
	 * null format, an empty media list or a null timestamp leaves the stored date format as it
	 * was.
	 */
	public static void processDateFormat(MediaCluster mediaCluster, String format)
	{
		if (format == null)
		{
			return;
		}
		if (mediaCluster.getMediaList().isEmpty())
		{
			return;
		}
		Long mediaTime = mediaCluster.getMediaList().get(0).getDateTime();
		if (mediaTime != null)
		{
			mediaCluster.getTextMap().setDateFormat(DateFormat.format(format, mediaTime).toString());
		}
	}

	public TextProcessor setContext(Context context)
	{
		this.context = context;
		return this;
	}

	public TextProcessor setMediaCluster(MediaCluster mediaCluster)
	{
		this.mediaCluster = mediaCluster;
		return this;
	}

	public boolean isFastMode()
	{
		return fastMode;
	}

	public void setFastMode(boolean fastMode)
	{
		this.fastMode = fastMode;
	}
}
