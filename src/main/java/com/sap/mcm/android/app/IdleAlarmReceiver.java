/*
 * Tracks the time of the last user interaction and uses a one-shot RTC_WAKEUP alarm to detect when
 * the app has been idle too long. setIdleAlarm schedules the alarm for the time left until the
 * idle limit. When it fires, onReceive either hands the timeout to ApplicationManager or re-arms
 * for the remaining time. A limit of 0 turns the whole mechanism off, and onUserInteraction must
 * be called on each interaction to push the deadline out.
 */
package com.sap.mcm.android.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.security.EncryptionManager;

import java.util.Calendar;

import org.slf4j.Logger;

public class IdleAlarmReceiver extends BroadcastReceiver {
	private static final Logger logger = LogManager
			.getLogger(IdleAlarmReceiver.class);

	
	/**
	 * Starts at 0, so a check made before any onUserInteraction call sees an idle period of
	 * roughly the whole epoch and exceeds any limit.
	 */
	private long lastUsed = 0;
	private long maximumIdlePeriod = 0;

	public void onUserInteraction() {
		lastUsed = System.currentTimeMillis();
	}

	public void setMaximumIdlePeriod(int maximumIdlePeriod) {
		this.maximumIdlePeriod = maximumIdlePeriod;
		logger.debug("IdleAlarmReceiver set maximum idle period: "
				+ maximumIdlePeriod);
	}

	public long getMaximumIdlePeriod() {
		return maximumIdlePeriod;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (maximumIdlePeriod == 0) {
			return;

		}
		// Idle time is measured on each alarm rather than trusted from the schedule, because
		// interactions since arming may have moved lastUsed forward.
		long idlePeriod = System.currentTimeMillis() - lastUsed;
		logger.debug("Application is idle for {} ms", idlePeriod);
		
		if ( idlePeriod > maximumIdlePeriod ) {
			// Past the limit the alarm is not re-armed, so idle checking stops until setIdleAlarm
			// is called again.
			if (EncryptionManager.getInstance().isLocked()) {
				logger.info("IdleAlarmReceiver disabled - application is unlocked");				
			} else {
				ApplicationManager.getInstance().onIdleTimeout();
			}
		}
		else {
			// Not idle long enough yet, so the alarm is re-armed for the rest of the period.
			setIdleAlarm(context);
		}
	}
	
	public void setIdleAlarm(Context context) {
		if (maximumIdlePeriod == 0) {
			logger.debug("IdleAlarmReceiver disabled - maximumIdlePeriod period set to 0");
			cancelIdleAlarm(context);
		}
		else {
			long idlePeriod = System.currentTimeMillis() - lastUsed;
			// Remaining wait, for example a limit of 300000 ms with the last use 120000 ms ago
			// gives 180000 ms; zero or less schedules nothing.
			long sleepTime = maximumIdlePeriod - idlePeriod;
			if (sleepTime > 0) {
				logger.debug("IdleAlarmReceiver sleeping for {} ms", sleepTime);
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent("com.sap.mcm.android.app.IdleAlarmFilter");
				// Same action and request code as cancelIdleAlarm, so both refer to one
				// PendingIntent, and a new set replaces any earlier alarm.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
				Calendar alarmTime = Calendar.getInstance();
				alarmTime.setTimeInMillis(System.currentTimeMillis());
				alarmTime.add(Calendar.MILLISECOND, (int) sleepTime);
				alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingIntent);
			}
		}
	}

	
	public void cancelIdleAlarm(Context context) {
		Intent intent = new Intent("com.sap.mcm.android.app.IdleAlarmFilter");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
}
