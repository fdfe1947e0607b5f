package com.weldero.mobile.android.fcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.weldero.mobile.android.AlarmReceiver;
import com.weldero.mobile.android.activities.AWActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

/**
 * This class will be used to schedule and cancel client side notifications
 */
public class ClientSideNotifications extends AWActivity {

    /**
     * The tag for the alarms stored in the shared preferences
     */
    private static final String sTagAlarms = ":alarms";
    /**
     * To store the context
     */
    private Context mContext;

    /**
     * This initializes the ClientSideNotifications class
     *
     * @param context The context to be set
     */
    public ClientSideNotifications(Context context) {
        this.mContext = context;
    }


    @Override
    public void activityResult( int requestCode, int resultCode, Intent data ) {

    }

    /**
     * This method adds an alarm to be shown at the specified time
     *
     * @param context   The context for the current state
     * @param intent    An intent to broadcast to the {@link AlarmReceiver} which will show the notification at
     *                  the specified time
     * @param alarmId   The id of the alarm to be stored
     * @param alarmTime The time to show an alarm for
     */
    public void addAlarm(Context context, Intent intent, String alarmId, Calendar alarmTime) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingIntent);
        }

        saveAlarmId(context, alarmId);
    }

    /**
     * To remove the stored id of an alarm
     *
     * @param   context The context for the current state
     * @param   intent  An intent for the {@link AlarmReceiver}; not used
     * @param   alarmId The alarm id to be removed
     */
    public static void cancelAlarm(Context context, Intent intent, String alarmId) {
        removeAlarmId(context, alarmId);

    }

    /**
     * To cancel the all alarms
     *
     * @param   context The context for the current state
     * @param   intent  An intent to broadcast to the {@link AlarmReceiver} to cancel the alarm
     */
    public static void cancelAllAlarms(Context context, Intent intent) {
        List<String> alarmIds = getAlarmIds(context);
        for (int i = 0; i < alarmIds.size(); i++) {
            PendingIntent pendingIntent;
            AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            pendingIntent = PendingIntent.getBroadcast(context, alarmIds.get(i).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mAlarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
            removeAllAlarmIds(context);
        }

    /**
     * This saves the specified alarm id to the shared preferences
     *
     * @param context The context for the current state
     * @param id      The id to be saved
     */
    private static void saveAlarmId(Context context, String id) {
        List<String> ids = getAlarmIds(context);
        if (ids.contains(id)) {
            return;
        }

        ids.add(id);
        saveIdsInPreferences(context, ids);
    }

    /**
     * This saves the specified list of alarm ids to the shared preferences
     *
     * @param context The context for the current state
     * @param ids     The list of ids to be saved
     */

    private static void saveIdsInPreferences(Context context, List<String> ids) {
        JSONArray jarray = new JSONArray();

        for (String id : ids) {
            jarray.put(id);
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        String tag = context.getPackageName() + sTagAlarms;
        editor.putString(tag, jarray.toString());
        editor.apply();
    }

    /**
     * This method removes all ids from the shared preferences
     *
     * @param context The context for the current state
     */
    private static void removeAllAlarmIds(Context context){
        List<String> ids = getAlarmIds(context);
        ids.clear();
        saveIdsInPreferences(context, ids);
    }

    /**
     * This method removes the specified alarm id from the shared preferences
     *
     * @param context The context for the current state
     * @param id      The id to be removed
     */
    private static void removeAlarmId(Context context, String id) {
        List<String> ids = getAlarmIds(context);
        for (int i = 0; i < ids.size(); i++) {
            if (ids.get(i).equals(id)) {
                ids.remove(i);
            }
        }
        saveIdsInPreferences(context, ids);
    }

    /**
     * To fetch the existing alarm ids from the shared preferences
     *
     * @param context The context for the current state
     * @return ids    The list of alarm ids fetched from the shared preferences
     */

    private static List<String> getAlarmIds(Context context) {
        List<String> ids = new ArrayList<String>();
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String tag = context.getPackageName() + sTagAlarms;
            String alarms = sp.getString(tag, "[]");
            JSONArray alarmIds = new JSONArray(alarms);
            for (int i = 0; i < alarmIds.length(); i++) {
                ids.add(alarmIds.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * To check if an alarm has already been created for the specified alarm id
     *
     * @param context The context for the current state
     * @param intent  An intent to broadcast to the {@link AlarmReceiver} to check if the intent exists
     * @param id      The id attached to the alarm
     * @return true   If an alarm is scheduled to be broadcasted when the specified intent is fired
     */
    public static boolean hasAlarm(Context context, Intent intent, String id) {
        boolean alarmUp = PendingIntent.getBroadcast(context, id.hashCode(), intent, PendingIntent.FLAG_NO_CREATE) != null;
        return alarmUp;
    }

    /**
     * To create a client side notification
     *
     * @param id        The id of the notification to be scheduled
     * @param title     The title of the notification to be scheduled
     * @param subtitle  The subtitle of the notification to be scheduled
     * @param seconds   The time in seconds after which the notification has to be scheduled
     */
    public void createClientSideNotification(String id, String title, String subtitle, int seconds) {
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("subtitle", subtitle);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, seconds);
        Context context = mContext.getApplicationContext();
        addAlarm(context, intent, id, cal);
    }


    /**
     * To remove all client side notifications
     *
     */

    public void removeAllClientSideNotifications() {
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        Context context = mContext;
        cancelAllAlarms(context, intent);
    }
    /**
     * To remove the client side notification for the provided id
     *
     * @param id  The id of the notification to be removed
     */

    public void removeClientSideNotification(String id){
           Intent intent = new Intent(mContext, AlarmReceiver.class);
            intent.putExtra("id", id);
            Context context = mContext;
            cancelAlarm(context, intent, id);

    }

}
