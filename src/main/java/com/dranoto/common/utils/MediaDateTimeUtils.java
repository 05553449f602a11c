/*
 * Derives a recording date from a media file name. fileNameToDate lowercases the name and cuts the
 * extension. It then tries the fixed patterns in searchWithFormat; if none parses,
 * serachWithGrouping searches for an 8-digit date, a 6-digit time and an optional trailing number
 * that it adds as milliseconds. Any exception along the way, including a null name or one without
 * a dot, ends in null. main prints the result for each sample name.
 */
package com.dranoto.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Derives a media recording date time from the media file name.
 */
public class MediaDateTimeUtils {
    /**
     * Tried in this order, and the first pattern that parses from the start of the name wins;
     * SimpleDateFormat ignores any text after the matched part.
     */
    private final static String KNOWN_FORMATS[] = {
                "'IMG'_yyyyMMdd_HHmmss",
                "'VID'_yyyyMMdd_HHmmss",
                "yyyyMMdd_HHmmss",
                "'IMG'yyyyMMddHHmmss",
                "'VID'yyyyMMddHHmmss"
        };

    private final static String SAMPLES[] = {

            "IMG_20171221_123344.jpg",
            "VID_20171120_103240.mp4",
            "20121021_101010.jpg",
            "20121021_101010.mp4",
            "20121021_101010.mp4",
            "20121021_101010_001.jpg",
            "20121021_101010_(1).mp4",
            "IMG20120821101010.jpg",
            "VID20120821101010.mp4",
            "DSC_0010.JPG",
            "MOV_0011.mp4",
            "ABC20120821101010.mp4",
            "ABC_20120821_101010.mp4",
            "PQRS_20120821_101010_030.mp4",
            "PQRS-20120821-101010-030.mp4",

    };

    public static void main(String[] args){

        for(String sample : SAMPLES){
            System.out .println(" --- > " + sample + " " + fileNameToDate(sample+"")  );
        }

    }

    private final static SimpleDateFormat FORMAT_YMDHMS = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Used only by serachWithGrouping; SSS puts the trailing number, padded to three digits, into
     * the milliseconds.
     */
    private final static SimpleDateFormat FORMAT_YMDHMSMS = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /**
     * Tries the known file name formats first, then falls back to searching
     * the digit groups of date, time and an optional trailing number.
     *
     * @param mediaFilename the media file name, including its extension
     * @return the parsed date, or null if none could be derived
     */
    public static Date fileNameToDate(String mediaFilename){
        try{
            String fileName = mediaFilename.toLowerCase();

            // remove the file name extension
            // 20121201_123456.jpg      => 20121201_123456
            // 20121201_123456_001.jpg  => 20121201_123456_001
            fileName = fileName.substring(0, fileName.lastIndexOf("."));

            Date ret = null;

            ret = searchWithFormat(fileName);

            if(ret != null){
                return ret;
            }

            ret = serachWithGrouping(fileName);

            if(ret != null){
                return ret;
            }

        }catch (Throwable throwable){
            throwable.printStackTrace();
        }

        return null;
    }


    /**
     * Example: pqrs_20120821_101010_030 gives the date 20120821, then the time 101010 found after
     * the date, then 030, which is formatted as 20120821101010030 and parsed as 10:10:10.030.
     */
    private static Date serachWithGrouping(String fileName){

        Pattern patYMD = Pattern.compile("\\d\\d\\d\\d\\d\\d\\d\\d");
        Matcher matcherYMD = patYMD.matcher(fileName);

        if(matcherYMD.find()){
            String YMD = matcherYMD.group();

            String HMSFilename = fileName.substring(matcherYMD.end());

            Pattern patHMS = Pattern.compile("\\d\\d\\d\\d\\d\\d");
            Matcher matcherHMS = patHMS.matcher(HMSFilename);

            if(matcherHMS.find()){
                String HMS = matcherHMS.group();

                // matcherHMS.end() is relative to the text after the date, so adding
                // matcherYMD.end() gives the absolute position just past the time.
                String msFilename = fileName.substring(matcherYMD.end() + matcherHMS.end());

                Pattern patMS = Pattern.compile("\\d+");
                Matcher matcherMS = patMS.matcher(msFilename);

                if(matcherMS.find()){
                    try{
                        String ms = matcherMS.group();
                        // A digit run too long for an int throws here; the catch then falls
                        // through to parsing without milliseconds.
                        Integer msNumber = Integer.valueOf(ms);

                        String YMDHMSMS = String.format("%s%s%03d", YMD, HMS, msNumber);

                        Date date = FORMAT_YMDHMSMS.parse(YMDHMSMS);
                        return date;
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                }

                try{
                    String YMDHMS = String.format("%s%s", YMD, HMS);
                    Date date = FORMAT_YMDHMS.parse(YMDHMS);
                    return date;
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    private static Date searchWithFormat(String fileName){

        // "20121201_123456.jpg        => 20121201_123456
        // "20121201_123456_001.jpg    => 20121201_123456_001

        for(String format : KNOWN_FORMATS){
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            try {
                Date date = sdf.parse(fileName);

                // Example: 20121021_101010_001 parses with yyyyMMdd_HHmmss, whose 15 characters
                // are fewer than the name's 19, so the digits in _001 add 1 millisecond.
                if(format.length() < fileName.length()){
                    // digits after the formatted part are added as milliseconds
                    Pattern pat = Pattern.compile("\\d+");
                    Matcher mat = pat.matcher(fileName.substring(format.length()));

                    if(mat.find()){
                        String msStr = mat.group();

                        // A NumberFormatException here is not a ParseException, so it escapes to
                        // fileNameToDate and the result becomes null.
                        Integer msInt = Integer.valueOf(msStr);

                        Date milliseconds = new Date(date.getTime() + msInt);

                        return milliseconds;
                    }
                }

                return date;
            } catch (ParseException ex) {
                // this format does not match, try the next one

            }

        }

        // Null here sends the caller on to serachWithGrouping.
        return null;
    }

}
