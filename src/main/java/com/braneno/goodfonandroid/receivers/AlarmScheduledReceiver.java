package com.braneno.goodfonandroid.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.braneno.goodfonandroid.services.AutoChangeService;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.utils.Utils;

/**
 * The repeating alarm of the auto wallpaper changer, every auto_changing_interval minutes; each
 * alarm starts AutoChangeService; a boot schedules it again.
 */
public class AlarmScheduledReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Utils.log("auto change alarm");
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
			checkScheduleNext(context, PreferencesMan.getIsAutoEnabled(context));
		else
			context.startService(new Intent(context, AutoChangeService.class));
	}

	/**
	 * The next change comes one interval after the last one, at once when that time has passed.
	 * false cancels the alarm.
	 */
	public static void checkScheduleNext(Context context, Boolean enabled)
	{
		schedule(context, enabled, PreferencesMan.getLastTimeChanged(context));
	}

	/**
	 * The next change comes one interval from now. false cancels the alarm.
	 */
	public static void scheduleRepeat(Context context, Boolean enabled)
	{
		schedule(context, enabled, System.currentTimeMillis());
	}

	private static void schedule(Context context, Boolean enabled, long from)
	{
		final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		final PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmScheduledReceiver.class),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		if (enabled)
		{
			final long interval = PreferencesMan.getAutoInterval(context) * DateUtils.MINUTE_IN_MILLIS;
			// Setting the same PendingIntent again replaces the earlier alarm.
			am.setRepeating(AlarmManager.RTC, Math.max(from + interval, System.currentTimeMillis()), interval, pi);
		}
		else
			am.cancel(pi);
	}
}
