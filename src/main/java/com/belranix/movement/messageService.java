/*
 * Takes a message and a delivery mode from the start intent, prepares a notification, and runs a
 * worker thread that delivers the message once getservermessage returns non-empty text. Mode 2
 * skips the status-bar notification, mode 1 skips opening messageActivity, and any other value
 * does both. The thread reads the fields that onStartCommand assigns, so they are all set before
 * it starts; after one delivery it clears its flag and ends.
 */
package com.belranix.movement;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.belranix.shxb.R;

public class messageService extends Service {

	private messagethread messagethread = null;
	private Intent   messageintent = null;
	private PendingIntent messagependingintent = null;
	private int messagenotificationid = 1000;
	private Notification messagenotification = null;
	private NotificationManager messagenotificatiomanager = null;
	private String str_content;
	private int    int_send = 0;
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}

	public void onDestroy() {
		// The manager is set only by a start that shows a notification.
		if (messagenotificatiomanager != null) {
			messagenotificatiomanager.cancel(messagenotificationid);
		}
		super.onDestroy();
		System.exit(0);
	}

	public int onStartCommand(Intent intent, int flags, int startid) {
		// A sticky service restarted by the system gets a null intent and has nothing to show.
		if (null == intent) {
			return super.onStartCommand(intent, flags, startid);
		}

		Bundle bundle = intent.getExtras();
		str_content = bundle.getString("content");
		// A missing "tuisong" extra reads as 0, which gets both the notification and the popup.
		int_send = bundle.getInt("tuisong");
		Log.i("serviceContent",str_content);
		Log.i("serviceSend",int_send+"");
		
		
		messagenotification = new Notification(R.drawable.icon, "", System.currentTimeMillis());
		messagenotification.flags = Notification.FLAG_AUTO_CANCEL;
		
		messagenotification.defaults = Notification.DEFAULT_SOUND;

		messagenotification.sound = Uri.parse("file:///sdcard/sound.mp3");
		messagenotification.sound = Uri.withAppendedPath(
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "6");
		messagenotification.defaults |= Notification.DEFAULT_VIBRATE;
		long[] vibrate = { 0, 50, 100, 150, 200 };
		messagenotification.vibrate = vibrate;
		
		// The manager and pending intent are created only in this branch, and the thread touches
		// them only under the same mode check.
		if (int_send!=2) {
			messagenotificatiomanager = (NotificationManager) this
					.getSystemService(NOTIFICATION_SERVICE);
			messageintent = new Intent();
			messageintent.setClass(this, messageActivity.class);
			messageintent.putExtra("pop_body", str_content);
			
			// Removes any notification posted by an earlier start before a new one can be shown.
			messagenotificatiomanager.cancel(messagenotificationid);
			
			// FLAG_CANCEL_CURRENT drops any earlier matching pending intent, so the notification
			// opens with this start's text rather than a stale extra.
			messagependingintent = PendingIntent.getActivity(this, 0, messageintent,PendingIntent.FLAG_CANCEL_CURRENT); 
		}
		
		messagethread = new messagethread();
		messagethread.isrunning = true;
		messagethread.start();

		return super.onStartCommand(intent, flags, startid);
	}


	class messagethread extends Thread {

		public boolean isrunning = true;

		private int Runtime = 0;
		public messagethread() {

		}

		public void run() {
			// Polls until a delivery happens; an exception is printed and the loop retries at once
			// with no delay.
			while (isrunning) {
				try {
					String responsemessage = getservermessage();
					if (null != responsemessage && !"".equals(responsemessage)) {
						
						if(int_send!= 2){
						messagenotification.setLatestEventInfo(
								messageService.this, getResources().getString(
										R.string.app_name), str_content,
								messagependingintent);

						messagenotificatiomanager.notify(messagenotificationid,
								messagenotification);
						}
						if(int_send!=1){
						Intent intent = new Intent();
						intent.putExtra("pop_body", str_content);
						intent.setClass(messageService.this,
								messageActivity.class);
						// A service has no task of its own, so starting an activity from it needs
						// FLAG_ACTIVITY_NEW_TASK.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
						messageService.this.startActivity(intent);
						}

						// Clearing the flag ends the loop, so each started thread delivers at most
						// once.
						isrunning = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Returns a fixed non-empty string, so the worker thread delivers on its first pass.
	 */
	public String getservermessage() {
		
	
		return "yes!";
	}

	/**
	 * Opens messageActivity in a new task, showing the text from getservermessage.
	 */
	public void startPop(Context context, Class class1) {
		Intent intent = new Intent();
		intent.putExtra("pop_body",getservermessage());
		intent.setClass(messageService.this, messageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
		startActivity(intent);					   
	}
}
