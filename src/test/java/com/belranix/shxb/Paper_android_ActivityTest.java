package com.belranix.shxb;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import newsportal.PushServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Paper_android_ActivityTest {
	private static final File APP_DIR = new File("/data/data/com.belranix.shxb");
	private static File served;

	@BeforeClass
	public static void startServer() throws Exception {
		served = Files.createTempDirectory("served").toFile();
		File messages = new File(served, "messages.txt");
		// Lines are id|uid|mode|text. Ids 12 with mode 3 and 13 with mode 2 belong to uid 1904,
		// and the poll test expects them as "first", then "second".
		Files.write(messages.toPath(), "12|1904|3|first\n13|1904|2|second\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(served, "paper-2.0.apk").toPath(), "apk bytes".getBytes(StandardCharsets.UTF_8));
		// main returns after the server starts, and the server keeps serving every test in the
		// class. Port 80 must be free and open to this process.
		PushServer.main(new String[] { messages.getPath(), served.getPath() });
	}

	@Before
	public void clearAppFolder() {
		APP_DIR.mkdirs();
		new File(APP_DIR, "version.txt").delete();
		new File(APP_DIR, "id.txt").delete();
	}

	/** Launches the app as its icon does; its own 30 s poll timer is stopped, tests poll by hand. */
	private Paper_android_Activity launch() throws Exception {
		Paper_android_Activity activity = Robolectric.buildActivity(Paper_android_Activity.class).setup().get();
		// The timer field is private, so it is read by reflection. Cancelling it keeps the
		// activity's own polls from interleaving with the tests' hand calls.
		Field timer = Paper_android_Activity.class.getDeclaredField("timerTS");
		timer.setAccessible(true);
		((Timer) timer.get(activity)).cancel();
		return activity;
	}

	private static void writeVersion(String content) throws Exception {
		Files.write(new File(APP_DIR, "version.txt").toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	private static void waitFor(BooleanSupplier done) throws Exception {
		// Tries up to 500 times at 20 ms each, about 10 s, and idles the main looper each time so
		// results posted from other threads are handled. It fails if the condition is still false
		// at the end.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void click(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void launchShowsBundledPage() throws Exception {
		Paper_android_Activity activity = launch();
		WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/www/index.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(new String(activity.getAssets().open("www/index.html").readAllBytes(),
				StandardCharsets.UTF_8).contains("Paper"));
	}

	@Test
	public void backKeyAsksBeforeExit() throws Exception {
		Paper_android_Activity activity = launch();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back must raise a confirm dialog. The negative button keeps the activity open and the
		// positive one finishes it.
		assertEquals("确定退出么?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pollStartsServiceWithEachNewMessageThenStopsIt() throws Exception {
		Paper_android_Activity activity = launch();
		Application app = RuntimeEnvironment.getApplication();
		File ids = new File(APP_DIR, "id.txt");

		// On the first poll the server answers id 12. Its mode 3 arrives as the tuisong extra, and
		// id.txt becomes "12|".
		activity.taskTS.run();
		shadowOf(getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("first", started.getStringExtra("content"));
		assertEquals(3, started.getIntExtra("tuisong", -1));
		assertEquals("12|", new String(Files.readAllBytes(ids.toPath()), StandardCharsets.UTF_8));

		// The server answers "second" only to a request that carries &id=12.
		activity.taskTS.run();
		shadowOf(getMainLooper()).idle();
		started = shadowOf(app).getNextStartedService();
		assertEquals("second", started.getStringExtra("content"));
		assertEquals(2, started.getIntExtra("tuisong", -1));
		assertEquals("12|13|", new String(Files.readAllBytes(ids.toPath()), StandardCharsets.UTF_8));

		// Each message stopped the service before starting it again.
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertNotNull(shadowOf(app).getNextStoppedService());
		// On the third poll no message is above id 13, so no service is started, though a stop is
		// still recorded.
		activity.taskTS.run();
		shadowOf(getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertNotNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void pollOffInVersionFileSendsNoRequest() throws Exception {
		// With "off" as the last field, a poll must start no service and create no id.txt.
		writeVersion("1.0|1.0|http://127.0.0.1/paper-2.0.apk|off");
		Paper_android_Activity activity = launch();
		activity.taskTS.run();
		shadowOf(getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertFalse(new File(APP_DIR, "id.txt").exists());
	}

	/** Offers version 2.0 and answers 更新 with the archive reporting the given signature. */
	private File offerAndUpdate(String archiveSignature) throws Exception {
		writeVersion("0.9|2.0|http://127.0.0.1/paper-2.0.apk|on");
		// External storage must be mounted for the download to go ahead;
		// updateWithoutStorageDownloadsNothing shows the other case.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Paper_android_Activity activity = launch();
		File apk = new File(Environment.getExternalStorageDirectory(), "paper.apk");
		// The installed package gets signature 0102. The downloaded archive must match it: 0102
		// leads to the installer, and 0304 leads to deletion.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.belranix.shxb").signatures =
				new Signature[] { new Signature("0102") };
		PackageInfo archive = new PackageInfo();
		archive.packageName = "com.belranix.shxb";
		archive.signatures = new Signature[] { new Signature(archiveSignature) };
		// The archive info is tied to the path of paper.apk on external storage, which is where
		// the download is expected to land.
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);

		// Seven seconds of looper time let the version check show its toast and its update dialog.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals("版本2.0", ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("软件更新", shadowOf(dialog).getTitle());
		assertEquals("是否更新？", shadowOf(dialog).getMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		return apk;
	}

	@Test
	public void updateDownloadsPackageAndStartsInstaller() throws Exception {
		File apk = offerAndUpdate("0102");
		Application app = RuntimeEnvironment.getApplication();
		// The download runs off the main thread, so the test waits until the installer intent has
		// been started.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved package must hold the same bytes the server sent.
		assertArrayEquals(Files.readAllBytes(new File(served, "paper-2.0.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void updateDeletesPackageSignedByAnother() throws Exception {
		File apk = offerAndUpdate("0304");
		// A signature mismatch shows this toast, deletes the file and starts no installer.
		waitFor(() -> "安装包校验失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(apk.exists());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void updateWithoutStorageDownloadsNothing() throws Exception {
		// Storage is not set to mounted here, unlike in offerAndUpdate, so accepting the offer
		// must only show the SD card toast.
		writeVersion("0.9|2.0|http://127.0.0.1/paper-2.0.apk|on");
		launch();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("SD卡不存在，无法更新，请先检查SD卡.", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "paper.apk").exists());
	}

	@Test
	public void sameVersionOrMalformedFileOffersNothing() throws Exception {
		// Equal versions must offer nothing, and so must a line missing its fourth field.
		writeVersion("1.0|1.0|http://127.0.0.1/paper-2.0.apk|on");
		launch();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertNull(ShadowDialog.getLatestDialog());

		writeVersion("0.9|2.0|http://127.0.0.1/paper-2.0.apk");
		launch();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertNull(ShadowDialog.getLatestDialog());
	}
}
