/*
 * Resolves title keys, passed in as strings, to text from the app's string resources, acting as
 * the collection engine's title adapter. getTranslatedTitle walks a fixed if-else chain of literal
 * keys and returns the resource text of the first exact match, while getTitle ignores its context
 * and yields null. The only shared state is two static key strings read at the end of that chain,
 * and nothing is written between calls, so call order does not matter. Several key families
 * resolve to the same resources index by index: autotitle.searchkey.dayofweek.5, month.5 and
 * year.5 all return txt_my__s_highlights. A null key, an unmatched key or an exception during
 * lookup each end in null.
 */
package ai.dalridex.ixritra.utils;

import ai.dalridex.ixritra.R;

import android.content.Context;

import com.dranoto.v3.collection.CollectionEngine;

/**
 * Title adapter for the collection engine: maps title keys to the app's localized string resources.
 */
public class VpCollectionTitleAdapter implements CollectionEngine.CollectionEngineParameters.TitleAdapter {

	/**
	 * Answers the adapter's keyless title query without touching resources. The context argument
	 * is never read, so a null context is harmless here. This path gives callers no title text;
	 * keyed titles come only from getTranslatedTitle below.
	 */
	@Override
	public String getTitle(Context context) {
		// Returns null for every input, so code that reads this result has to treat null as
		// meaning no title.
		return null;
	}

	/**
	 * Key for the last-weekend title. Unlike every other key in the chain it starts with title.id
	 * rather than autotitle, and it is compared only after all the literal keys have failed to
	 * match. The field is static but not final, so the chain reads whatever value it holds at call
	 * time; nothing in this class assigns it again. If it ever held null, strKey.equals(null)
	 * would simply return false rather than throw.
	 */
	private static String KEY_LAST_WEEKEND = "title.id.last.weekend";
	/**
	 * Key for the last-month title, tested in the very last branch. A key that matches neither
	 * this one nor any earlier literal falls through to the null return. Like the weekend key, its
	 * value is read from a non-final static field at call time.
	 */
	private static String KEY_LAST_MONTH = "title.id.last.month";
	
