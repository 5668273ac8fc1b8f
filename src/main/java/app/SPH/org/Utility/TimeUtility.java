/*
 * Formats date and time values for display, either with Gregorian years or with Republic of China
 * (Minguo) years, which are obtained by subtracting 1911 from the year. Input arrives as compact
 * yyyyMMdd strings, as slash-separated fields or as separate ints. Each string method parses its
 * own input with substring or split and Integer.parseInt, then builds the result by concatenation,
 * and several of them zero-pad fields below 10. Weekday and clinic-session names come from Android
 * string resources through the Context argument. MsgToText, DBTimeToText and TimeToText share the
 * private getWeek helper.
 */
package app.SPH.org.Utility;

import android.content.Context;
import android.util.Log;

import app.SPH.org.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtility {


	// strresult格式yyyyMMdd
	public static String turnagoodday(Context context, String strresult,
			String daystr, String clinicstr, boolean TWweek) {
		// Builds "date(weekday) session" from three inputs: a yyyyMMdd string, a weekday number
		// daystr where 0 is Sunday through 6 Saturday, and a clinic number clinicstr where 0 to 3
		// map to the dawn, morning, afternoon and night resources. Month and day keep their
		// leading zeros because they are copied as substrings.
		String resultstr = new String();
		String resultday = new String();
		String resulttime = new String();
		String week = new String();
		if (TWweek == true) {
			String temp = "";
			// With TWweek set, the four-digit year is shifted to the Minguo count, so a year field
			// of 2000 becomes 89 and the output starts "89/" followed by the copied MM/dd.
			int temp2 = Integer.parseInt(strresult.substring(0, 4));
			temp2 = temp2 - 1911;
			temp = Integer.toString(temp2);
			resultday = temp + "/" + strresult.substring(4, 6) + "/"
					+ strresult.substring(6, 8);
		} else {
			// Parsing the year and turning it back into text drops any leading zeros in the year
			// field.
			resultday = (Integer.parseInt(strresult.substring(0, 4)) + "/"
					+ strresult.substring(4, 6) + "/" + strresult
					.substring(6, 8));
		}
		int daytemp = Integer.parseInt(daystr);
		switch (daytemp) {
		case 0:
			week = context.getString(R.string.sunday);
			break;
		case 1:
			week = context.getString(R.string.monday);
			break;
		case 2:
			week = context.getString(R.string.tuesday);
			break;
		case 3:
			week = context.getString(R.string.wednesday);
			break;
		case 4:
			week = context.getString(R.string.thursday);
			break;
		case 5:
			week = context.getString(R.string.friday);
			break;
		case 6:
			week = context.getString(R.string.saturday);
			break;
		}
		resultstr = resultday + "(" + week + ")";

		int clinictemp = Integer.parseInt(clinicstr);
		// The clinic label reuses the week variable after the weekday has already been appended to
		// resultstr.
		switch (clinictemp) {
		case 0:
			week = context.getString(R.string.clinic_dawn);
			break;
		case 1:
			week = context.getString(R.string.clinic_morning);
			break;
		case 2:
			week = context.getString(R.string.clinic_afternoon);
			break;
		case 3:
			week = context.getString(R.string.clinic_night);
			break;
		}
		resulttime = week;
		resultstr = resultstr += " " + resulttime;

		return resultstr;
	}

	/**
	 * This variant works out the weekday from the date instead of taking it as an argument. Month
	 * and day lose their leading zeros because they pass through Integer.parseInt, so 20000305
	 * gives 2000/3/5(...). A null clinicstr leaves out the session suffix.
	 */
	public static String turnagoodday(Context context, String strresult,
			String clinicstr, boolean TWyear) {
		String resultstr = new String();
		String result = new String();
		String resulttime = new String();
		String week = new String();
		int yearInt = Integer.parseInt(strresult.substring(0, 4));
		int monthInt = Integer.parseInt(strresult.substring(4, 6));
		int dayInt = Integer.parseInt(strresult.substring(6, 8));
		Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, so the one-based month from the string is lowered by
		// one.
		c.set(yearInt, monthInt - 1, dayInt);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and subtracting one lines it up
		// with the 0-6 cases below.
		int daytemp = c.get(Calendar.DAY_OF_WEEK) - 1;

		if (TWyear == false) {
			result = yearInt + "/" + monthInt + "/" + dayInt;
		} else if (TWyear == true) {
			String temp = "";
			int temp2 = yearInt;
			temp2 = temp2 - 1911;
			temp = Integer.toString(temp2);
			result = temp + "/" + monthInt + "/" + dayInt;
		}
		switch (daytemp) {
		case 0:
			week = context.getString(R.string.sunday);
			break;
		case 1:
			week = context.getString(R.string.monday);
			break;
		case 2:
			week = context.getString(R.string.tuesday);
			break;
		case 3:
			week = context.getString(R.string.wednesday);
			break;
		case 4:
			week = context.getString(R.string.thursday);
			break;
		case 5:
			week = context.getString(R.string.friday);
			break;
		case 6:
			week = context.getString(R.string.saturday);
			break;
		}
		resultstr = result + "(" + week + ")";
		if (clinicstr != null) {
			int clinictemp = Integer.parseInt(clinicstr);
			switch (clinictemp) {
			case 0:
				week = context.getString(R.string.clinic_dawn);
				break;
			case 1:
				week = context.getString(R.string.clinic_morning);
				break;
			case 2:
				week = context.getString(R.string.clinic_afternoon);
				break;
			case 3:
				week = context.getString(R.string.clinic_night);
				break;
			}
			resultstr += " " + week;
		}

		return resultstr;
	}

	/**
	 * Returns the localized weekday name for a one-based month, using the same Calendar conversion
	 * as the second turnagoodday overload.
	 */
	private static String getWeek(Context context, int year, int month, int day) {
		String strWeek = "";
		Calendar c = Calendar.getInstance();
		c.set(year, month - 1, day);
		int daytemp = c.get(Calendar.DAY_OF_WEEK) - 1;
		switch (daytemp) {
		case 0:
			strWeek = context.getString(R.string.sunday);
			break;
		case 1:
			strWeek = context.getString(R.string.monday);
			break;
		case 2:
			strWeek = context.getString(R.string.tuesday);
			break;
		case 3:
			strWeek = context.getString(R.string.wednesday);
			break;
		case 4:
			strWeek = context.getString(R.string.thursday);
			break;
		case 5:
			strWeek = context.getString(R.string.friday);
			break;
		case 6:
			strWeek = context.getString(R.string.saturday);
			break;
		}
		return strWeek;
	}

	public static String MsgToBirthday(String Msg, boolean TW) {
		int year = 0;
		int month = 0;
		int day = 0;
		String[] strray;
		String returnStr;
		// Msg時間格式 yyyy/MM/dd
		strray = Msg.split("/");
		// year month day
		year = Integer.parseInt(strray[0]);
		// The month field of Msg is treated as zero-based and raised by one before formatting, so
		// "2000/2/5" yields 2000/03/05, or 89/03/05 when TW is set.
		month = Integer.parseInt(strray[1]) + 1;
		day = Integer.parseInt(strray[2]);

		if (TW) {
			year -= 1911;
		}
		returnStr = year + "/"
				+ (month < 10 ? "0" + month : month + "") + "/"
				+ (day < 10 ? "0" + day : day + "");

		return returnStr;
	}

	/**
	 * Keeps only the year, in Minguo count when TW is set, and masks month and day with asterisks.
	 * Fields after the first are never parsed.
	 */
	public static String MsgToBirthdayPassWord(String Msg, boolean TW) {
		int year = 0;
		String[] strray;
		String returnStr;
		// Msg時間格式 yyyy/MM/dd
		strray = Msg.split("/");
		// year month day
		year = Integer.parseInt(strray[0]);
		if (TW) {
			year -= 1911;
		}
		returnStr = year + "/**/**";

		return returnStr;
	}

	public static String MsgToDBTime(String Msg, boolean TW) {
		int year = 0;
		int month = 0;
		int day = 0;
		int hour = 0;
		int minute = 0;
		String[] strray;
		String returnStr;
		// Msg時間格式 yyyy/MM/dd/HH/mm
		strray = Msg.split("/");
		// year month day hour minute
		year = Integer.parseInt(strray[0]);
		// As in MsgToBirthday, the month in Msg is zero-based. The result uses the yyyy/MM/dd
		// HH:mm layout that DBTimeToText reads back.
		month = Integer.parseInt(strray[1]) + 1;
		day = Integer.parseInt(strray[2]);
		hour = Integer.parseInt(strray[3]);
		minute = Integer.parseInt(strray[4]);

		if (TW) {
			year -= 1911;
		}

		returnStr = year + "/" + (month < 10 ? "0" + month : month + "") + "/"
				+ (day < 10 ? "0" + day : day + "") + " "
				+ (hour < 10 ? "0" + hour : hour + "") + ":"
				+ (minute < 10 ? "0" + minute : minute + "");

		return returnStr;
	}

	public static String MsgToText(Context context, String Msg, boolean TW) {
		int year = 0;
		int month = 0;
		int day = 0;
		int hour = 0;
		int minute = 0;
		String[] strray;
		String returnStr;
		// Msg時間格式 yyyy/MM/dd/HH/mm
		strray = Msg.split("/");
		// year month day hour minute
		year = Integer.parseInt(strray[0]);
		month = Integer.parseInt(strray[1]) + 1;
		day = Integer.parseInt(strray[2]);
		hour = Integer.parseInt(strray[3]);
		minute = Integer.parseInt(strray[4]);

		// The weekday is computed before the Minguo shift, because getWeek passes the year to
		// Calendar and needs the Gregorian value.
		String week = getWeek(context, year, month, day);
		if (TW) {
			year -= 1911;
		}

		returnStr = year + "/" + (month < 10 ? "0" + month : month + "") + "/"
				+ (day < 10 ? "0" + day : day + "") + "(" + week +

				") " + (hour < 10 ? "0" + hour : hour + "") + ":"
				+ (minute < 10 ? "0" + minute : minute + "");

		return returnStr;
	}

	public static String DBTimeToText(Context context, String Msg, boolean TW) {
		int year = 0;
		int month = 0;
		int day = 0;
		int hour = 0;
		int minute = 0;
		String[] strray;
		String returnStr;
		// Msg時間格式 yyyy/MM/dd HH:mm
		Msg = Msg.replace(" ", "/");
		Msg = Msg.replace(":", "/");
		strray = Msg.split("/");
		// year month day hour minute
		year = Integer.parseInt(strray[0]);
		month = Integer.parseInt(strray[1]);
		day = Integer.parseInt(strray[2]);
		hour = Integer.parseInt(strray[3]);
		minute = Integer.parseInt(strray[4]);

		String week = getWeek(context, year, month, day);
		if (TW) {
			year -= 1911;
		}

		returnStr = year + "/" + (month < 10 ? "0" + month : month + "") + "/"
				+ (day < 10 ? "0" + day : day + "") + "(" + week +

				") " + (hour < 10 ? "0" + hour : hour + "") + ":"
				+ (minute < 10 ? "0" + minute : minute + "");

		return returnStr;
	}

	public static String TimeToText(Context context, int year, int month,
			int day, int hour, int minute, boolean TW) {
		// Expects a one-based month. The weekday is again taken before the year is shifted.
		String week = getWeek(context, year, month, day);
		if (TW) {
			year -= 1911;
		}

		return year + "/" + (month < 10 ? "0" + month : month + "") + "/"
				+ (day < 10 ? "0" + day : day + "") + "(" + week +

				") " + (hour < 10 ? "0" + hour : hour + "") + ":"
				+ (minute < 10 ? "0" + minute : minute + "");
	}

	/**
	 * Produces the same layout as MsgToDBTime from separate one-based fields, without a weekday.
	 */
	public static String TimeToDBTime(int year, int month, int day, int hour,
			int minute, boolean TW) {
		if (TW) {
			year -= 1911;
		}

		return year + "/" + (month < 10 ? "0" + month : month + "") + "/"
				+ (day < 10 ? "0" + day : day + "") + " "
				+ (hour < 10 ? "0" + hour : hour + "") + ":"
				+ (minute < 10 ? "0" + minute : minute + "");
	}

	public static String BirthdayNoSlash(String Msg) {
		// Removes every slash, so a yyyy/MM/dd value becomes yyyyMMdd.
		return Msg.replace("/", "");
	}

	public static String BirthdayToText(String Msg, boolean TW) {
		int year = 0;
		int month = 0;
		int day = 0;
		String returnStr;
		// Msg時間格式yyyyMMdd
		year = Integer.parseInt(Msg.substring(0, 4));
		month = Integer.parseInt(Msg.substring(4, 6));
		day = Integer.parseInt(Msg.substring(6, 8));

		if (TW) {
			year = year - 1911;
		}
		// Fields are joined without zero-padding, so 20000305 gives 2000/3/5, or 89/3/5 when TW is
		// set.
		return year + "/" + month + "/" + day;
	}

	public static String getToday() {
		// Formats with the device's default time zone and locale. The yyyy/MM/dd pattern matches
		// what compareTodayWithOtherDay parses.
		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy/MM/dd"); // 格式化日期
		Date currentTime = new Date();// new Date()為獲取當前系統時間
		String dateString = mSimpleDateFormat.format(currentTime);
		return dateString;
	}

	/**
	 * Returns false only when Msg, given as yyyy/MM/dd, falls after today; today and earlier days
	 * give true. Both sides are parsed with the same day-only pattern, so the current time of day
	 * is dropped and the comparison is by calendar day.
	 */
	public static boolean compareTodayWithOtherDay(String Msg) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		java.util.Date time1 = null;
		String day = getToday();
		java.util.Date time2 = null;
		try {
			time1 = sdf.parse(Msg);
			time2 = sdf.parse(day);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (time1.compareTo(time2) > 0) {
			Log.d("", "");
			return false;
		} else if (time1.compareTo(time2) < 0) {
			Log.d("", "");
			return true;
		} else if (time1.compareTo(time2) == 0) {
			Log.d("", "");
			return true;
		}
		return true;
	}

}
