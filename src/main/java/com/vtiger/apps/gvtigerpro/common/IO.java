/*
 * Reads whole streams into memory, either as one UTF-8 string or as the key-value pairs of one INI
 * section. Both methods consume the stream to its end and close it in a finally block, even when
 * reading fails, so callers must not reuse the stream afterwards.
 */
package com.vtiger.apps.gvtigerpro.common;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Stream helpers. Both methods close the stream they read.
 */
public class IO {

	private static final String CHARSET = "UTF-8";

	/**
	 * Reads the whole stream as UTF-8 text.
	 */
	public static String readContents(InputStream stream) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = stream.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// Bytes are decoded once at the end, so a multi-byte UTF-8 character split across two
			// 4096-byte reads stays whole.
			return out.toString(CHARSET);
		} finally {
			stream.close();
		}
	}

	/**
	 * Reads the "key = value" lines of one section of a UTF-8 INI stream. Sections start with a
	 * "[name]" line; lines starting with ';' or '#' are comments. Keys and values are trimmed, and a
	 * value runs from the first '=' to the end of the line. Lines outside the named section are
	 * skipped.
	 */
	public static Map<String, String> readIni(InputStream stream, String section) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, CHARSET));
		try {
			boolean inSection = false;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
					continue;
				}
				if (line.startsWith("[") && line.endsWith("]")) {
					// Every header resets the flag, so a section with another name ends the wanted
					// one. A repeated section name resumes it, and later keys overwrite earlier
					// ones.
					inSection = line.substring(1, line.length() - 1).trim().equals(section);
					continue;
				}
				int separator = line.indexOf('=');
				// Requiring separator > 0 drops lines with no '=' and lines that start with '=',
				// which would give an empty key.
				if (inSection && separator > 0) {
					values.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
				}
			}
		} finally {
			reader.close();
		}
		return values;
	}
}
