/*
 * Stores caption text for an event or cluster as string pairs in a HashMap, under fixed key
 * constants plus formatted keys for indexed locations and word-specific prepositions. Each setter
 * puts one value and returns this for chaining, and each getter reads the value back, yielding
 * null when nothing was set. Arrays of candidate start words, weather, season and preposition
 * values are published as constants. The nested TimeText enum turns a Calendar's time of day into
 * a period name such as Morning or Night.
 */
package com.dranoto.ee;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * The text map of this MediaEvent or MediaCluster.
 */
public class TextMap extends HashMap<String, String> {

  // text keys
  public static final String KEY_DATE = "key_date";
  public static final String KEY_DAY = "key_day";
  public static final String KEY_MONTH = "key_month";
  public static final String KEY_YEAR = "key_year";
  public static final String KEY_DATE_FORMAT = "key_date_format";

  // time
  public static final String KEY_TIME = "key_time";

  // weather & season
  public static final String KEY_WEATHER = "key_weather";
  public static final String KEY_SEASON = "key_season";

  // location
  public static final String KEY_FORMAT_LOCATION = "key_location_%d";

  // preposition
  public static final String KEY_FORMAT_PREPOSITION = "key_preposition_%s";

  public static final String KEY_MULTI_LINE_SENTENCE = "key_multi_line_sentence";
  public static final String KEY_START_WORD = "key_start_word";

  public static final String[] POSSIBLE_START_WORD_LIST = new String[]{
      "A",
      "Another",
      "One",
      "My",
  };

  public static final String[] POSSIBLE_WEATHER_LIST = new String[]{
      "Clear",
      "Cloudy",
      "Rainy",
      "Snowy",
      "Foggy",
      "Windy",
      "Stormy",
      "Hazy",
  };

  public static final String[] ALTERNATE_WEATHER_LIST = new String[]{
    "Awesome",
    "Great",
    "Lovely",
    "Beautiful",
  };

  public static final String[] POSSIBLE_PREPOSITIONS = new String[]{
      "at",
      "in",
      "on",
      "of",
      "to",
      "for",
  };

  public static final String[] POSSIBLE_SEASON_LIST = new String[]{
      "Fall",
      "Winter",
      "Spring",
      "Summer",
  };

  public TextMap setStartWord(String word) {
    this.put(KEY_START_WORD, word);

    return this;
  }

  public TextMap setTimeText(String timeText) {
    super.put(KEY_TIME_TEXT, timeText);

    return this;
  }

  /**
   * Each constant's bounds are stored as milliseconds since midnight, parsed from its HH:mm
   * strings when the constants are created; for example, Morning becomes 14,400,000 to 39,600,000.
   */
  public enum TimeText {
    Morning("04:00", "11:00"),
    Noon("11:00", "13:00"),
    Afternoon("13:00", "17:00"),
    Evening("17:00", "23:00"),
    Night("23:00", "04:00")
    ;

    private long startHours;
    private long endHours;
    private String text;

    /**
     * Parses each bound with the shared HH:mm format and rebuilds the seconds past midnight from a
     * Calendar: "04:00" gives (4 * 60 + 0) * 60 + 0 = 14,400 s, which is then multiplied by 1000.
     * If parsing throws, the error is only printed and any bound not yet set stays 0.
     */
    private void init(String startTime, String endTime) {
      try {
        Calendar calendar = Calendar.getInstance();
        Date startDate = SIMPLE_DATE_FORMAT_HH_MM.parse(startTime);
        calendar.setTimeInMillis(startDate.getTime());
        startHours = (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) * 60 + calendar.get(Calendar.SECOND);
        startHours = startHours * 1000;

        Date endDate = SIMPLE_DATE_FORMAT_HH_MM.parse(endTime);
        calendar.setTimeInMillis(endDate.getTime());
        endHours = (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) * 60 + calendar.get(Calendar.SECOND);
        endHours = endHours * 1000;
      } catch (Throwable e) {
        e.printStackTrace();
      }

    }

    TimeText(String startTime, String endTime) {
      init(startTime, endTime);
    }

    TimeText(String startTime, String endTime, String text) {
      init(startTime, endTime);
      this.text = text;
    }

    public long getStartHours() {
      return startHours;
    }

    public long getEndHours() {
      return endHours;
    }

    /**
     * Every constant uses the two-argument constructor, so text is null and the constant name,
     * such as Afternoon, is returned.
     */
    public String getText() {
      return text == null ? name() : text;
    }

