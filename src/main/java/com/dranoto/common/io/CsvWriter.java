/*
 * Writes media metadata as CSV lines into a given directory: a flat media list, the media of each
 * cluster, or the media of each cluster of each event. Each entry point creates missing parent
 * directories, writes one file and closes the writer in finally. Errors are printed, not thrown.
 * The nested writers pass a prefix of context values that write flattens, so each line holds the
 * prefix columns and then the media columns, with each value followed by a comma.
 */
package com.dranoto.common.io;

import android.content.Context;

import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mediaclustering.MediaCluster;
import com.dranoto.mediaevents.MediaEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CsvWriter {

	/**
	 * Formats media date-times for the readable column that sits next to the raw value, which Date
	 * reads as milliseconds.
	 */
	private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

	public static void writeMediaList(Context context, List<MediaDescriptorDatabase.Media> mediaList, File directoryPath) {
		BufferedWriter bufferedWriter = null;
		try {
			File file = new File(directoryPath, "media-list.csv");
			file.getParentFile().mkdirs();
			bufferedWriter = new BufferedWriter(new FileWriter(file));
			for (MediaDescriptorDatabase.Media media : mediaList) {
				writeMedia(bufferedWriter, media);
			}
			// Closing here lets flush errors reach the catch. The second close in finally then has
			// no further effect.
			bufferedWriter.close();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			closeQuietly(bufferedWriter);
		}
	}

	/**
	 * Null means the file was never opened, as when the FileWriter constructor threw.
	 */
	private static void closeQuietly(BufferedWriter bufferedWriter) {
		if (bufferedWriter != null) {
			try {
				bufferedWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void writeMediaClusterList(Context context, List<MediaCluster> mediaClusterList, File directoryPath) {
		BufferedWriter bufferedWriter = null;
		try {
			File file = new File(directoryPath, "/media-cluster-list.csv");
			file.getParentFile().mkdirs();
			bufferedWriter = new BufferedWriter(new FileWriter(file));
			if (mediaClusterList != null) {
				int i = 0;
				for (MediaCluster mediaCluster : mediaClusterList) {
					// Lines of the i-th cluster start with MC-i, counting from 0.
					writeMediaCluster(context, bufferedWriter, mediaCluster, "MC-" + i++);
				}
			}
			bufferedWriter.close();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			closeQuietly(bufferedWriter);
		}
	}

	public static void writeMediaEventList(Context context, List<MediaEvent> mediaEventList, File directoryPath) {
		BufferedWriter bufferedWriter = null;
		try {
			File file = new File(directoryPath, "/media-events-list-.csv");
			file.getParentFile().mkdirs();
			bufferedWriter = new BufferedWriter(new FileWriter(file));
			if (mediaEventList != null) {
				int i = 0;
				for (MediaEvent mediaEvent : mediaEventList) {
					// Lines of the i-th event start with EVT-i, counting from 0.
					writeEvent(context, bufferedWriter, mediaEvent, "EVT-" + i++);
				}
			}
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(bufferedWriter);
		}
	}

	private static void writeEvent(Context context, BufferedWriter bufferedWriter, MediaEvent mediaEvent, Object... before) throws IOException {
		if (mediaEvent != null) {
			List<MediaCluster> mediaClusterList = mediaEvent.getMediaClusterList();
			if (mediaClusterList != null) {
				int i = 0;
				for (MediaCluster mediaCluster : mediaClusterList) {
					// The prefix grows to EVT-i, event type, start, end, retry count, MC-j.
					// writeMediaCluster then adds the cluster timestamps, so a line reads
					// EVT-0,type,start,end,retries,MC-0,clusterStart,clusterEnd,path,...
					writeMediaCluster(context, bufferedWriter, mediaCluster, before, mediaEvent.getEventType(), mediaEvent.getEventStartTimeMs(), mediaEvent.getEventEndTimeMs(), mediaEvent.getVsCreationRetryCount(), "MC-" + i++);
				}
			}
		}
	}

	private static void writeMediaCluster(Context context, BufferedWriter bufferedWriter, MediaCluster mediaCluster, Object... before) throws IOException {
		if (mediaCluster != null) {
			// The incoming prefix is nested rather than copied. write flattens it, so the cluster
			// start and end timestamps follow the caller's columns.
			before = new Object[] {
				before,
				mediaCluster.getStartTimestampMs(),
				mediaCluster.getEndTimestampMs()
			};
			for (String mediaPath : mediaCluster.getMediaFilePathsList()) {
				try {
					// Each path is looked up separately, and a failure is printed and skips only
					// that media.
					MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Medias.query(context, mediaPath);
					writeMedia(bufferedWriter, media, before);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Column order after the prefix is path, raw date-time, formatted date-time, duration,
	 * latitude, longitude.
	 */
	private static void writeMedia(BufferedWriter bufferedWriter, MediaDescriptorDatabase.Media media, Object... before) throws IOException {
		writeLine(bufferedWriter, before, media.getFilePath(),
			media.getDateTime(),
			SIMPLE_DATE_FORMAT.format(new Date(media.getDateTime())),
			media.getDuration(),
			media.getLatitude(),
			media.getLongitude()
		);
	}

	/**
	 * The separator is also written after the last value, so every line ends with a trailing
	 * comma.
	 */
	private static void writeLine(BufferedWriter bufferedWriter, Object... objects) throws IOException {
		write(bufferedWriter, objects);
		bufferedWriter.newLine();
	}

	// Nested arrays are flattened into the same line.
	private static void write(BufferedWriter bufferedWriter, Object... objects) throws IOException {
		for (Object object : objects) {
			// A null value still gets its separator, which leaves an empty column.
			if (object != null && object.getClass() != null && object.getClass().isArray()) {
				write(bufferedWriter, (Object[]) object);
			} else {
				if (object != null) {
					bufferedWriter.write(object.toString());
				}
				bufferedWriter.write(",");
			}
		}
	}

}
