/*
 * Converts between RFC 3339 strings, Date objects, millisecond counts and "dd-MM-yyyy HH:mm" text,
 * and shifts a GMT+0 instant to the device zone. Both RFC 3339 parsers take one of two routes. A
 * trailing Z is parsed with a literal-Z pattern in GMT+0, while a numeric offset has its colon
 * removed so the Z pattern letter can read it. Each route retries with a six-digit fraction
 * pattern after the fraction is cut to milliseconds. parseRFC3339Date passes parse errors to its
 * caller.
 */
package com.quadeno.dict.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtils {

	// ====================Convert date api depend====================
	public static Date parseRFC3339Date(String driveDbFormat) throws java.text.ParseException,
			IndexOutOfBoundsException {
		if (driveDbFormat == null)
			return null;
		Date d = new Date();
		// The quoted 'Z' matches only the letter and is not read as a zone, so the formats are
		// set to GMT+0 here.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		SimpleDateFormat backupFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'");
		format.setTimeZone(sGgDriveDefaultTimeZone);
		backupFormat.setTimeZone(sGgDriveDefaultTimeZone);
		if (driveDbFormat.endsWith("Z")) {
			try {
				d = format.parse(driveDbFormat);
			} catch (ParseException e) {
				// Lenient; the fraction is first cut to three digits so it is read as
				// milliseconds.
				backupFormat.setLenient(true);
				d = backupFormat.parse(trimFractionToMillis(driveDbFormat));
			}
		}
		else {
			// Cuts at the last '-' and deletes the first colon after it, so an ending of "-07:00"
			// becomes "-0700". If no colon follows that dash, substring throws
			// IndexOutOfBoundsException.
			String s0 = driveDbFormat.substring(0, driveDbFormat.lastIndexOf('-'));
			String s1 = driveDbFormat.substring(driveDbFormat.lastIndexOf('-'));
			s1 = s1.substring(0, s1.indexOf(':')) + s1.substring(s1.indexOf(':') + 1);
			driveDbFormat = s0 + s1;
			try {
				// The Z letter takes the offset from the text itself, so the default zone of this
				// format does not change the parsed instant.
				d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(driveDbFormat);
			} catch (ParseException e) {
				SimpleDateFormat offsetBackupFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");
				offsetBackupFormat.setLenient(true);
				d = offsetBackupFormat.parse(trimFractionToMillis(driveDbFormat));
			}
		}
		return d;

	}

	/**
	 * Parses the same way as parseRFC3339Date and formats the result with convertDateToString.
	 * Here parse errors are caught, but a missing colon after the last dash still throws.
	 */
	public static String parseRFC3339DateToString(String driveDbFormat) {
		if (driveDbFormat == null)
			return null;
		Log.e("DateString", driveDbFormat);
		Date d = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		SimpleDateFormat backupFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'");
		// Like parseRFC3339Date, this method reads the string as GMT+0.
		format.setTimeZone(TimeZone.getTimeZone(GG_DEFAULT_TIMEZONE_NAME));
		backupFormat.setTimeZone(TimeZone.getTimeZone(GG_DEFAULT_TIMEZONE_NAME));

		// When both patterns fail, the error is printed and an empty string is returned.
		if (driveDbFormat.endsWith("Z")) {
			try {
				d = format.parse(driveDbFormat);
			} catch (ParseException e) {
				backupFormat.setLenient(true);
				try {
					d = backupFormat.parse(trimFractionToMillis(driveDbFormat));
				} catch (ParseException e1) {
					e1.printStackTrace();
					d = null;
				}
			}
		}

		else {
			String s0 = driveDbFormat.substring(0, driveDbFormat.lastIndexOf('-'));
			String s1 = driveDbFormat.substring(driveDbFormat.lastIndexOf('-'));
			s1 = s1.substring(0, s1.indexOf(':')) + s1.substring(s1.indexOf(':') + 1);
			driveDbFormat = s0 + s1;
			try {
				d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(driveDbFormat);
			} catch (ParseException e) {
				SimpleDateFormat offsetBackupFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");
				offsetBackupFormat.setLenient(true);
				try {
					d = offsetBackupFormat.parse(trimFractionToMillis(driveDbFormat));
				} catch (ParseException e1) {
					e1.printStackTrace();
					d = null;
				}
			}
		}
		return convertDateToString(d);
	}

	/**
	 * Formats in the device's default zone. A null date makes format throw, and that is caught, so
	 * the result stays empty.
	 */
	public static String convertDateToString(Date date) {
		String s = "";
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
			s = formatter.format(date);

		} catch (Exception ex) {

		}
		return s;

	}

	/**
	 * A null ms fails on unboxing inside the try, so it also yields an empty string.
	 */
	public static String convertMilisecondsToString(Long ms) {
		String s = "";
		try {
			Date d = new Date(ms);
			s = convertDateToString(d);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Reverses convertDateToString to the minute, read in the default zone. Unparseable or null
	 * input returns 0.
	 */
	public static long convertDateToMiliseconds(String date) {

		long l = 0;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
			l = formatter.parse(date).getTime();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return l;
	}

	// ======================================================== Convert time zone

	private static final TimeZone sGgDriveDefaultTimeZone = TimeZone.getTimeZone("GMT+0");
	private static final String GG_DEFAULT_TIMEZONE_NAME = "GMT+0";
	/**
	 * Captured once at class load, so a later change of the device zone is not seen.
	 */
	private static final TimeZone sLocalDefaultTimeZone = TimeZone.getDefault();

	/**
	 * Convert GG default time zone to local time zone
	 */
	public static long convertGoogleDefaultTimeZoneToLocalTimeZone(long gsTimeZoneDate) {
		// Adds the local offset at that instant minus the GMT+0 offset, which is zero. In a +7
		// hour zone, 0 becomes 25,200,000.
		long localDate = gsTimeZoneDate + (sLocalDefaultTimeZone.getOffset(gsTimeZoneDate) - sGgDriveDefaultTimeZone
				.getOffset(gsTimeZoneDate));
		return localDate;
	}

	/**
	 * Keeps at most three fractional-second digits so the fraction is read as milliseconds.
	 */
	private static String trimFractionToMillis(String date) {
		// Counts the digits after the first dot and keeps three, so ".123456Z" becomes ".123Z".
		// Three or fewer digits, or no dot, return the input unchanged.
		int dot = date.indexOf('.');
		if (dot < 0)
			return date;
		int end = dot + 1;
		while (end < date.length() && Character.isDigit(date.charAt(end)))
			end++;
		if (end - dot - 1 <= 3)
			return date;
		return date.substring(0, dot + 4) + date.substring(end);
	}

}