	/**
	 * Get title's content
	 * @param context context application
	 * @param strKey title's key we will search in dictionary for title's mapping
	 * @return title content and null if something wrong happen like there are not key in dictionary, context is null. 
	 */
	@Override
	public String getTranslatedTitle(Context context, String strKey) {
		// The whole lookup runs inside one try that catches Throwable, so no exception or error
		// reaches the caller. Calling getText on a null context throws, and a resource id missing
		// at runtime makes getText throw Resources.NotFoundException. A resource with styling
		// markup comes back from getText as a CharSequence that is not a String, so the String
		// cast throws ClassCastException. Each of these lands in the catch and then reaches the
		// final null.
		try{
			// A null key skips the chain entirely, so neither the context nor the resources are
			// touched, and the method returns null even when the context is null too. For a
			// non-null key, every test is String.equals, which is exact and case-sensitive and
			// does no trimming. As a result, Autotitle.keyword.sunday, or a valid key with a
			// trailing space, matches nothing.
			if(strKey != null){
				// The first match returns, and no literal key repeats, so branch order changes
				// only how many comparisons run. Month names use two digits, month01 to month12.
				// The families dayofweek, dayofweekmorning, dayofweekevening, week, weekend,
				// month, spring, summer, fall, winter and year run from 1 to 16. (n-1)/4 picks
				// plain, highlights, moments or memories, and (n-1)%4 picks my, special, precious
				// or beautiful, so week.10 gives 2 and 1, which is txt_special_week_moments. The
				// null family runs from 1 to 9 in threes of special, precious and beautiful, so
				// null.5 gives 1 and 1, which is txt_precious_moments.
				if(strKey.equals("autotitle.keyword.sunday"))
					return (String) context.getText(R.string.txt_sunday);
				else if(strKey.equals("autotitle.keyword.monday"))
					return (String) context.getText(R.string.txt_monday);
				else if(strKey.equals("autotitle.keyword.tuesday"))
					return (String) context.getText(R.string.txt_tuesday);
				else if(strKey.equals("autotitle.keyword.wednesday"))
					return (String) context.getText(R.string.txt_wednesday);
				else if(strKey.equals("autotitle.keyword.thursday"))
					return (String) context.getText(R.string.txt_thursday);
				else if(strKey.equals("autotitle.keyword.friday"))
					return (String) context.getText(R.string.txt_friday);
				else if(strKey.equals("autotitle.keyword.saturday"))
					return (String) context.getText(R.string.txt_saturday);
				else if(strKey.equals("autotitle.keyword.month01"))
					return (String) context.getText(R.string.txt_january);
				else if(strKey.equals("autotitle.keyword.month02"))
					return (String) context.getText(R.string.txt_february);
				else if(strKey.equals("autotitle.keyword.month03"))
					return (String) context.getText(R.string.txt_march);
				else if(strKey.equals("autotitle.keyword.month04"))
					return (String) context.getText(R.string.txt_april);
				else if(strKey.equals("autotitle.keyword.month05"))
					return (String) context.getText(R.string.txt_may);
				else if(strKey.equals("autotitle.keyword.month06"))
					return (String) context.getText(R.string.txt_june);
				else if(strKey.equals("autotitle.keyword.month07"))
					return (String) context.getText(R.string.txt_july);
				else if(strKey.equals("autotitle.keyword.month08"))
					return (String) context.getText(R.string.txt_august);
				else if(strKey.equals("autotitle.keyword.month09"))
					return (String) context.getText(R.string.txt_september);
				else if(strKey.equals("autotitle.keyword.month10"))
					return (String) context.getText(R.string.txt_october);
				else if(strKey.equals("autotitle.keyword.month11"))
					return (String) context.getText(R.string.txt_november);
				else if(strKey.equals("autotitle.keyword.month12"))
					return (String) context.getText(R.string.txt_december);
				else if(strKey.equals("autotitle.searchkey.null.1"))
					return (String) context.getText(R.string.txt_special_highlights);
				else if(strKey.equals("autotitle.searchkey.null.2"))
					return (String) context.getText(R.string.txt_precious_highlights);
				else if(strKey.equals("autotitle.searchkey.null.3"))
					return (String) context.getText(R.string.txt_beautiful_highlights);
				else if(strKey.equals("autotitle.searchkey.null.4"))
					return (String) context.getText(R.string.txt_special_moments);
				else if(strKey.equals("autotitle.searchkey.null.5"))
					return (String) context.getText(R.string.txt_precious_moments);
				else if(strKey.equals("autotitle.searchkey.null.6"))
					return (String) context.getText(R.string.txt_beautiful_moments);
				else if(strKey.equals("autotitle.searchkey.null.7"))
					return (String) context.getText(R.string.txt_special_memories);
				else if(strKey.equals("autotitle.searchkey.null.8"))
					return (String) context.getText(R.string.txt_precious_memories);
				else if(strKey.equals("autotitle.searchkey.null.9"))
					return (String) context.getText(R.string.txt_beautiful_memories);
				else if(strKey.equals("autotitle.searchkey.dayofweek.1"))
					return (String) context.getText(R.string.txt_my__s);
				else if(strKey.equals("autotitle.searchkey.dayofweek.2"))
					return (String) context.getText(R.string.txt_special__s);
				else if(strKey.equals("autotitle.searchkey.dayofweek.3"))
					return (String) context.getText(R.string.txt_precious__s);
				else if(strKey.equals("autotitle.searchkey.dayofweek.4"))
					return (String) context.getText(R.string.txt_beautiful__s);
				else if(strKey.equals("autotitle.searchkey.dayofweek.5"))
					return (String) context.getText(R.string.txt_my__s_highlights);
				else if(strKey.equals("autotitle.searchkey.dayofweek.6"))
					return (String) context.getText(R.string.txt_special__s_highlights);
				else if(strKey.equals("autotitle.searchkey.dayofweek.7"))
					return (String) context.getText(R.string.txt_precious__s_highlights);
				else if(strKey.equals("autotitle.searchkey.dayofweek.8"))
					return (String) context.getText(R.string.txt_beautiful__s_highlights);
				else if(strKey.equals("autotitle.searchkey.dayofweek.9"))
					return (String) context.getText(R.string.txt_my__s_moments);
				else if(strKey.equals("autotitle.searchkey.dayofweek.10"))
					return (String) context.getText(R.string.txt_special__s_moments);
				else if(strKey.equals("autotitle.searchkey.dayofweek.11"))
					return (String) context.getText(R.string.txt_precious__s_moments);
				else if(strKey.equals("autotitle.searchkey.dayofweek.12"))
					return (String) context.getText(R.string.txt_beautiful__s_moments);
				else if(strKey.equals("autotitle.searchkey.dayofweek.13"))
					return (String) context.getText(R.string.txt_my__s_memories);
				else if(strKey.equals("autotitle.searchkey.dayofweek.14"))
					return (String) context.getText(R.string.txt_special__s_memories);
				else if(strKey.equals("autotitle.searchkey.dayofweek.15"))
					return (String) context.getText(R.string.txt_precious__s_memories);
				else if(strKey.equals("autotitle.searchkey.dayofweek.16"))
					return (String) context.getText(R.string.txt_beautiful__s_memories);	
				else if(strKey.equals("autotitle.searchkey.dayofweekmorning.1"))
					return (String) context.getText(R.string.txt_my__s_morning);
				else if(strKey.equals("autotitle.searchkey.dayofweekmorning.2"))
					return (String) context.getText(R.string.txt_special__s_morning);
				else if(strKey.equals("autotitle.searchkey.dayofweekmorning.3"))
					return (String) context.getText(R.string.txt_precious__s_morning);
				else if(strKey.equals("autotitle.searchkey.dayofweekmorning.4"))
					return (String) context.getText(R.string.txt_beautiful__s_morning);
				else if(strKey.equals("autotitle.searchkey.dayofweekmorning.5"))
					return (String) context.getText(R.string.txt_my__s_morning_highlights);
				else if(strKey.equals("autotitle.searchkey.dayofweekmorning.6"))
					return (String) context.getText(R.string.txt_special__s_morning_highlights);
				else if(strKey.equals("autotitle.searchkey.dayofweekmorning.7"))
					return (String) context.getText(R.string.txt_precious__s_morning_highlights);
				else if(strKey.equals("autotitle.searchkey.dayofweekmorning.8"))
					return (String) context.getText(R.string.txt_beautiful__s_morning_highlights);
				else if(strKey.equals("autotitle.searchkey.dayofweekmorning.9"))
					return (String) context.getText(R.string.txt_my__s_morning_moments);
				else if(strKey.equals("autotitle.searchkey.dayofweekmorning.10"))
					return (String) context.getText(R.string.txt_special__s_morning_moments);
				else if(strKey.equals("autotitle.searchkey.dayofweekmorning.11"))
					return (String) context.getText(R.string.txt_precious__s_morning_moments);
				else if(strKey.equals("autotitle.searchkey.dayofweekmorning.12"))
					return (String) context.getText(R.string.txt_beautiful__s_morning_moments);
				else if(strKey.equals("autotitle.searchkey.dayofweekmorning.13"))
					return (String) context.getText(R.string.txt_my__s_morning_memories);
				else if(strKey.equals("autotitle.searchkey.dayofweekmorning.14"))
					return (String) context.getText(R.string.txt_special__s_morning_memories);
				else if(strKey.equals("autotitle.searchkey.dayofweekmorning.15"))
					return (String) context.getText(R.string.txt_precious__s_morning_memories);
				else if(strKey.equals("autotitle.searchkey.dayofweekmorning.16"))
					return (String) context.getText(R.string.txt_beautiful__s_morning_memories);	
				else if(strKey.equals("autotitle.searchkey.dayofweekevening.1"))
					return (String) context.getText(R.string.txt_my__s_evening);
				else if(strKey.equals("autotitle.searchkey.dayofweekevening.2"))
					return (String) context.getText(R.string.txt_special__s_evening);
				else if(strKey.equals("autotitle.searchkey.dayofweekevening.3"))
					return (String) context.getText(R.string.txt_precious__s_evening);
				else if(strKey.equals("autotitle.searchkey.dayofweekevening.4"))
					return (String) context.getText(R.string.txt_beautiful__s_evening);
				else if(strKey.equals("autotitle.searchkey.dayofweekevening.5"))
					return (String) context.getText(R.string.txt_my__s_evening_highlights);
				else if(strKey.equals("autotitle.searchkey.dayofweekevening.6"))
					return (String) context.getText(R.string.txt_special__s_evening_highlights);
				else if(strKey.equals("autotitle.searchkey.dayofweekevening.7"))
					return (String) context.getText(R.string.txt_precious__s_evening_highlights);
				else if(strKey.equals("autotitle.searchkey.dayofweekevening.8"))
					return (String) context.getText(R.string.txt_beautiful__s_evening_highlights);
				else if(strKey.equals("autotitle.searchkey.dayofweekevening.9"))
					return (String) context.getText(R.string.txt_my__s_evening_moments);
				else if(strKey.equals("autotitle.searchkey.dayofweekevening.10"))
					return (String) context.getText(R.string.txt_special__s_evening_moments);
				else if(strKey.equals("autotitle.searchkey.dayofweekevening.11"))
					return (String) context.getText(R.string.txt_precious__s_evening_moments);
				else if(strKey.equals("autotitle.searchkey.dayofweekevening.12"))
					return (String) context.getText(R.string.txt_beautiful__s_evening_moments);
				else if(strKey.equals("autotitle.searchkey.dayofweekevening.13"))
					return (String) context.getText(R.string.txt_my__s_evening_memories);
				else if(strKey.equals("autotitle.searchkey.dayofweekevening.14"))
					return (String) context.getText(R.string.txt_special__s_evening_memories);
				else if(strKey.equals("autotitle.searchkey.dayofweekevening.15"))
					return (String) context.getText(R.string.txt_precious__s_evening_memories);
				else if(strKey.equals("autotitle.searchkey.dayofweekevening.16"))
					return (String) context.getText(R.string.txt_beautiful__s_evening_memories);
				else if(strKey.equals("autotitle.searchkey.week.1"))
					return (String) context.getText(R.string.txt_my_week);
				else if(strKey.equals("autotitle.searchkey.week.2"))
					return (String) context.getText(R.string.txt_special_week);
				else if(strKey.equals("autotitle.searchkey.week.3"))
					return (String) context.getText(R.string.txt_precious_week);
				else if(strKey.equals("autotitle.searchkey.week.4"))
					return (String) context.getText(R.string.txt_beautiful_week);
				else if(strKey.equals("autotitle.searchkey.week.5"))
					return (String) context.getText(R.string.txt_my_week_highlights);
				else if(strKey.equals("autotitle.searchkey.week.6"))
					return (String) context.getText(R.string.txt_special_week_highlights);
				else if(strKey.equals("autotitle.searchkey.week.7"))
					return (String) context.getText(R.string.txt_precious_week_highlights);
				else if(strKey.equals("autotitle.searchkey.week.8"))
					return (String) context.getText(R.string.txt_beautiful_week_highlights);
				else if(strKey.equals("autotitle.searchkey.week.9"))
					return (String) context.getText(R.string.txt_my_week_moments);
				else if(strKey.equals("autotitle.searchkey.week.10"))
					return (String) context.getText(R.string.txt_special_week_moments);
				else if(strKey.equals("autotitle.searchkey.week.11"))
					return (String) context.getText(R.string.txt_precious_week_moments);
				else if(strKey.equals("autotitle.searchkey.week.12"))
					return (String) context.getText(R.string.txt_beautiful_week_moments);
				else if(strKey.equals("autotitle.searchkey.week.13"))
					return (String) context.getText(R.string.txt_my_week_memories);
				else if(strKey.equals("autotitle.searchkey.week.14"))
					return (String) context.getText(R.string.txt_special_week_memories);
				else if(strKey.equals("autotitle.searchkey.week.15"))
					return (String) context.getText(R.string.txt_precious_week_memories);
				else if(strKey.equals("autotitle.searchkey.week.16"))
					return (String) context.getText(R.string.txt_beautiful_week_memories);
				else if(strKey.equals("autotitle.searchkey.weekend.1"))
					return (String) context.getText(R.string.txt_my_weekend);
				else if(strKey.equals("autotitle.searchkey.weekend.2"))
					return (String) context.getText(R.string.txt_special_weekend);
				else if(strKey.equals("autotitle.searchkey.weekend.3"))
					return (String) context.getText(R.string.txt_precious_weekend);
				else if(strKey.equals("autotitle.searchkey.weekend.4"))
					return (String) context.getText(R.string.txt_beautiful_weekend);
				else if(strKey.equals("autotitle.searchkey.weekend.5"))
					return (String) context.getText(R.string.txt_my_weekend_highlights);
				else if(strKey.equals("autotitle.searchkey.weekend.6"))
					return (String) context.getText(R.string.txt_special_weekend_highlights);
				else if(strKey.equals("autotitle.searchkey.weekend.7"))
					return (String) context.getText(R.string.txt_precious_weekend_highlights);
				else if(strKey.equals("autotitle.searchkey.weekend.8"))
					return (String) context.getText(R.string.txt_beautiful_weekend_highlights);
				else if(strKey.equals("autotitle.searchkey.weekend.9"))
					return (String) context.getText(R.string.txt_my_weekend_moments);
				else if(strKey.equals("autotitle.searchkey.weekend.10"))
					return (String) context.getText(R.string.txt_special_weekend_moments);
				else if(strKey.equals("autotitle.searchkey.weekend.11"))
					return (String) context.getText(R.string.txt_precious_weekend_moments);
				else if(strKey.equals("autotitle.searchkey.weekend.12"))
					return (String) context.getText(R.string.txt_beautiful_weekend_moments);
				else if(strKey.equals("autotitle.searchkey.weekend.13"))
					return (String) context.getText(R.string.txt_my_weekend_memories);
				else if(strKey.equals("autotitle.searchkey.weekend.14"))
					return (String) context.getText(R.string.txt_special_weekend_memories);
				else if(strKey.equals("autotitle.searchkey.weekend.15"))
					return (String) context.getText(R.string.txt_precious_weekend_memories);
				else if(strKey.equals("autotitle.searchkey.weekend.16"))
					return (String) context.getText(R.string.txt_beautiful_weekend_memories);
				else if(strKey.equals("autotitle.searchkey.month.1"))
					return (String) context.getText(R.string.txt_my__s);
				else if(strKey.equals("autotitle.searchkey.month.2"))
					return (String) context.getText(R.string.txt_special__s);
				else if(strKey.equals("autotitle.searchkey.month.3"))
					return (String) context.getText(R.string.txt_precious__s);
				else if(strKey.equals("autotitle.searchkey.month.4"))
					return (String) context.getText(R.string.txt_beautiful__s);
				else if(strKey.equals("autotitle.searchkey.month.5"))
					return (String) context.getText(R.string.txt_my__s_highlights);
				else if(strKey.equals("autotitle.searchkey.month.6"))
					return (String) context.getText(R.string.txt_special__s_highlights);
				else if(strKey.equals("autotitle.searchkey.month.7"))
					return (String) context.getText(R.string.txt_precious__s_highlights);
				else if(strKey.equals("autotitle.searchkey.month.8"))
					return (String) context.getText(R.string.txt_beautiful__s_highlights);
				else if(strKey.equals("autotitle.searchkey.month.9"))
					return (String) context.getText(R.string.txt_my__s_moments);
				else if(strKey.equals("autotitle.searchkey.month.10"))
					return (String) context.getText(R.string.txt_special__s_moments);
				else if(strKey.equals("autotitle.searchkey.month.11"))
					return (String) context.getText(R.string.txt_precious__s_moments);
				else if(strKey.equals("autotitle.searchkey.month.12"))
					return (String) context.getText(R.string.txt_beautiful__s_moments);
				else if(strKey.equals("autotitle.searchkey.month.13"))
					return (String) context.getText(R.string.txt_my__s_memories);
				else if(strKey.equals("autotitle.searchkey.month.14"))
					return (String) context.getText(R.string.txt_special__s_memories);
				else if(strKey.equals("autotitle.searchkey.month.15"))
					return (String) context.getText(R.string.txt_precious__s_memories);
				else if(strKey.equals("autotitle.searchkey.month.16"))
					return (String) context.getText(R.string.txt_beautiful__s_memories);
				else if(strKey.equals("autotitle.searchkey.spring.1"))
					return (String) context.getText(R.string.txt_my_spring);
				else if(strKey.equals("autotitle.searchkey.spring.2"))
					return (String) context.getText(R.string.txt_special_spring);
				else if(strKey.equals("autotitle.searchkey.spring.3"))
					return (String) context.getText(R.string.txt_precious_spring);
				else if(strKey.equals("autotitle.searchkey.spring.4"))
					return (String) context.getText(R.string.txt_beautiful_spring);
				else if(strKey.equals("autotitle.searchkey.spring.5"))
					return (String) context.getText(R.string.txt_my_spring_highlights);
				else if(strKey.equals("autotitle.searchkey.spring.6"))
					return (String) context.getText(R.string.txt_special_spring_highlights);
				else if(strKey.equals("autotitle.searchkey.spring.7"))
					return (String) context.getText(R.string.txt_precious_spring_highlights);
				else if(strKey.equals("autotitle.searchkey.spring.8"))
					return (String) context.getText(R.string.txt_beautiful_spring_highlights);
				else if(strKey.equals("autotitle.searchkey.spring.9"))
					return (String) context.getText(R.string.txt_my_spring_moments);
				else if(strKey.equals("autotitle.searchkey.spring.10"))
					return (String) context.getText(R.string.txt_special_spring_moments);
				else if(strKey.equals("autotitle.searchkey.spring.11"))
					return (String) context.getText(R.string.txt_precious_spring_moments);
				else if(strKey.equals("autotitle.searchkey.spring.12"))
					return (String) context.getText(R.string.txt_beautiful_spring_moments);
				else if(strKey.equals("autotitle.searchkey.spring.13"))
					return (String) context.getText(R.string.txt_my_spring_memories);
				else if(strKey.equals("autotitle.searchkey.spring.14"))
					return (String) context.getText(R.string.txt_special_spring_memories);
				else if(strKey.equals("autotitle.searchkey.spring.15"))
					return (String) context.getText(R.string.txt_precious_spring_memories);
				else if(strKey.equals("autotitle.searchkey.spring.16"))
					return (String) context.getText(R.string.txt_beautiful_spring_memories);
				else if(strKey.equals("autotitle.searchkey.summer.1"))
					return (String) context.getText(R.string.txt_my_summer);
				else if(strKey.equals("autotitle.searchkey.summer.2"))
					return (String) context.getText(R.string.txt_special_summer);
				else if(strKey.equals("autotitle.searchkey.summer.3"))
					return (String) context.getText(R.string.txt_precious_summer);
				else if(strKey.equals("autotitle.searchkey.summer.4"))
					return (String) context.getText(R.string.txt_beautiful_summer);
				else if(strKey.equals("autotitle.searchkey.summer.5"))
					return (String) context.getText(R.string.txt_my_summer_highlights);
				else if(strKey.equals("autotitle.searchkey.summer.6"))
					return (String) context.getText(R.string.txt_special_summer_highlights);
				else if(strKey.equals("autotitle.searchkey.summer.7"))
					return (String) context.getText(R.string.txt_precious_summer_highlights);
				else if(strKey.equals("autotitle.searchkey.summer.8"))
					return (String) context.getText(R.string.txt_beautiful_summer_highlights);
				else if(strKey.equals("autotitle.searchkey.summer.9"))
					return (String) context.getText(R.string.txt_my_summer_moments);
				else if(strKey.equals("autotitle.searchkey.summer.10"))
					return (String) context.getText(R.string.txt_special_summer_moments);
				else if(strKey.equals("autotitle.searchkey.summer.11"))
					return (String) context.getText(R.string.txt_precious_summer_moments);
				else if(strKey.equals("autotitle.searchkey.summer.12"))
					return (String) context.getText(R.string.txt_beautiful_summer_moments);
				else if(strKey.equals("autotitle.searchkey.summer.13"))
					return (String) context.getText(R.string.txt_my_summer_memories);
				else if(strKey.equals("autotitle.searchkey.summer.14"))
					return (String) context.getText(R.string.txt_special_summer_memories);
				else if(strKey.equals("autotitle.searchkey.summer.15"))
					return (String) context.getText(R.string.txt_precious_summer_memories);
				else if(strKey.equals("autotitle.searchkey.summer.16"))
					return (String) context.getText(R.string.txt_beautiful_summer_memories);
				else if(strKey.equals("autotitle.searchkey.fall.1"))
					return (String) context.getText(R.string.txt_my_fall);
				else if(strKey.equals("autotitle.searchkey.fall.2"))
					return (String) context.getText(R.string.txt_special_fall);
				else if(strKey.equals("autotitle.searchkey.fall.3"))
					return (String) context.getText(R.string.txt_precious_fall);
				else if(strKey.equals("autotitle.searchkey.fall.4"))
					return (String) context.getText(R.string.txt_beautiful_fall);
				else if(strKey.equals("autotitle.searchkey.fall.5"))
					return (String) context.getText(R.string.txt_my_fall_highlights);
				else if(strKey.equals("autotitle.searchkey.fall.6"))
					return (String) context.getText(R.string.txt_special_fall_highlights);
				else if(strKey.equals("autotitle.searchkey.fall.7"))
					return (String) context.getText(R.string.txt_precious_fall_highlights);
				else if(strKey.equals("autotitle.searchkey.fall.8"))
					return (String) context.getText(R.string.txt_beautiful_fall_highlights);
				else if(strKey.equals("autotitle.searchkey.fall.9"))
					return (String) context.getText(R.string.txt_my_fall_moments);
				else if(strKey.equals("autotitle.searchkey.fall.10"))
					return (String) context.getText(R.string.txt_special_fall_moments);
				else if(strKey.equals("autotitle.searchkey.fall.11"))
					return (String) context.getText(R.string.txt_precious_fall_moments);
				else if(strKey.equals("autotitle.searchkey.fall.12"))
					return (String) context.getText(R.string.txt_beautiful_fall_moments);
				else if(strKey.equals("autotitle.searchkey.fall.13"))
					return (String) context.getText(R.string.txt_my_fall_memories);
				else if(strKey.equals("autotitle.searchkey.fall.14"))
					return (String) context.getText(R.string.txt_special_fall_memories);
				else if(strKey.equals("autotitle.searchkey.fall.15"))
					return (String) context.getText(R.string.txt_precious_fall_memories);
				else if(strKey.equals("autotitle.searchkey.fall.16"))
					return (String) context.getText(R.string.txt_beautiful_fall_memories);
				else if(strKey.equals("autotitle.searchkey.winter.1"))
					return (String) context.getText(R.string.txt_my_winter);
				else if(strKey.equals("autotitle.searchkey.winter.2"))
					return (String) context.getText(R.string.txt_special_winter);
				else if(strKey.equals("autotitle.searchkey.winter.3"))
					return (String) context.getText(R.string.txt_precious_winter);
				else if(strKey.equals("autotitle.searchkey.winter.4"))
					return (String) context.getText(R.string.txt_beautiful_winter);
				else if(strKey.equals("autotitle.searchkey.winter.5"))
					return (String) context.getText(R.string.txt_my_winter_highlights);
				else if(strKey.equals("autotitle.searchkey.winter.6"))
					return (String) context.getText(R.string.txt_special_winter_highlights);
				else if(strKey.equals("autotitle.searchkey.winter.7"))
					return (String) context.getText(R.string.txt_precious_winter_highlights);
				else if(strKey.equals("autotitle.searchkey.winter.8"))
					return (String) context.getText(R.string.txt_beautiful_winter_highlights);
				else if(strKey.equals("autotitle.searchkey.winter.9"))
					return (String) context.getText(R.string.txt_my_winter_moments);
				else if(strKey.equals("autotitle.searchkey.winter.10"))
					return (String) context.getText(R.string.txt_special_winter_moments);
				else if(strKey.equals("autotitle.searchkey.winter.11"))
					return (String) context.getText(R.string.txt_precious_winter_moments);
				else if(strKey.equals("autotitle.searchkey.winter.12"))
					return (String) context.getText(R.string.txt_beautiful_winter_moments);
				else if(strKey.equals("autotitle.searchkey.winter.13"))
					return (String) context.getText(R.string.txt_my_winter_memories);
				else if(strKey.equals("autotitle.searchkey.winter.14"))
					return (String) context.getText(R.string.txt_special_winter_memories);
				else if(strKey.equals("autotitle.searchkey.winter.15"))
					return (String) context.getText(R.string.txt_precious_winter_memories);
				else if(strKey.equals("autotitle.searchkey.winter.16"))
					return (String) context.getText(R.string.txt_beautiful_winter_memories);
				else if(strKey.equals("autotitle.searchkey.year.1"))
					return (String) context.getText(R.string.txt_my__s);
				else if(strKey.equals("autotitle.searchkey.year.2"))
					return (String) context.getText(R.string.txt_special__s);
				else if(strKey.equals("autotitle.searchkey.year.3"))
					return (String) context.getText(R.string.txt_precious__s);
				else if(strKey.equals("autotitle.searchkey.year.4"))
					return (String) context.getText(R.string.txt_beautiful__s);
				else if(strKey.equals("autotitle.searchkey.year.5"))
					return (String) context.getText(R.string.txt_my__s_highlights);
				else if(strKey.equals("autotitle.searchkey.year.6"))
					return (String) context.getText(R.string.txt_special__s_highlights);
				else if(strKey.equals("autotitle.searchkey.year.7"))
					return (String) context.getText(R.string.txt_precious__s_highlights);
				else if(strKey.equals("autotitle.searchkey.year.8"))
					return (String) context.getText(R.string.txt_beautiful__s_highlights);
				else if(strKey.equals("autotitle.searchkey.year.9"))
					return (String) context.getText(R.string.txt_my__s_moments);
				else if(strKey.equals("autotitle.searchkey.year.10"))
					return (String) context.getText(R.string.txt_special__s_moments);
				else if(strKey.equals("autotitle.searchkey.year.11"))
					return (String) context.getText(R.string.txt_precious__s_moments);
				else if(strKey.equals("autotitle.searchkey.year.12"))
					return (String) context.getText(R.string.txt_beautiful__s_moments);
				else if(strKey.equals("autotitle.searchkey.year.13"))
					return (String) context.getText(R.string.txt_my__s_memories);
				else if(strKey.equals("autotitle.searchkey.year.14"))
					return (String) context.getText(R.string.txt_special__s_memories);
				else if(strKey.equals("autotitle.searchkey.year.15"))
					return (String) context.getText(R.string.txt_precious__s_memories);
				else if(strKey.equals("autotitle.searchkey.year.16"))
					return (String) context.getText(R.string.txt_beautiful__s_memories);
				else if(strKey.equals("autotitle.searchkey.newyear.1"))
					return (String) context.getText(R.string.txt_new_year___s);
				else if(strKey.equals(KEY_LAST_WEEKEND))
					return (String) context.getText(R.string.txt_last_weekend);
				else if(strKey.equals(KEY_LAST_MONTH))
					return (String) context.getText(R.string.txt_last_month);
			}
		}catch (Throwable e){
			// Prints the stack trace of whatever was thrown, then leaves the catch and falls
			// through to the null return. The caller therefore gets the same null for a failed
			// resource read as for an unknown key and cannot tell the two apart; only the log
			// output shows the difference.
			e.printStackTrace();
		}
		
		// This is the shared exit for a null key, for a key that no branch matched (such as
		// autotitle.keyword.month1 or autotitle.searchkey.week.17), and for any lookup that threw.
		// A matched key whose resource reads back as a plain String returns earlier and never
		// reaches this line.
		return null;
	}
}
