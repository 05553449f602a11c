/*
 * Collects per-job statistics in static fields and opens a per-job log file. start zeroes every
 * long counter and timer, records the start time and opens an appending writer on a file named
 * after that time inside the given folder; stop closes that writer. The scan-time and scan-count
 * fields are public, so callers can add to them between the two calls. All state is static, so a
 * second start replaces the state of the first. getTotalTimeString turns a count of seconds into
 * readable text.
 */
package com.dranoto.common.log.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JobLogger {
    private static final String TAG = JobLogger.class.getSimpleName();
    /**
     * Set by start and used only to build the log file name.
     */
    private static long startTime;

    /**
     * Formats startTime into the log file name, giving names of the form job-yyyyMMdd-HHmmss.log.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT_YYYY_MM_DD_HH_MM_SS = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT_HH_MM_DD_MM_YYYY = new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault());
    /**
     * Opened by start and closed by stop. If opening fails, it keeps whatever writer it held
     * before.
     */
    private static FileWriter fileWriter;
    public static File jobFile ;

    //Time stamps
    public static long metadataAnalysisScanTime;
    public static long numOfMetadataAnalysisScan;
    public static long pictureQualityScanTime;
    public static long numOfPictureQualityScan;
    public static long memopicScanTime;
    public static long numOfMemopicScan;
    public static long similarityScanTime;
    public static long numOfSimilarityScan;
    public static long saliencyScanTime;
    public static long numOfSaliencyScan;
    public static long faceDetectionScanTime;
    public static long numOfFaceDetectionScan;
    public static long fastQualityScanTime  ;
    public static long numOfFastQualityScan;
    public static long fastSimilarityScanTime;
    public static long numOfFastSimilarityScan;
    public static long faceRecognitionScanTime  ;
    public static long numOfFaceRecognitionScan;
    public static long aiEngineTime  ;

    //Input information
    public static long numPicturesForEvent;
    public static long numVideosForEvent;

    //Output
    public static long videoQualityScanTime;
    public static String outputVideoPath;

    /**
     * Resets every counter before the job begins. outputVideoPath is not cleared, so it keeps the
     * previous job's value until it is set again.
     */
    public static void start(String folderPath){
        Log.d(TAG, "start: ");
        startTime = System.currentTimeMillis();
        numPicturesForEvent = 0;
        numVideosForEvent = 0;

        metadataAnalysisScanTime = 0;
        numOfMetadataAnalysisScan = 0;
        pictureQualityScanTime = 0;
        numOfPictureQualityScan = 0;
        memopicScanTime = 0;
        numOfMemopicScan = 0;
        similarityScanTime = 0;
        numOfSimilarityScan = 0;
        saliencyScanTime = 0;
        numOfSaliencyScan = 0;
        faceDetectionScanTime = 0;
        numOfFaceDetectionScan = 0;

        fastQualityScanTime  = 0;
        numOfFastQualityScan = 0;
        fastSimilarityScanTime = 0;
        numOfFastSimilarityScan = 0;
        faceRecognitionScanTime = 0;
        numOfFaceRecognitionScan = 0;

        videoQualityScanTime= 0;
        aiEngineTime = 0;
        try{
            String jobFileString = folderPath+ "/job-" + SIMPLE_DATE_FORMAT_YYYY_MM_DD_HH_MM_SS.format(new Date(startTime)) + ".log" ;
            jobFile = new File(jobFileString);
            // Creates folderPath and any missing parents, so the FileWriter below does not fail on
            // an absent directory.
            jobFile.getParentFile().mkdirs();
            // Opens the writer in append mode. Two starts within the same second reuse one file
            // name and add to that file.
            fileWriter = new FileWriter(jobFile, true);
        }catch (IOException e){
            e.printStackTrace();
        }

    }
    public static void stop(){
        Log.d(TAG, "stop: ");

        // The null check lets stop run safely even when start was never called or failed on its
        // first call.
        if (fileWriter != null){
            try{
                fileWriter.close();
            }catch (IOException e){
                e.printStackTrace();
            }
        }

    }

    public static void logText(String msg){
    }

    public static void log(String... value){
    }

    /**
     * Whole minutes are added only when there is at least one. For example, 125 gives "2 mins 5
     * seconds" and 45 gives "45 seconds". Java division truncates toward zero, so -70 gives "-10
     * seconds".
     */
    public static String getTotalTimeString(int totalTimeSeconds){
        String mins = "";
        String str = "";
        try{
            if ((totalTimeSeconds / 60) > 0){
                mins = "" + (totalTimeSeconds / 60) + " mins ";
            }
            str = "" + (totalTimeSeconds % 60) + " seconds";
        }catch (Exception e){
            e.printStackTrace();
        }
        return mins+ str;
    }

    public static void logPowerStatus(Context context){
    }

    public static void logVerdict(){
    }
}
