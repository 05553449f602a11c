/*
 * Splits character input into comma-separated rows, one readRow call per row, until readRow
 * returns null. Quote and line-ending state is kept in fields between calls, so one instance
 * should read a single stream from start to end.
 */
package com.dranoto.common.io;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CsvReader {

	// Kept across rows so that a "\r\n" line ending does not produce an extra empty row.
	boolean insideQ = false;
	boolean eolStarted = false;

	private InputStreamReader inputStreamReader;

	public CsvReader(InputStream inputStream) {
		inputStreamReader = new InputStreamReader(inputStream);
	}

	/**
	 * Reads one char at a time. A quote toggles insideQ and is dropped, so a,"b,c" gives [a, b,c].
	 * The first CR or LF ends the row, and any CR or LF that follows while eolStarted is still set
	 * is skipped, which also skips blank lines.
	 */
	public String[] readRow() throws IOException {
		char[] c = new char[1];
		StringBuilder sb = new StringBuilder();
		List<String> row = new ArrayList<String>();
		while (inputStreamReader.read(c) > 0) {
			if (c[0] == '"') {
				insideQ = !insideQ;
				eolStarted = false;
			} else if (c[0] == ',') {
				eolStarted = false;
				if (insideQ) {
					sb.append(c);
				} else {
					row.add(sb.toString());
					sb = new StringBuilder();
				}
			} else if (c[0] == '\n' || c[0] == '\r') {
				if (insideQ) {
					sb.append(c);
				} else if (!eolStarted) {
					row.add(sb.toString());
					eolStarted = true;
					break;
				}
			} else {
				eolStarted = false;
				sb.append(c);
			}
		}
		// At end of input with no line break, the last field is still pending here. An empty row
		// means nothing was read, so null ends the caller's loop.
		if (!eolStarted && (sb.length() > 0 || !row.isEmpty()))
			row.add(sb.toString());
		if (row.isEmpty())
			return null;
		return row.toArray(new String[0]);
	}

	public void close() throws IOException {
		inputStreamReader.close();
	}

	public static void main(String[] args) {
		try {
			CsvReader csvReader = new CsvReader(new FileInputStream("strings.csv"));
			String[] tmp;
			while ((tmp = csvReader.readRow()) != null) {
				System.out.println(Arrays.toString(tmp));
			}
			csvReader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
