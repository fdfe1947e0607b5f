/*
 * Posts a system notification when an alarm broadcast arrives, using the intent's id, title and
 * subtitle extras. The notification is shown only while the app is not in the foreground, and only
 * if the id is still listed in the default shared preferences under the package name followed by
 * ":alarms". Tapping it opens the app's launch activity in a new task.
 */
package com.weldero.mobile.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AlarmReceiver extends BroadcastReceiver
{
	/**
	 * Used both for the builder and for the channel created on Android O and later.
	 */
	private final static String CHANNEL_ID = "id";
	private final static String sTagAlarms = ":alarms";

	private static List<String> getAlarmIds(Context context)
	{
		List<String> res = new ArrayList<>();
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The stored value must be a JSON array of strings; a missing key reads as an empty
			// array, and a parse failure keeps only the ids read so far, so those alarms show
			// nothing.
			JSONArray arr = new JSONArray(prefs.getString(context.getPackageName() + sTagAlarms, "[]"));
			for (int i = 0; i < arr.length(); i++)
			{
				res.add(arr.getString(i));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return res;
	}

	private String getNotificationValuesFromIntent(Intent intent, String key)
	{
		// A missing extra yields an empty string rather than null.
		String result = "";
		if (intent.hasExtra(key))
		{
			result = intent.getStringExtra(key);
		}
		return result;
	}

	// Add Notifications using NotificationBuilder
	@Override public void onReceive(Context context, Intent alarmIntent)
	{
		String id = getNotificationValuesFromIntent(alarmIntent, "id");
		String title = getNotificationValuesFromIntent(alarmIntent, "title");
		String description = getNotificationValuesFromIntent(alarmIntent, "subtitle");

		// Relies on AWContainerApp.Application having been set in its onCreate.
		boolean inForeground = AWContainerApp.Application.isInForeground();
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver rather
		// than from an activity context.
		Intent launchMain = context.getApplicationContext().getPackageManager().
			  getLaunchIntentForPackage(context.getApplicationContext().getPackageName()).setPackage(null)
			  .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchMain, 0);

		List<String> alarmIds = getAlarmIds(context);
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		//make sure we don't send multiple notifications if app is foregound or alarm doesn't exist
		if (!inForeground && alarmIds.contains(id))
		{
			Notification.Builder builder = new Notification.Builder(context);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				builder.setChannelId(CHANNEL_ID);
			}

			Notification notification = builder
				  .setContentTitle(title)
				  .setSmallIcon(R.drawable.app_notification)
				  .setColor(context.getResources().getColor(R.color.notification_icon_small))
				  .setContentText(description)
				  .setAutoCancel(true)
				  .setStyle(new Notification.BigTextStyle().bigText(description))
				  .setSound(alarmSound)
				  .setContentIntent(contentIntent).build();

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				// Creating a channel that already exists with this id does not change its
				// importance.
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "ClientNotificationDemo", NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(channel);
			}

			// Each alarm id posts its own notification.
			notificationManager.notify(id.hashCode(), notification);
		}
	}
}
