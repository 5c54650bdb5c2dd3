/*
 * Checks under Robolectric how messageService turns its "tuisong" extra into a notification, a
 * messageActivity popup, or both, and how that popup shows its body and closes. Each delivery test
 * starts the service through deliver with "content" set to "hello". deliver then joins the
 * service's private delivery thread so the notification manager and the started-activity queue are
 * filled before anything is asserted. A value of 1 must give only the notification, 2 only the
 * popup, and 3 both. A null intent on a sticky restart must give neither.
 */
package com.belranix.movement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.belranix.shxb.R;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MovementTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts messageService as the app does, then waits for its delivery thread. */
	private messageService deliver(int tuisong) throws Exception {
		Intent intent = new Intent(app, messageService.class);
		intent.putExtra("content", "hello");
		intent.putExtra("tuisong", tuisong);
		// Flags 0 and start id 1, as for an ordinary first start.
		messageService service = Robolectric.buildService(messageService.class, intent).create()
				.startCommand(0, 1).get();
		// Delivery runs on the service's own thread, so without this join the asserts could run
		// before anything is posted. join gives up after 5 s without failing, which leaves a late
		// delivery to fail the asserts instead.
		Field thread = messageService.class.getDeclaredField("messagethread");
		thread.setAccessible(true);
		((Thread) thread.get(service)).join(5000);
		return service;
	}

	/**
	 * Returns every notification posted in this test, so counts include all that the service
	 * posted.
	 */
	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	private void assertPopupStarted(String body) {
		// getNextStartedActivity removes the intent it returns, so each call checks the next
		// started activity in turn.
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(app, messageActivity.class), popup.getComponent());
		assertEquals(body, popup.getStringExtra("pop_body"));
	}

	@Test
	public void tuisongOneShowsOnlyNotification() throws Exception {
		deliver(1);
		assertEquals(1, notifications().size());
		assertEquals("Paper", shadowOf(notifications().get(0)).getContentTitle());
		assertEquals("hello", shadowOf(notifications().get(0)).getContentText());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void tuisongTwoShowsOnlyPopup() throws Exception {
		deliver(2);
		assertTrue(notifications().isEmpty());
		assertPopupStarted("hello");
	}

	@Test
	public void otherTuisongShowsBoth() throws Exception {
		deliver(3);
		assertEquals(1, notifications().size());
		assertPopupStarted("hello");
	}

	@Test
	public void stickyRestartWithNullIntentShowsNothing() {
		messageService service = Robolectric.buildService(messageService.class).create().get();
		// Passes a null intent with the retry flag, as a restart of a sticky service does. The
		// service must still return START_STICKY and post nothing.
		assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 2));
		assertTrue(notifications().isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void startPopOpensPopupWithServerMessage() throws Exception {
		// The popup opened by startPop must carry "yes!", not the "hello" that was delivered.
		deliver(1).startPop(app, messageActivity.class);
		assertPopupStarted("yes!");
	}

	@Test
	public void popupShowsBodyAndCloses() {
		Intent intent = new Intent(app, messageActivity.class).putExtra("pop_body", "hello");
		messageActivity popup = Robolectric.buildActivity(messageActivity.class, intent).setup().get();
		assertEquals("hello", ((TextView) popup.findViewById(R.id.txtContent)).getText().toString());
		// The popup's window must sit at a y offset of -150.
		assertEquals(-150, popup.getWindow().getAttributes().y);
		// Clicking the close view must finish the popup.
		popup.findViewById(R.id.txtClose).performClick();
		assertTrue(popup.isFinishing());
	}
}
