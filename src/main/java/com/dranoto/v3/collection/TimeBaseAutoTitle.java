/*
 * Turns a list of photo timestamps into a title recipe: a search key naming a phrase group, plus
 * time keywords or labels to fill into it. getAlbumTitle sorts the times, measures the span from
 * first to last in whole days, and picks one branch by that span, calling the weekday, month,
 * season, special-event and random-suffix helpers on the way. The special-event lookup sets the
 * static eventFlag, which the two-to-seven-day branch later reads, so a result can depend on
 * earlier calls. Keys come back as strings, not finished text.
 */
package com.dranoto.v3.collection;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TimeBaseAutoTitle {

	/*
	 * auto generate album title step:
	 * 
	 * 1. sort all picture time stamps
	 * 2. find the day difference between the earliest and latest time stamps
	 * 3. pick a search key by the day difference:
	 *    less than 1 day: special event, or day of week (morning | evening | any time)
	 *    up to 7 days: weekend or special event
	 *    8 ~ 31 days: month
	 *    32 ~ 124 days with location: season
	 *    otherwise: range from month to month
	 */
	
	private static final String kTimeOfDayMorning = "kTimeOfDayMorning";
	private static final String kTimeOfDayEvening = "kTimeOfDayEvening";
	
	private static final String kRange = "autotitle.searchkey.range.1";
	
	private static final String kOptionSearchKeyNull = "autotitle.searchkey.null";
	private static final String kOptionSearchKeyWeekEnd = "autotitle.searchkey.weekend";
	private static final String kOptionSearchKeyYear = "autotitle.searchkey.year";
	private static final String kOptionSearchKeyMonth = "autotitle.searchkey.month";
	private static final String kOptionSearchKeySpring = "autotitle.searchkey.spring";
	private static final String kOptionSearchKeySummer = "autotitle.searchkey.summer";
	private static final String kOptionSearchKeyFall = "autotitle.searchkey.fall";
	private static final String kOptionSearchKeyWinter = "autotitle.searchkey.winter";
	
	private static final String kOptionSearchKeyDayOfWeek = "autotitle.searchkey.dayofweek";
	private static final String kOptionSearchKeyDayOfWeekMorning = "autotitle.searchkey.dayofweekmorning";
	private static final String kOptionSearchKeyDayOfWeekEvening = "autotitle.searchkey.dayofweekevening";
	
	private static final String kOptionSearchKeyEventNewYear = "autotitle.searchkey.newyear.1"; // and get year
	private static final String kOptionSearchKeyEventNewYearEve = kOptionSearchKeyEventNewYear; // and get year
	
	private static final String kDayOfWeekMon = "autotitle.keyword.monday";
	private static final String kDayOfWeekTue = "autotitle.keyword.tuesday";
	private static final String kDayOfWeekWed = "autotitle.keyword.wednesday";
	private static final String kDayOfWeekThu = "autotitle.keyword.thursday";
	private static final String kDayOfWeekFri = "autotitle.keyword.friday";
	private static final String kDayOfWeekSat = "autotitle.keyword.saturday";
	private static final String kDayOfWeekSun = "autotitle.keyword.sunday";
	
	private static final String kMonth01 = "autotitle.keyword.month01";
	private static final String kMonth02 = "autotitle.keyword.month02";
	private static final String kMonth03 = "autotitle.keyword.month03";
	private static final String kMonth04 = "autotitle.keyword.month04";
	private static final String kMonth05 = "autotitle.keyword.month05";
	private static final String kMonth06 = "autotitle.keyword.month06";
	private static final String kMonth07 = "autotitle.keyword.month07";
	private static final String kMonth08 = "autotitle.keyword.month08";
	private static final String kMonth09 = "autotitle.keyword.month09";
	private static final String kMonth10 = "autotitle.keyword.month10";
	private static final String kMonth11 = "autotitle.keyword.month11";
	private static final String kMonth12 = "autotitle.keyword.month12";
	
	/**
	 * Set to true by findSpecialEventsWithMedianDate on any match and never cleared here, so once
	 * one call hits an event, every later call in the process sees it.
	 */
	private static boolean eventFlag;
	// special event dates; year 0 matches every year
	private static final Map<Date, String> eventMap;
	static
	{
		// Keys are built with the Date(year, month, date) constructor, whose year counts from 1900
		// and month from 0, so (0, 11, 31) is 31 December.
		eventMap = new HashMap<Date, String>();
		
		// new year
		eventMap.put(new Date(/*year*/0, /*month*/0, /*date*/1), kOptionSearchKeyEventNewYear);
		// Both days map to the same search key; getAlbumTitle tells them apart by the median
		// date's month when choosing the year.
		eventMap.put(new Date(/*year*/0, /*month*/11, /*date*/31), kOptionSearchKeyEventNewYearEve);
	}
	
	/**
	 * Compares month and day of month; only dateA's year can act as a wildcard, so argument order
	 * matters and an event key must be passed first.
	 */
	public static boolean isSameDate(Date dateA, Date dateB)
	{
		if (dateA.getYear() == 0 || dateA.getYear() == dateB.getYear())
		{
			if (dateA.getDate() == dateB.getDate() && dateA.getMonth() == dateB.getMonth()) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The index follows Date.getDay(), with 0 as Sunday; anything outside 0..6 yields an empty
	 * string instead of throwing.
	 */
	public static String timeKeyWithCalendarWeekDay(int calendarWeekDay) {
		if (calendarWeekDay < 0 || calendarWeekDay > 6) {
			return "";
		}
		String[] timeKey = {
			kDayOfWeekSun,
			kDayOfWeekMon,
			kDayOfWeekTue,
			kDayOfWeekWed,
			kDayOfWeekThu,
			kDayOfWeekFri,
			kDayOfWeekSat,
		};
		return timeKey[calendarWeekDay];
	}
	
	/**
	 * The index follows Date.getMonth(), 0 for January to 11 for December; out-of-range input
	 * gives an empty string.
	 */
	public static String timeKeyWithCalendarMonth(int calendarWeekMonth) {
		if (calendarWeekMonth < 0 || calendarWeekMonth > 11) {
			return "";
		}
		String[] timeKey = {
			kMonth01,
			kMonth02,
			kMonth03,
			kMonth04,
			kMonth05,
			kMonth06,
			kMonth07,
			kMonth08,
			kMonth09,
			kMonth10,
			kMonth11,
			kMonth12,
		};
		return timeKey[calendarWeekMonth];
	}
	
	public static int seasonIndexWithMedianDate(Date medianDate, double latitude, double longitude) {
		
		// A latitude or longitude of exactly 0 is read as no location.
		if (latitude == 0 || longitude == 0) return -1;
				
		// Month number times 100 plus day of month: month index 5, day 15 gives 615, which is
		// inside the spring range 321..620.
		int dateValue = (medianDate.getMonth() + 1) * 100 + medianDate.getDate();
		// Starts as winter, which covers every date the three ranges miss: 23 December through 20
		// March, wrapping the year end.
		int seasonIndex = 3;
		if (dateValue > 320 && dateValue < 621) {
			// spring
			seasonIndex = 0;
		} else if (dateValue > 620 && dateValue < 923) {
			// summer
			seasonIndex = 1;
		} else if (dateValue > 922 && dateValue < 1223) {
			// fall
			seasonIndex = 2;
		}
		// winter
		
		// southern hemisphere shifts the season by two; otherwise a latitude below 10 gives no season
		if (latitude < -10) {
			// Example: 4 July gives 704, summer index 1; at latitude -33 it becomes (1 + 2) % 4 =
			// 3, winter.
			seasonIndex += 2;
			seasonIndex %= 4;
		} else if (latitude < 10) {
			// Latitudes from -10 up to, but not including, 10 get no season.
			return -1;
		}
		
		
		return seasonIndex;
	}
	
	public static String findSpecialEventsWithMedianDate(Date medianDate) {
		// HashMap iteration order is unspecified, but the two keys fall on different days, so at
		// most one entry can match.
		for (Map.Entry<Date, String> entry : eventMap.entrySet())
		{
		    if (TimeBaseAutoTitle.isSameDate(entry.getKey(), medianDate)) {
		    	eventFlag = true;
		    	return entry.getValue();
		    }
		}
		return null;
	}
	

	private static String resultOptionWithSearchKey(String searchKey) {
		
		// Math.random() is in [0, 1), so the suffix runs 1..16, or 1..9 for the null key; a draw
		// of 0.5 gives 1 + 8 = 9 and the key "autotitle.searchkey.month.9".
		int timeFilterKeyAmount = 16;
		if (searchKey.equals(kOptionSearchKeyNull))
		{
			timeFilterKeyAmount = 9;
		}
		
		return searchKey + "." + (int)(1 + Math.random() * timeFilterKeyAmount);
	}
	
	
	public static Map<String, ArrayList<String>> getAlbumTitle(
			Context context, 
			ArrayList<Long> bitTimeList, 
			double latitude, 
			double longitude) {
		
		ArrayList<String> timeKeyList = new ArrayList<String>();
		String optionResult = null;
		     
		// sort time bits from small to large, and find median date
		Collections.sort(bitTimeList);
		// The caller's list is sorted in place, and an empty list makes this get throw; index
		// size/2 picks the upper middle for even sizes, so 4 items give index 2.
		Long itemMedianByDateBits = bitTimeList.get((int)(bitTimeList.size() * 0.5));
		// This is the last element after sorting, so medianDate2 holds the latest time.
		Long itemMedianByDateBits2 = bitTimeList.get(bitTimeList.size() - 1);
		Date medianDate = new Date(itemMedianByDateBits);
		Date medianDate2 = new Date(itemMedianByDateBits2);
		        
		// calculate how many days
		long difference = Math.abs(bitTimeList.get(0) - medianDate2.getTime());
		// convert truncates toward zero, so 36 hours gives 1 day and anything under 24 hours gives
		// 0.
		long differenceDays = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
		
		// 1 day condition
		if (differenceDays < 1)
		{
			// A span under one full day first checks the median day against the event dates.
			optionResult = TimeBaseAutoTitle.findSpecialEventsWithMedianDate(medianDate);
			if (optionResult != null) {
				if (optionResult.equals(kOptionSearchKeyEventNewYear)) {
					if (medianDate.getMonth() == 0) {
						// On 1 January the median's own year is the title year; getYear() counts
						// from 1900, hence the offset.
						timeKeyList.add("" + (medianDate.getYear() + 1900));
					} else {
						// On 31 December the following year is used, so New Year's Eve 2019 yields
						// "2020".
						timeKeyList.add("" + (medianDate.getYear() + 1901));
					}
	    		}
			}
			if (optionResult == null) {
				if (differenceDays < 0.5) {
					// Morning is hours 5 to 11 and evening 17 to 23; the other hours fall through
					// to the plain weekday key below.
					if (medianDate.getHours() > 4 && medianDate.getHours() < 12) {
						optionResult = TimeBaseAutoTitle.resultOptionWithSearchKey(kOptionSearchKeyDayOfWeekMorning);
						timeKeyList.add(TimeBaseAutoTitle.timeKeyWithCalendarWeekDay(medianDate.getDay()));
					} else if (medianDate.getHours() > 16) {
						optionResult = TimeBaseAutoTitle.resultOptionWithSearchKey(kOptionSearchKeyDayOfWeekEvening);
						timeKeyList.add(TimeBaseAutoTitle.timeKeyWithCalendarWeekDay(medianDate.getDay()));
					}
				}
				if (optionResult == null) {
					optionResult = TimeBaseAutoTitle.resultOptionWithSearchKey(kOptionSearchKeyDayOfWeek);
					timeKeyList.add(TimeBaseAutoTitle.timeKeyWithCalendarWeekDay(medianDate.getDay()));
				}
			}
		} 
		else if (differenceDays <= 7) // 2-7 days
		{
			// The weekend key needs a span of at most 4 days and a median on Sunday (0) or
			// Saturday (6); no time keys are added anywhere in this branch.
			if (differenceDays <= 4 &&
				(medianDate.getDay() == 0 || medianDate.getDay() == 6)) {
				// <= 4 days and found weekend
				optionResult = TimeBaseAutoTitle.resultOptionWithSearchKey(kOptionSearchKeyWeekEnd);
			}
			else
			{
				// 2-3 days
				optionResult = differenceDays <= 3 && eventFlag ? TimeBaseAutoTitle.findSpecialEventsWithMedianDate(medianDate) : "";
				// Null only when the event lookup ran and found nothing; a skipped lookup leaves
				// an empty string, which is returned as the search key.
				if (optionResult == null) {
					optionResult = TimeBaseAutoTitle.resultOptionWithSearchKey(kOptionSearchKeyNull);
				}
			} 
		}
		else if (differenceDays > 7 && differenceDays <= 31) // 1-4 weeks
		{
			// Spans of 8 to 31 days name the median's month.
			optionResult = TimeBaseAutoTitle.resultOptionWithSearchKey(kOptionSearchKeyMonth);
			timeKeyList.add(TimeBaseAutoTitle.timeKeyWithCalendarMonth(medianDate.getMonth()));
		} 
		else if (differenceDays > 31 && differenceDays < 125 && latitude != 0 && longitude != 0) // 1.1-4 months 
		{
			if (latitude != 0 && longitude != 0) {
				// Spans of 32 to 124 days with a location use a season key with no random suffix;
				// a latitude from -10 to under 10 leaves an empty key.
				int seasonIndex = TimeBaseAutoTitle.seasonIndexWithMedianDate(medianDate, latitude, longitude);
				if (seasonIndex >= 0) {
					String[] seasonKey = {
						kOptionSearchKeySpring,
						kOptionSearchKeySummer,
						kOptionSearchKeyFall,
						kOptionSearchKeyWinter,
					};
					optionResult = seasonKey[seasonIndex];
				} else {
					optionResult = "";
				}
			} else {
				optionResult = "";
			}
		} 
		else if (differenceDays <= 180 || medianDate.getYear() != medianDate2.getYear()) {
			// Reached when the span is over 31 days, is not a season case, and is at most 180
			// days, or is longer but the median and latest dates fall in different years, such as
			// a 200-day span from a 2019 median into 2020; without an explicit locale, month
			// abbreviations follow the default locale.
			SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");

			Date dateStart = new Date(bitTimeList.get(0));
			String labelStart = sdf.format(dateStart);

			Date dateEnd = new Date(bitTimeList.get(bitTimeList.size()-1));
			String labelEnd = sdf.format(dateEnd);
			
			timeKeyList.add(labelStart);
			timeKeyList.add(labelEnd);
			
			optionResult = TimeBaseAutoTitle.kRange;
			
		} else {
			// Spans over 180 days whose median and latest dates share a year get an empty search
			// key.
			optionResult = "";
		}
		// The year fallback needs both an unset key and no time key; the year added is the raw
		// getYear() value, counted from 1900.
		if (optionResult == null && timeKeyList.size() == 0) {
			optionResult = TimeBaseAutoTitle.resultOptionWithSearchKey(TimeBaseAutoTitle.kOptionSearchKeyYear);
			timeKeyList.add(""+medianDate.getYear());
		}
		// "searchKey" maps to a one-element list holding the chosen key, which may be an empty
		// string, and "timeKey" to zero, one or two fill-in values.
		Map<String, ArrayList<String>> ret = new HashMap<String, ArrayList<String>>();
		ArrayList<String> t = new ArrayList<String>();
		t.add(optionResult);
		ret.put("searchKey", t);
		ret.put("timeKey", timeKeyList);
		return ret;
	}
	

}
