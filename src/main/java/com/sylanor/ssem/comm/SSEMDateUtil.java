/*
 * Converts between epoch milliseconds and text with SimpleDateFormat patterns and shifts dates
 * with Calendar arithmetic, in the device's default time zone and locale, except getBetweenDay,
 * which works in UTC. Methods either shift a millisecond value, format the current time in a fixed
 * pattern, or parse a string with a caller's pattern, shift one field and format it back with that
 * same pattern so output keeps the input's shape. getLastDay, getBetweenMonth and getBetweenDay
 * read strings that begin with a four-digit year and two-digit month. Each call builds its own
 * formatter and Calendar, so nothing is shared between calls.
 */
package com.sylanor.ssem.comm;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SSEMDateUtil {

	/**
	 * SimpleDateFormat is lenient by default, so out-of-range fields roll over: a 30th of February
	 * parses as a day in March; unparsable text throws ParseException.
	 */
	public static long toDate(String date, String format) throws ParseException {

		SimpleDateFormat formatter = new SimpleDateFormat(format);
		return formatter.parse(date).getTime();

	}

	public static String toString(long date, String format)
	{
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		return formatter.format(new Date(date));
	}

	/**
	 * Calendar.add clamps to the last valid day: adding 1 month to January 31 gives February 28 or
	 * 29, not a date in March.
	 */
	public static long addMonth(long date, int month) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		c.add(Calendar.MONTH, month);
		return c.getTimeInMillis();
	}

	/**
	 * Each getter here reads the clock separately, so two calls made across a second or midnight
	 * boundary describe different moments.
	 */
	public static String getYyyyMmDdHhmmss() {
		return toString(System.currentTimeMillis(), "yyyyMMddHHmmss");
	}

	public static String getYyyyMmDd() {
		return toString(System.currentTimeMillis(), "yyyyMMdd");
	}

	public static String getYyyyMm() {
		return toString(System.currentTimeMillis(), "yyyyMM");
	}

	public static String getYyyy() {
		return toString(System.currentTimeMillis(), "yyyy");
	}

	public static String getMM() {
		return toString(System.currentTimeMillis(), "MM");
	}

	public static String getDD() {
		return toString(System.currentTimeMillis(), "dd");
	}

	public static String getHhmmss() {
		return toString(System.currentTimeMillis(), "HHmmss");
	}

	public static String getHhmm() {
		return toString(System.currentTimeMillis(), "HHmm");
	}

	/**
	 * field is a Calendar field constant such as Calendar.DATE; a negative value moves backward.
	 */
	public static long add(long date, int field, int value) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		cal.add(field, value);
		return cal.getTimeInMillis();
	}

	/**
	 * Shifts the current time by value units of field and returns yyyyMMdd; add(Calendar.DATE, -1)
	 * gives the previous day.
	 */
	public static String add(int field, int value) {
		return add(field, value, "yyyyMMdd");
	}

	public static String add(int field, int value, String format) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(field, value);
		return toString(cal.getTimeInMillis(), format);
	}

	/**
	 * Parses with pattern, adds dayCount days (negative moves back) and formats with the same
	 * pattern; addOneDay, minusOneDay and addTwoDay follow the same steps with 1, -1 and 2.
	 */
	public static String addDay(String nowString, String pattern, int dayCount) throws ParseException {
		DateFormat dateFormat = new SimpleDateFormat(pattern);
		Date dateFrom = dateFormat.parse(nowString);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateFrom);
		calendar.add(Calendar.DAY_OF_MONTH, dayCount);

		return dateFormat.format(calendar.getTime());
	}

	public static String addOneDay(String nowString, String pattern) throws ParseException {
		DateFormat dateFormat = new SimpleDateFormat(pattern);
		Date dateFrom = dateFormat.parse(nowString);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateFrom);
		calendar.add(Calendar.DAY_OF_MONTH, 1);

		return dateFormat.format(calendar.getTime());
	}

	public static String minusOneDay(String nowString, String pattern) throws ParseException {
		DateFormat dateFormat = new SimpleDateFormat(pattern);
		Date dateFrom = dateFormat.parse(nowString);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateFrom);

		calendar.add(Calendar.DAY_OF_MONTH, -1);

		return dateFormat.format(calendar.getTime());
	}

	public static String addTwoDay(String nowString, String pattern) throws ParseException {
		DateFormat dateFormat = new SimpleDateFormat(pattern);
		Date dateFrom = dateFormat.parse(nowString);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateFrom);
		calendar.add(Calendar.DAY_OF_MONTH, 2);

		return dateFormat.format(calendar.getTime());
	}

	/**
	 * Clamps like the millisecond addMonth: with "yyyyMMdd", one month after a January 31 is the
	 * last day of February.
	 */
	public static String addMonth(String nowString, String pattern, int monthCount) throws ParseException {
		DateFormat dateFormat = new SimpleDateFormat(pattern);
		Date dateFrom = dateFormat.parse(nowString);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateFrom);
		calendar.add(Calendar.MONTH, monthCount);

		return dateFormat.format(calendar.getTime());
	}

	public static String addYear(String nowString, String pattern, int yearCount) throws ParseException {
		DateFormat dateFormat = new SimpleDateFormat(pattern);
		Date dateFrom = dateFormat.parse(nowString);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateFrom);
		calendar.add(Calendar.YEAR, yearCount);

		return dateFormat.format(calendar.getTime());
	}

	/**
	 * General form of the string shifters: any Calendar field, same parse, shift and format steps.
	 */
	public static String add(int field, String nowString, String pattern, int amount) throws ParseException {
		DateFormat dateFormat = new SimpleDateFormat(pattern);
		Date dateFrom = dateFormat.parse(nowString);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateFrom);
		calendar.add(field, amount);

		return dateFormat.format(calendar.getTime());
	}

	/**
	 * Sets day 1 before getActualMaximum so the current day of month cannot roll the calendar into
	 * the next month; the whole input is returned with the day appended, so a February of a
	 * non-leap year gets 28 and an April gets 30.
	 */
	public static String getLastDay(String yyyymm) {
		String year = yyyymm.substring(0, 4);
		String month = yyyymm.substring(4, 6);

		Calendar cal = Calendar.getInstance();
		cal.set(Integer.parseInt(year), Integer.parseInt(month) - 1, 1);
		int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		return yyyymm + lastDay;
	}

	/**
	 * Counts months from the year and month prefixes only, ignoring days; a start in month 11 and
	 * an end in month 2 of the next year gives 12 + (2 - 11) = 3, and the result is negative when
	 * end precedes start.
	 */
	public static int getBetweenMonth(String start, String end) {

		int startYear = Integer.parseInt(start.substring(0, 4));
		int startMonth = Integer.parseInt(start.substring(4, 6));
		int endYear = Integer.parseInt(end.substring(0, 4));
		int endMonth = Integer.parseInt(end.substring(4, 6));

		return (endYear - startYear) * 12 + (endMonth - startMonth);

	}

	/**
	 * Both yyyyMMdd strings parse to midnight, and the gap divides by 86,400,000 ms into whole
	 * days; the 1st to the 31st of a month gives 30, and an earlier end gives a negative count.
	 */
	public static long getBetweenDay(String start, String end) throws Exception {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// every day has 24 hours in UTC, so a daylight-saving change loses none
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date startDate = sdf.parse(start);
		Date endDate = sdf.parse(end);
		long diff = endDate.getTime() - startDate.getTime();

		return diff / (24 * 60 * 60 * 1000);

	}

}
