/*
 * Turns each incoming push that carries "com.avos.avoscloud.Data" JSON into a system notification,
 * after the base receiver has handled the intent. Title and text come from the payload's "title"
 * and "alert", defaulting to the app name and an empty string. A scope of "lesson" makes a tap
 * open HandleMessageActivity with the push extras; any other scope just brings up MainActivity. A
 * static counter gives each notification its own id and request code.
 */
package com.ixlatra.o2o.student;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixlatra.o2o.common.AVOSPushReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentAVOSPushReceiver  extends AVOSPushReceiver {

	/**
	 * Counter shared by all receiver instances in the process; it starts again at 1 whenever the
	 * process restarts.
	 */
	private static int sNotificationId = 1;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null && extras.containsKey("com.avos.avoscloud.Data")) {
                String parametersString = extras.getString("com.avos.avoscloud.Data");
                try{
                    JSONObject parameters = new JSONObject(parametersString);
                    // Only a string value equal to "lesson" matches, since equals is called on the
                    // raw stored object.
                    boolean needStartActivity = parameters.has("scope") && parameters.get("scope").equals("lesson");

                    String tickerText = context.getResources().getString(R.string.app_name);
                    String contentTitle = tickerText;
                    if(parameters.has("title"))
                        contentTitle = parameters.getString("title");
                    String contentText = "";
                    if(parameters.has("alert"))
                        contentText = parameters.getString("alert");
                    showNotification(context, tickerText, contentTitle, contentText, sNotificationId, extras, needStartActivity);
                    // Incremented only after a notification was posted; a payload that fails to
                    // parse leaves the counter unchanged.
                    sNotificationId++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
	}

	/**
	 * id serves as both the PendingIntent request code and the notification id. Distinct request
	 * codes keep FLAG_UPDATE_CURRENT from overwriting the extras held by an earlier notification's
	 * pending intent, because extras alone do not make pending intents distinct.
	 */
	public void showNotification(Context context, String tickerText, String contentTitle, String contentText, int id, Bundle extras, boolean needStartActivity) {
        PendingIntent contentIntent;
        if(needStartActivity) {
            Intent intent = new Intent(context, HandleMessageActivity.class);
            // SINGLE_TOP delivers the extras to an existing HandleMessageActivity on top of the
            // task rather than creating a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtras(extras);
            contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }else {
            // Built like a launcher intent, so with RESET_TASK_IF_NEEDED a tap resumes the app's
            // existing task instead of stacking a new MainActivity.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(context, MainActivity.class));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
		
		// Auto-cancel removes the notification when tapped; DEFAULT_ALL turns on the default
		// sound, vibration and lights.
		Notification notification = new Notification.Builder(context)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(tickerText)
				.setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(contentIntent)
				.build();

		NotificationManager notificationManager = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(id, notification);
	}

}
