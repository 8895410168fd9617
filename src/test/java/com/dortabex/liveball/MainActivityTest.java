/*
 * Runs MainActivity and GCMIntentService under Robolectric and checks each job only through the
 * lines UnitySendMessage logs under the tag "Unity", which unity() collects in order. The gallery,
 * camera and media store are played by the Media provider, which setUp registers under the
 * authority "media" before it builds the activity. The push service is played by installing its
 * package and by push(), which broadcasts an intent and then runs the started GCMIntentService to
 * its end. Tests that call RegisterGCM depend on this order: installPushService() before the call,
 * and push() before any stored registration id can exist.
 */
package com.dortabex.liveball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Each job of MainActivity and GCMIntentService, checked in what UnitySendMessage logs; the device's
 * gallery, camera, media store and push service are played with Robolectric's own means.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/** The media store: answers queries with the rows a test gives, and the camera's scan_file. */
	public static class Media extends ContentProvider
	{
		/**
		 * Rows are looked up by the exact Uri that is queried, so a test must put the same Uri the
		 * activity asks for; any other Uri gives an empty cursor.
		 */
		final Map<Uri, Object[][]> rows = new HashMap<>();
		final Uri scannedUri = Uri.parse("content://media/external/images/media/9");
		/**
		 * Stays null until call() runs, and then holds the method name and the argument joined by
		 * one space.
		 */
		String scanned;

		@Override public boolean onCreate()
		{
			return true;
		}

		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// MatrixCursor takes its columns from the caller's projection, so each row a test
			// gives must list its values in that projection's order.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Object[] row : rows.getOrDefault(uri, new Object[0][]))
			{
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override public Bundle call(String method, String arg, Bundle extras)
		{
			// Records the request so takenPhotoPathIsSent can check it, and always answers with
			// scannedUri under the EXTRA_STREAM key, which the test then expects back as the
			// camera's EXTRA_OUTPUT.
			scanned = method + " " + arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, scannedUri);
			return out;
		}

		@Override public String getType(Uri uri)
		{
			return null;
		}

		/**
		 * The write operations change nothing: insert gives null and delete and update report zero
		 * rows.
		 */
		@Override public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	MainActivity	activity;
	Media			media;

	@Before public void setUp()
	{
		// The provider must exist before the activity is built, so that media queries made during
		// creation already reach it.
		media = Robolectric.setupContentProvider(Media.class, "media");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	List<String> unity()
	{
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			lines.add(item.msg);
		}
		return lines;
	}

	/**
	 * Installs a package under the name GCMRegistrar.checkDevice looks up, so that RegisterGCM
	 * treats the device as having the push service.
	 */
	void installPushService()
	{
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gsf";
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/** Broadcasts as the push service does, then runs the service that the manifest's receiver starts. */
	void push(Intent broadcast) throws Exception
	{
		// The broadcast is only queued here; idle() then runs the main looper so the receiver
		// handles it and starts the service checked below.
		activity.sendBroadcast(broadcast.addCategory("com.dortabex.liveball"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
		// The service handles its intent on a worker thread, so this polls every 10 ms, for at
		// most 500 rounds (about 5 seconds), until the service stops itself.
		for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++)
		{
			Thread.sleep(10);
		}
	}

	@Test public void keyboardHeightIsSentOnLayoutButNotTheStatusBar()
	{
		View root = activity.getWindow().getDecorView().getRootView();
		// Two layouts with different root heights, each followed by a global-layout dispatch;
		// exactly one keyboard-height message is expected, so one of the two layouts must send
		// nothing.
		root.layout(0, 0, 320, 494);
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		root.layout(0, 0, 320, 770);
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(Arrays.asList("AndroidManager.SetKeyboardHeight(300)"), unity());
	}

	@Test public void statusBarHeight()
	{
		activity.GetHeightStatusBar("");
		assertEquals(Arrays.asList("AndroidMgr.GotHeightStatusBar(24)"), unity());
	}

	@Test public void pickedPhotoPathIsSentAndCancelledPickNothing()
	{
		media.rows.put(Uri.parse("content://media/external/images/media/5"), new Object[][] {{"/sdcard/DCIM/a.jpg"}});
		activity.OpenGallery("");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		// A cancelled result with no data must log nothing; only the later OK result, whose Uri
		// has a row in the store, yields the file path.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(), unity());
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/5")));
		assertEquals(Arrays.asList("AndroidMgr.MsgReceived(/sdcard/DCIM/a.jpg)"), unity());
	}

	@Test public void takenPhotoPathIsSent() throws Exception
	{
		File photo = new File(Environment.getExternalStorageDirectory(), "shot.jpg");
		activity.OpenCamera("shot.jpg");
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertEquals("scan_file " + photo.getAbsolutePath(), media.scanned);
		assertEquals(media.scannedUri, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The file is created before the result arrives, as it would be after a real capture.
		photo.createNewFile();
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("AndroidMgr.MsgReceived(" + photo.getAbsolutePath() + ")"), unity());
	}

	@Test public void galleryImagesOfBothStoresTakeTheirOwnKeys() throws Exception
	{
		// The second external row has a null third value and is expected to be left out; keys run
		// on from 0 across both stores, so the internal image takes key 2, not 0.
		media.rows.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new Object[][] {
			{"1", "/e/1.jpg", "1.jpg", "10"}, {"2", "/e/none.jpg", null, "10"}, {"3", "/e/3.jpg", "3.jpg", "10"}});
		media.rows.put(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new Object[][] {{"4", "/i/4.png", "4.png", "10"}});
		activity.GetGalleryImages("");
		JSONObject expected = new JSONObject().put("0", "/e/1.jpg").put("1", "/e/3.jpg").put("2", "/i/4.png");
		assertEquals(Arrays.asList("AndroidManager.SetGalleryImages(" + expected + ")"), unity());
	}

	@Test public void vibratesForTheGivenTime()
	{
		// The duration arrives as a string and is expected to reach the vibrator as 300 ms.
		activity.ViberateDevice("300");
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
	}

	@Test public void registerWithoutPushServiceSendsError()
	{
		activity.RegisterGCM("");
		// Without installPushService the package lookup fails, and the expected error line is the
		// only output.
		assertEquals(Arrays.asList("AndroidMgr.ErrorReceived(GCM사용불가 단말기입니다.)"), unity());
	}

	@Test public void registerAsksPushServiceForAnId()
	{
		installPushService();
		activity.RegisterGCM("");
		// With the push service present the request goes out as a started service and nothing is
		// logged until a registration comes back.
		Intent request = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("com.google.android.gsf", request.getPackage());
		assertEquals("YOUR_GCM_SENDER_ID", request.getStringExtra("sender"));
		assertEquals(Arrays.asList(), unity());
	}

	@Test public void registrationIsSentAndStoredForTheNextRegister() throws Exception
	{
		installPushService();
		// The stub's GCMBaseIntentService stores "reg-1" before it calls onRegistered, which logs
		// the first line; RegisterGCM then finds the stored id, starts no service and logs the
		// same id a second time.
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		activity.RegisterGCM("");
		assertNull(shadowOf(activity.getApplication()).getNextStartedService());
		assertEquals(Arrays.asList("AndroidMgr.MsgReceived(reg-1)", "AndroidMgr.MsgReceived(reg-1)"), unity());
	}

	Intent message(String info)
	{
		// A null info is still put as an extra; the expected JSON for that case then has no info
		// key at all.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "T").putExtra("msg", "M")
			.putExtra("type", "1").putExtra("code", "2").putExtra("info", info);
	}

	@Test public void pushMessageIsSentAsJsonWithOrWithoutInfo() throws Exception
	{
		push(message("{\"game\":\"7\"}"));
		push(message(null));
		assertEquals(Arrays.asList("AndroidMgr.NotiReceived({\"title\":\"T\",\"msg\":\"M\",\"type\":\"1\",\"code\":\"2\",\"info\":{\"game\":\"7\"}})",
			"AndroidMgr.NotiReceived({\"title\":\"T\",\"msg\":\"M\",\"type\":\"1\",\"code\":\"2\"})"), unity());
	}

	@Test public void pushMessageWithMalformedInfoSendsNothing() throws Exception
	{
		// Info that is not valid JSON is expected to produce no log line at all, not even without
		// the info key.
		push(message("{game"));
		assertEquals(Arrays.asList(), unity());
	}
}
