/*
 * Forwards each log4j event to Android logcat, tagged with the logger name after its last dot.
 * TRACE and DEBUG both go to Log.d, INFO, WARN and ERROR to Log.i, Log.w and Log.e, FATAL to
 * Log.wtf, and any other level is dropped.
 */
package com.sap.mcm.android.log;

import android.util.Log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

public class LogCatAppender extends AppenderSkeleton {

	@Override
	public void close() {
	}

	@Override
	public boolean requiresLayout() {
		// No layout is needed because append sends the event's rendered message to logcat as it
		// is.
		return false;
	}

	@Override
	protected void append(LoggingEvent event) {

		// Get Tag (simple logger class name)
		String loggerName = event.getLoggerName();
		// For example, "a.b.HTTPServer" gives the tag "HTTPServer"; a name with no dot is kept
		// whole, since lastIndexOf returns -1.
		String tag = loggerName.substring(loggerName.lastIndexOf(".") + 1);
		Throwable throwable = null;
		if (event.getThrowableInformation() != null) {
			throwable = event.getThrowableInformation().getThrowable();
		}

		Level level = event.getLevel();
		if (level.equals(Level.TRACE) || level.equals(Level.DEBUG)) {
			Log.d(tag, event.getRenderedMessage(), throwable);
		} else if (level.equals(Level.INFO)) {
			Log.i(tag, event.getRenderedMessage(), throwable);
		} else if (level.equals(Level.WARN)) {
			Log.w(tag, event.getRenderedMessage(), throwable);
		} else if (level.equals(Level.ERROR)) {
			Log.e(tag, event.getRenderedMessage(), throwable);
		} else if (level.equals(Level.FATAL)) {
			Log.wtf(tag, event.getRenderedMessage(), throwable);
		}
	}
}
