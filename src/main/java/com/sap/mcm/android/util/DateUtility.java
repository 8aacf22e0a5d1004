package com.sap.mcm.android.util;

import android.content.Context;

import com.sap.mcm.android.app.ApplicationManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Utility class for comparing and formatting dates
 */
public abstract class DateUtility
{
	
	/**
	 * Whether two Dates are equal.  This method considers null as equal.
	 * @param date1 date1
	 * @param date2 date2
	 * @return true if the two objects are equal (null-safe)
	 */
	public static boolean isEqual(Date date1, Date date2)
	{
		// Both null counts as equal; exactly one null never does.
		if (date1 == null && date2 == null)
		{
			return true; 
		}
		else if (date1 != null && date2 != null)
		{
			return date1.equals(date2);
		}
		
		return false;
	}
	
	/**
	 * Returns the number of milliseconds of the Date with a reset of
	 * the milliseconds field (since some systems do not have millisecond
	 * granularity on dates).  This value is returned as a long.
	 * @param date the date
	 * @return the time in milliseconds, with the milliseconds reset to zero
	 */
	public static long getTimeNoMillis(Date date)
	{
		// A null date maps to 0, the epoch, so null and the epoch itself give the same value.
		if (date == null)
		{
			return 0L;
		}
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Only the millisecond field is cleared. For example, epoch value 1500 becomes 1000, so
		// dates differing only in milliseconds give the same result.
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
	/**
	 * Format a date using the User's locale formatter
	 * @param date the date, or null
	 * @return the formatted date and time, or null if date is null
	 */
	public static String formatDate(Date date)
	{
		return formatDate(date, true);
	}
	
	/**
	 * Format a date using the User's locale formatter
	 * @param date the date, or null
	 * @param formatTime Whether to include time
	 * @return the formatted date, or null if date is null
	 */
	public static String formatDate(Date date, boolean formatTime)
	{
		if (date == null)
		{
			return null;
		}
		
		Context context = ApplicationManager.getInstance().getContext();
		long time = date.getTime();
		String formatted;
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		
		if (formatTime)
		{
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
			// Uses the device's short date format and time format, joined by one space.
			formatted = dateFormat.format(time) + " " + timeFormat.format(time);
		}
		else
		{
			formatted = dateFormat.format(time);
		}
		
		return formatted;
	}
	
	
	/**
	 * Unlike formatDate there is no null check; date must not be null.
	 */
	public static String formatLongDate(Date date)
	{
		Context context = ApplicationManager.getInstance().getContext();
		DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(context);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		long time = date.getTime();
		return dateFormat.format(time) + " " + timeFormat.format(time);
	}
}
