/*
 * Posts an ongoing status-bar notification as a side effect of construction; there is no separate
 * show call. Both constructors first run init, which records the context, message, app title and
 * current time. They then build and post the notification, the second variant also passing a
 * module id to the activity that opens on tap. Both variants post under notification id 0, so each
 * new object replaces whatever notification this class showed before.
 */
package com.renbera.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renbera.general.Main;
import com.renbera.general.R;

public class A3Notification {
    public final static String NOTIFICATION_ID      = "notification_id";
    public final static String NOTIFICATION_START   = "notification_start";
    public final static String NOTIFICATION_MESSAGE = "notification_message";
    public final static String NOTIFICATION_MODULE_ID = "notification_module_id";
    public final static String NOTIFICATION_END     = "notification_end";
    /**
     * Small icon used by both variants.
     */
    private static int ICON = R.drawable.aireal_icon;

    private Context context;
    private NotificationManager notificationManager;
    private String title;
    private String message;
    private long when;
    private String module_id;

    /**
     * Posting happens right here, so constructing the object has a visible effect even if the
     * reference is discarded.
     */
    public A3Notification(Context context, String message) {
        init(context, message);
        messageOnly();
    }
    public A3Notification(Context context, String message, String module_id) {
        init(context, message);
        this.module_id = module_id;
        messageAndModule();
    }
    private void init(Context context, String message){
        this.context= context;
        this.message = message;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title is always the app name string resource; callers choose only the message text.
        this.title = context.getString(com.caldroid.R.string.app_name);
        // Captured once at construction and shown as the notification's timestamp.
        this.when = System.currentTimeMillis();

    }
    private void messageOnly(){

        Intent notificationIntent = new Intent(context, Main.class);

        // With CLEAR_TOP and SINGLE_TOP together, if Main is already in the task, the activities
        // above it are closed and the existing Main receives the intent instead of a new copy
        // being created.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent that matches this one. Because
        // extras are not part of that match, this is what makes a newer module_id reach the tap
        // target instead of a stale one.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Builder builder = new Notification.Builder(context);
        //Setup notification
        builder.setWhen(when);
        // Together with setOngoing(true), the notification stays after a tap and cannot be swiped
        // away. It lasts until something cancels or replaces id 0.
        builder.setAutoCancel(false);
        builder.setTicker(message);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(ICON);
        builder.setContentIntent(intent);
        builder.setOngoing(true);
        builder.setNumber(0);
        builder.build();

       Notification n = builder.getNotification();
        // The fixed id 0 is shared with messageAndModule, so either variant overwrites the other.
        notificationManager.notify(0, n);
    }
    private void messageAndModule(){

        Intent notificationIntent = new Intent(context, Main.class);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The extra is stored under the literal key "module_id".
        notificationIntent.putExtra("module_id", module_id);
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Builder builder = new Notification.Builder(context);
        //Setup notification
        builder.setWhen(when);
        builder.setAutoCancel(false);
        builder.setTicker(message);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(ICON);
        builder.setContentIntent(intent);
        builder.setOngoing(true);
        builder.setNumber(0);
        builder.build();

        Notification n = builder.getNotification();
        notificationManager.notify(0, n);
    }

}
