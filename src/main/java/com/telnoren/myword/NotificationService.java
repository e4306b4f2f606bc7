/*
 * Schedules a daily-word reminder for 18:00 and posts it when the alarm fires.
 * programNotificationForMotJour cancels any pending alarm, works out the delay to the next 18:00
 * and hands it to scheduleNotification, which registers a broadcast back to this receiver carrying
 * the localized title and text. onReceive schedules the next alarm first, then posts the
 * notification only when MainActivity reports the daily word as available. Scheduling and
 * cancelling build the same broadcast PendingIntent with one request code, so both refer to the
 * same alarm.
 */
package com.telnoren.myword;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class NotificationService extends BroadcastReceiver
{
    private static final String channelId = "The_Word";
    private static final String channelName = "Notification";
    /**
     * Serves as the alarm's request code and as the notification id, so a new notification
     * replaces the previous one.
     */
    private static final int NOTIFICATION_REQUESTCODE = 42;
    public static void programNotificationForMotJour(Context context)
    {
        int hourNotification = 18;
        LangService langService = new LangService();
        // Cancelling first leaves a single pending alarm.
        cancelNotification(context, langService.getResString(context, "notification_title"),langService.getResString(context, "notification_text"));
        Calendar cal = Calendar.getInstance();
        int currhour = cal.get(Calendar.HOUR_OF_DAY);
        if (currhour>=hourNotification) cal.add(Calendar.DATE,1);
        // Only HOUR_OF_DAY is replaced, so the current minutes and seconds stay: at 17:30 the
        // alarm is 18:30 today, 60 minutes away; at 19:10 it is 18:10 tomorrow, 1380 minutes away.
        cal.set(Calendar.HOUR_OF_DAY, hourNotification);
        Date dateNotification = cal.getTime();
        Date curTime = (new Date());
        long diff = Math.abs(curTime.getTime() - dateNotification.getTime());
        long diffMinutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
        MainActivity.log("NotificationService.programNotificationForMotJour() dateNotif="+dateNotification+" diffMinutes="+diffMinutes);
        // The minute count is turned into seconds here, and scheduleNotification turns seconds
        // into milliseconds.
        scheduleNotification(context, 60*diffMinutes, langService.getResString(context, "notification_title"), langService.getResString(context, "notification_text"));
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        MainActivity.log("NotificationService.onReceive()");
        // toujours reprogrammer la notification suivante
        programNotificationForMotJour(context);
        // rien à notifier si le mot du jour n'est pas disponible
        if (!MainActivity.isButtonMotJourActif(context, null)) return;
        MainActivity.log("NotificationService.onReceive() Ready to notify");

        // NEW_TASK is required to start an activity from a receiver context, and CLEAR_TASK opens
        // MainActivity in a fresh task.
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        try
        {
            Notification notification = new NotificationCompat.Builder(context)

                    .setSmallIcon(R.drawable.myword24x24)
                    .setContentTitle(intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("text"))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setChannelId(channelId)
                    .build();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android O a notification shows only on an existing channel, so the channel is
            // created before notify; creating it again with the same id keeps the user's settings
            // for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(notificationChannel);
            }
            manager.notify(NOTIFICATION_REQUESTCODE, notification);
            MainActivity.log("NotificationService.onReceive() Notification send!");
        }
        catch (Exception e)
        {
            MainActivity.loge("word", "NotificationService.onReceive() Notification Error="+e.getMessage());
        }
    }

    /**
     * delay is in seconds from now; a later call with the same request code replaces the pending
     * alarm.
     */
    public static void scheduleNotification(Context context, long delay, String title, String text)
    {
        MainActivity.log("NotificationService.scheduleNotification()");
        // milisecond for next notification
        long futureInMillis = System.currentTimeMillis() + (delay * 1000); //delay in seconds
        Intent notificationIntent = new Intent(context, NotificationService.class);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("text", text);

        // The request code and the target class let cancelNotification find this alarm;
        // FLAG_UPDATE_CURRENT replaces the extras of a pending one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_REQUESTCODE, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From Android M setExactAndAllowWhileIdle fires even in Doze; from KitKat setExact is
        // needed because set became inexact there; older versions use set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
        }
        else
        {
            alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
        }
    }

    /**
     * Intent matching ignores extras, so this matches the alarm from scheduleNotification through
     * the same target class and request code whatever title and text are passed.
     */
    public static void cancelNotification(Context context, String title, String text)
    {
        MainActivity.log("NotificationService.cancelNotification()");
        Intent notificationIntent = new Intent(context, NotificationService.class);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("text", text);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_REQUESTCODE, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
