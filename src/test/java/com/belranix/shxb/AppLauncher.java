/*
 * The app's start: runs Paper_android_Activity under Robolectric as the launcher icon would, and
 * does the device's part: its app folder, the main looper kept going, the messageService and
 * messageActivity that the app asks for created with their intents, and keys: a typed line "back"
 * presses the back key, any other line clicks that button of the dialog or popup once it shows.
 * It prints what the screen shows. -Dseconds=N runs it N seconds (60 unless set). See README.
 */
package com.belranix.shxb;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.belranix.movement.messageActivity;
import com.belranix.movement.messageService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * This is a JUnit test only so that Robolectric sets up the Android runtime. The loop in run is
 * the whole session and ends by timeout or when the activity finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	/**
	 * Holds lines read from standard input by the input thread for the main loop to take. It is a
	 * concurrent queue because those two threads share it.
	 */
	private final ConcurrentLinkedQueue<String> keys = new ConcurrentLinkedQueue<String>();
	private Paper_android_Activity activity;
	/**
	 * Holds the latest popup built from a started intent, and stays null until one is built.
	 */
	private messageActivity popup;
	/**
	 * Holds the dialog already printed, so show prints each new dialog once.
	 */
	private Dialog dialog;
	/**
	 * Holds the notifications already printed; add returns false for repeats, so each one prints
	 * once.
	 */
	private final HashSet<Notification> notifications = new HashSet<Notification>();
	/**
	 * Counts the toasts already printed.
	 */
	private int toasts;

	@Test
	public void run() throws Exception {
		// Creates the app's data folder, which exists on a device, so files the app keeps there
		// can be written.
		new File("/data/data/com.belranix.shxb").mkdirs();
		Thread input = new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			try {
				for (String line; (line = in.readLine()) != null;) {
					keys.add(line.trim());
				}
			} catch (Exception e) {
			}
		});
		// The thread is a daemon so that a reader blocked on input does not keep the JVM alive
		// after run returns.
		input.setDaemon(true);
		input.start();

		activity = Robolectric.buildActivity(Paper_android_Activity.class).setup().get();
		// The first child of the content view is the WebView that holds the page.
		WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("page: " + shadowOf(page).getLastLoadedUrl());
		// The seconds property is in seconds with a default of 60, so -Dseconds=5 sets the end
		// 5000 ms from now.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
		while (System.currentTimeMillis() < end && !activity.isFinishing()) {
			Thread.sleep(100);
			// The sleep lets background threads run in real time. idleFor then runs the
			// main-looper tasks that fall due within the next 100 ms of looper time.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			String key = keys.peek();
			// The key is only peeked and is removed once it has been used. A button name typed
			// before its dialog or popup shows therefore waits until it can be clicked. A key that
			// never matches holds back every key after it.
			if (key != null && press(key)) {
				keys.poll();
			}
			show();
		}
		System.out.println(activity.isFinishing() ? "activity finished" : "stopped after the set time");
	}

	/**
	 * Returns true when the key was used and false to leave it queued.
	 */
	private boolean press(String key) {
		if (key.equals("back")) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			return true;
		}
		// The typed line must equal the text shown on the popup's close view.
		if (popup != null && !popup.isFinishing()) {
			TextView close = (TextView) popup.findViewById(R.id.txtClose);
			if (key.equals(close.getText().toString())) {
				close.performClick();
				System.out.println("popup closed");
				return true;
			}
		}
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			// Only the positive and negative buttons are tried, positive first, and the first
			// whose text equals the key is clicked.
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
				Button button = ((AlertDialog) dialog).getButton(which);
				if (button != null && key.equals(button.getText().toString())) {
					button.performClick();
					// Runs what the click posted right away, so its effects show in this round.
					shadowOf(getMainLooper()).idle();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reports what changed since the last round and does the device's part for the services and
	 * activities the app asked for.
	 */
	private void show() {
		// Comparing with the count already printed means that when several toasts came in one
		// round, only the latest is printed.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Dialog latest = ShadowDialog.getLatestDialog();
		// A dialog is printed once, when it first becomes the latest dialog and is showing. The
		// cast assumes it is an AlertDialog.
		if (latest != dialog && latest != null && latest.isShowing()) {
			dialog = latest;
			System.out.println("dialog: " + shadowOf((AlertDialog) latest).getTitle() + " / "
					+ shadowOf((AlertDialog) latest).getMessage());
		}
		Application app = RuntimeEnvironment.getApplication();
		// Each service start the app asked for is taken from the queue, and a new messageService
		// is created and started with that intent. Its delivery runs on its own thread, so the
		// result may only show in a later round.
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;) {
			Robolectric.buildService(messageService.class, service).create().startCommand(0, 1);
		}
		for (Notification n : shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (notifications.add(n)) {
				System.out.println("notification: " + shadowOf(n).getContentTitle() + " / "
						+ shadowOf(n).getContentText());
			}
		}
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
			// Intents for messageActivity are built into a live popup that press can later close;
			// any other started activity is only printed.
			if (new ComponentName(app, messageActivity.class).equals(started.getComponent())) {
				popup = Robolectric.buildActivity(messageActivity.class, started).setup().get();
				System.out.println("popup: "
						+ ((TextView) popup.findViewById(R.id.txtContent)).getText());
			} else {
				System.out.println("started: " + started);
			}
		}
	}
}
