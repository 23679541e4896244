/*
 * Reads whole files or streams into strings and copies a stream into a file. The two byte-based
 * readers decode with the platform default charset, and readString decodes UTF-8. readFromLocal
 * closes its file even when a read fails, readFromStream closes the stream only after a full read,
 * and readString leaves the stream open.
 */
package com.quadeno.dict.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class IOUtils {

	/**
	 * Read string data from path
	 * 
	 * @return data as string
	 */
	public static String readFromLocal(String path) throws IOException {
		File file = new File(path);
		// The stream is closed after the read, also when read throws.
		InputStream in = new FileInputStream(file);
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		try {
			int len;
			byte[] buff = new byte[4096];
			while ((len = in.read(buff)) > 0) {
				sb.write(buff, 0, len);
			}
		} finally {
			Commons.tryClose(in);
		}
		return sb.toString();
	}

	/**
	 * read data from stream and convert to String
	 * 
	 * @return convert string data
	 */
	public static String readFromStream(InputStream in) throws IOException {
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		int len;
		byte[] buff = new byte[4096];
		while ((len = in.read(buff)) > 0) {
			sb.write(buff, 0, len);
		}
		// Reached only when the read succeeds; if read throws, the caller's stream stays open.
		Commons.tryClose(in);
		return sb.toString();
	}

	public static String readString(InputStream stream) throws IOException {
		final char[] buff = new char[2048];
		Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
		StringBuilder builder = new StringBuilder();
		while (true) {
			final int read = reader.read(buff);
			// Only -1 ends the input; a zero-length read just appends nothing.
			if (read < 0) {
				break;
			}
			builder.append(buff, 0, read);
		}
		return builder.toString();
	}

	/**
	 * Read data from stream and write to file, overwriting it
	 * 
	 * @return TRUE || FALSE
	 */
	public static boolean readDataFromStreamAndWriteToFile(
			final InputStream is, final String path, final String fileName) {
		FileOutputStream fs = null;
		try {
			try {
				byte[] buffer = new byte[1024];
				int length;
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// The file is created if missing and then opened with append set to false, so any
				// earlier content is replaced.
				File file = new File(path + File.separator + fileName);
				if (!file.exists()) {
					file.createNewFile();
				}
				fs = new FileOutputStream(path + File.separator + fileName,
						false);

				while ((length = is.read(buffer)) >= 0) {
					fs.write(buffer, 0, length);
				}

			} catch (Exception e) {
				Log.e("", e.toString());
				return false;
			}

		} finally {
			// The input stream is closed here whether or not the copy succeeded, so callers must
			// not reuse it. A failed close of the output changes the result to false.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			if (fs != null) {
				try {
					fs.close();
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return true;
	}

}
