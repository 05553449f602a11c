/*
 * Appends free-form text to one log file per job. start names the file from the start time and
 * opens a shared writer, logText writes and flushes on each call, and stop closes the writer.
 * Logging before start or after stop does nothing.
 */
package com.dranoto.mvfacerecognizer.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JobLogger {
    private static final String TAG = "JobLogger";

    private static FileWriter fileWriter;

    public static File jobFile;
    private static long startTime;



    public static void start(String outputPath){
        Log.d(TAG, "start: ");
        startTime = System.currentTimeMillis();
        try{
            // The file is FaceRecognition-yyyyMMdd-HHmmss.log under outputPath, opened for
            // appending, so a file from the same second keeps its text.
            jobFile = new File(outputPath+"/FaceRecognition-"+SIMPLE_DATE_FORMAT_YYYY_MM_DD_HH_MM_SS.format(new Date(startTime))+".log");
            jobFile.getParentFile().mkdirs();
            fileWriter = new FileWriter(jobFile, true);

        }catch(IOException e){
            // On failure fileWriter keeps its previous value, so logText may write nowhere.
            e.printStackTrace();
        }
    }

    public static void logText(String logText){
        try{
            if(fileWriter != null){
                synchronized (fileWriter) {
                    // No newline is added; callers supply their own line breaks.
                    String output = "" + logText;
                    try {
                        Log.d(TAG, "log: "+output);
                        fileWriter.write(output);
                        fileWriter.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    public static void stop(){
        Log.d(TAG, "stop: ");
        if(fileWriter != null){
            try{
                fileWriter.close();
            }catch(IOException e){
                e.printStackTrace();
            }
        }
        fileWriter = null;
    }





    public static final SimpleDateFormat SIMPLE_DATE_FORMAT_YYYY_MM_DD_HH_MM_SS = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT_HH_MM_DD_MM_YYYY = new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault());

}