    /**
     * Constants are tried in declaration order with inclusive bounds, so exactly 11:00:00 returns
     * Morning, not Noon, while 11:00:30 (39,630,000 ms) returns Noon.
     */
    public static String valueOf(Calendar calendar) {
      int hoursText = calendar.get(Calendar.HOUR_OF_DAY);
      int minutes = calendar.get(Calendar.MINUTE);
      int seconds = calendar.get(Calendar.SECOND);
      long timeMSec = (hoursText * 60 + minutes) * 60 + seconds;
      timeMSec = timeMSec * 1000;

      for (TimeText timeText : TimeText.values()) {
        long start = timeText.getStartHours();
        long end = timeText.getEndHours();
        // Ranges that cross midnight wrap around
        boolean inRange = start <= end
            ? timeMSec >= start && timeMSec <= end
            : timeMSec >= start || timeMSec <= end;
        // For Night the start, 82,800,000, exceeds the end, 14,400,000, so 01:30 (5,400,000 ms)
        // matches through the second comparison.
        if (inRange) {
          return timeText.getText();
        }
      }

      // Reached only when no range contains the time; %2d pads the hour with a space, so hour 9
      // gives " 900" and hour 14 gives "1400".
      return String.format("%2d00", hoursText);
    }
  }

  public static final String KEY_TIME_TEXT = "key_time_text";
  /**
   * Parses the HH:mm bounds in TimeText.init; it is a static field of TextMap, whose static
   * initialisation runs when the enum first reads it.
   */
  private static final SimpleDateFormat SIMPLE_DATE_FORMAT_HH_MM = new SimpleDateFormat("HH:mm");

  public TextMap setDate(String date) {
    this.put(KEY_DATE, date);

    return this;
  }

  public TextMap setDay(String day) {
    this.put(KEY_DAY, day);

    return this;
  }

  public TextMap setMonth(String month) {
    this.put(KEY_MONTH, month);

    return this;
  }

  public TextMap setYear(String year) {
    this.put(KEY_YEAR, year);

    return this;
  }

  public TextMap setDateFormat(String dateFormat) {
    this.put(KEY_DATE_FORMAT, dateFormat);

    return this;
  }

  public TextMap setTime(String time) {
    this.put(KEY_TIME, time);

    return this;
  }

  public TextMap setWeather(String weather) {
    this.put(KEY_WEATHER, weather);

    return this;
  }

  public TextMap setSeason(String season) {
    this.put(KEY_SEASON, season);

    return this;
  }

  /**
   * Locations are keyed by index, so index 2 is stored under "key_location_2", and getLocation
   * must be given the same index.
   */
  public TextMap setLocation(int index, String locationName) {
    this.put(String.format(KEY_FORMAT_LOCATION, index), locationName);

    return this;
  }

  /**
   * The key comes from the lowercased word and the value is the preposition: setPreposition("at",
   * "Park") stores "key_preposition_park" = "at", which getPreposition("PARK") also finds. word
   * must not be null.
   */
  public TextMap setPreposition(String preposition, String word) {
    this.put(String.format(KEY_FORMAT_PREPOSITION, word.toLowerCase()), preposition);

    return this;
  }

  public TextMap setMultiLineSentence(String sentence) {
    this.put(KEY_MULTI_LINE_SENTENCE, sentence);

    return this;
  }


  public String getStartWord() {
    return this.get(KEY_START_WORD);
  }

  public String getWeather() {
    return this.get(KEY_WEATHER);
  }

  public String getSeason() {
    return this.get(KEY_SEASON);
  }

  public String getTimeText() {
    return this.get(KEY_TIME_TEXT);
  }

  public String getDay() {
    return this.get(KEY_DAY);
  }

  public String getDate() {
    return this.get(KEY_DATE);
  }

  public String getMonth() {
    return this.get(KEY_MONTH);
  }

  public String getYear() {
    return this.get(KEY_YEAR);
  }

  public String getDateFormat() {
    return this.get(KEY_DATE_FORMAT);
  }

  public String getTime() {
    return this.get(KEY_TIME);
  }

  public String getLocation(int index) {
    return this.get(String.format(KEY_FORMAT_LOCATION, index));
  }

  public String getPreposition(String word) {
    return this.get(String.format(KEY_FORMAT_PREPOSITION, word.toLowerCase()));
  }

  public String getMultiLineSentence() {
    return this.get(KEY_MULTI_LINE_SENTENCE);
  }
}
