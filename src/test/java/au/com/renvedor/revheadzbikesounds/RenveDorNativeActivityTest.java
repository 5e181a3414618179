/*
 * Checks RenveDorNativeActivity's start-up, device facts, links, permissions, saves and lifecycle
 * under a Robolectric host. Each test reads back the recorded engine calls and the activity's
 * intents, toasts, permission requests and window flags. expansionFile puts a file of a chosen
 * length where the app looks, and DownloadTest uses it too. A length of 121826720 is accepted at
 * start-up, while other lengths lead to a download. Each test launches its own activity through
 * RunInHost.
 */
package au.com.renvedor.revheadzbikesounds;

import static au.com.renvedor.engine.ShadowRenveDorNativeActivity.calls;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.os.Environment;
import android.os.Looper;
import android.view.InputDevice;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import org.fmod.FMODAudioDevice;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class RenveDorNativeActivityTest {
	@Before
	public void newEngine() {
		calls.clear();
	}

	/** The main expansion file where the app looks for it, made with the given size. */
	static File expansionFile(long size) throws Exception {
		// The name follows main.<versionCode>.<package>.obb under Android/obb/<package>. The 3
		// matches getVersionCode in appAndDeviceFacts.
		File obb = new File(Environment.getExternalStorageDirectory(),
				"Android/obb/au.com.renvedor.revheadzbikesounds/main.3.au.com.renvedor.revheadzbikesounds.obb");
		// Creates the obb folders so that RandomAccessFile can create the file when they are
		// missing.
		obb.getParentFile().mkdirs();
		try (RandomAccessFile file = new RandomAccessFile(obb, "rw")) {
			// setLength grows or truncates the file, so a second call in the same test resizes the
			// same file. Only its length matters here.
			file.setLength(size);
		}
		return obb;
	}

	@Test
	public void startUpHandsAPresentExpansionFileToTheEngineInImmersiveMode() throws Exception {
		File obb = expansionFile(121826720L);
		RenveDorNativeActivity activity = new RunInHost().launch().activity.get();
		assertThat(calls, hasItem("setAPKExpansionFileName(" + obb.getPath() + ")"));
		assertThat(calls, hasItem("setIsAPKExpansionReady(1)"));
		// The pause button is shown only when a download starts, so a correct file must not show
		// it.
		assertThat(calls, not(hasItem("setNativePausedButtonVisible(1)")));

		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		View decor = activity.getWindow().getDecorView();
		assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
		// Clearing the flags and reporting the change must lead the activity to restore immersive
		// sticky mode.
		decor.setSystemUiVisibility(0);
		decor.dispatchSystemUiVisibilityChanged(0);
		assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
	}

	@Test
	public void startUpWithAWrongSizeExpansionFileKeepsItAndStartsTheDownload() throws Exception {
		// 1000 bytes is the wrong size. The file must stay in place while the licence-check
		// download starts.
		File obb = expansionFile(1000);
		new RunInHost().launch();
		assertThat(calls, hasItem("setNativePausedButtonVisible(1)"));
		assertThat(calls, hasItem("nativeTrace(DownloaderClientMarshaller.LVL_CHECK_REQUIRED)"));
		assertThat(calls, not(hasItem("setIsAPKExpansionReady(1)")));
		assertTrue(obb.exists());
	}

	private static InputDevice device(int id, String name, int sources) {
		InputDevice device = ShadowInputDevice.makeInputDeviceNamed(name);
		// The shadow only names the device, so the id and sources are set through private fields.
		ReflectionHelpers.setField(device, "mId", id);
		ReflectionHelpers.setField(device, "mSources", sources);
		return device;
	}

	@Test
	public void controllersWithGamepadAndJoystickAreReportedAndTheirRemoval() {
		RunInHost host = new RunInHost().launch();
		InputManager inputManager = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
		// Only a device with both gamepad and joystick sources is reported. Device 8 has gamepad
		// only.
		shadowOf(inputManager).addInputDevice(device(7, "Pad", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK));
		shadowOf(inputManager).addInputDevice(device(8, "Buttons", InputDevice.SOURCE_GAMEPAD));
		// Pausing and resuming makes the activity look at the devices added after launch.
		host.activity.pause().resume();
		assertThat(calls, hasItem("addController(Pad, 7)"));
		assertThat(calls, not(hasItem("addController(Buttons, 8)")));

		// A removal is reported by id alone.
		host.activity.get().onInputDeviceRemoved(7);
		assertThat(calls, hasItem("setControllerDisconnected(7)"));
	}

	@Test
	public void saveGameRoundTripsAndAMissingSaveIsEmpty() {
		RenveDorNativeActivity activity = new RunInHost().launch().activity.get();
		// With no save written, the size is 0 and the data is an empty array rather than null.
		assertEquals(0, activity.getSaveGameFileSize());
		assertArrayEquals(new byte[0], activity.getSaveGameData());

		// The length argument 3 limits what is saved, so the fourth byte is dropped.
		activity.saveGame(new byte[] {1, 2, 3, 4}, 3);
		assertEquals(3, activity.getSaveGameFileSize());
		assertArrayEquals(new byte[] {1, 2, 3}, activity.getSaveGameData());
	}

	@Test
	public void appAndDeviceFacts() {
		RenveDorNativeActivity activity = new RunInHost().launch().activity.get();
		assertEquals(3, activity.getVersionCode());
		assertEquals("1.0", activity.getVersionString());
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		assertEquals(Surface.ROTATION_90, activity.getDisplayRotation());

		// 'acme' is capitalised to 'Acme' and put before the model.
		ShadowBuild.setManufacturer("acme");
		ShadowBuild.setModel("Z5");
		assertEquals("Acme Z5", activity.getFriendlyDeviceName());
		// When the model already starts with the manufacturer, ignoring case, as 'acme X1' does,
		// the name is not repeated and the model's first word is capitalised.
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("acme X1");
		assertEquals("Acme X1", activity.getFriendlyDeviceName());
		// The OS name is the release string alone.
		ShadowBuild.setVersionRelease("15");
		assertEquals("15", activity.getFriendlyOSName());
	}

	@Test
	public void linksOpenAndAFailureIsOnlyTraced() {
		RenveDorNativeActivity activity = new RunInHost().launch().activity.get();
		activity.showFacebookPage();
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://www.facebook.com/examplegamepage/", page.getDataString());
		activity.showRenveDorStorePage();
		assertEquals("market://details?id=au.com.renvedor.renvedor", shadowOf(activity).getNextStartedActivity().getDataString());

		// With checkActivities(true), Robolectric throws when no activity resolves the intent. The
		// activity catches this and only traces it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.showRenveDorStorePage();
		assertThat(calls, hasItem("nativeTrace(Exception showing play store page!\n)"));
	}

	@Test
	public void bugReportMailGoesToAChooserOrAToastWhenNoMailApp() {
		RenveDorNativeActivity activity = new RunInHost().launch().activity.get();
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("X1");
		ShadowBuild.setVersionRelease("15");
		activity.launchEmailBugReport("crash on start");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] {"bugs@enginesounds.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Bug Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body holds version and build, then device name and OS release, and finally the
		// caller's text after Information:.
		assertEquals("RenveDor Engine Sounds: 1.0, Build: 3\nDevice: Acme X1\nOS: 15\nInformation:\ncrash on start",
				mail.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.launchEmailBugReport("crash on start");
		// When no mail app resolves the intent, a toast replaces the chooser.
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storagePermissionIsRequestedOnlyWhileMissing() {
		RenveDorNativeActivity activity = new RunInHost().launch().activity.get();
		String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
		// The rationale answer is an int, 1 or 0, not a boolean.
		assertEquals(0, activity.shouldShowRequestPermissionRationale());
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
		assertEquals(1, activity.shouldShowRequestPermissionRationale());

		activity.requestReadExternalStoragePermission();
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The request uses code 0, so the results below are delivered with 0.
		assertEquals(0, request.requestCode);
		assertArrayEquals(storage, request.requestedPermissions);
		activity.onRequestPermissionsResult(0, storage, new int[] {PackageManager.PERMISSION_GRANTED});
		assertThat(calls, hasItem("nativeTrace(READ_EXTERNAL_STORAGE permission was granted, yay! )"));
		// An empty grant array counts as denied.
		activity.onRequestPermissionsResult(0, new String[0], new int[0]);
		assertThat(calls, hasItem("nativeTrace(READ_EXTERNAL_STORAGE permission denied, boo! Disable the)"));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage[0]);
		assertEquals(0, activity.shouldShowRequestPermissionRationale());
		activity.requestReadExternalStoragePermission();
		// assertSame proves that no new request was made once the permission was held.
		assertSame(request, shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void audioRunsOnlyWhileVisibleAndBillingEndsOnDestroy() {
		RunInHost host = new RunInHost().launch();
		RenveDorNativeActivity activity = host.activity.get();
		FMODAudioDevice audio = ReflectionHelpers.getField(activity, "mFMODAudioDevice");
		// Audio runs after launch and is stopped by stop().
		assertTrue(audio.isRunning());
		host.activity.pause().stop();
		assertFalse(audio.isRunning());

		host.activity.destroy();
		// destroy has ended the billing connection, so this price query fails with -1 and is only
		// traced.
		activity.fetchStorePrices();
		shadowOf(Looper.getMainLooper()).idle();
		assertThat(calls, hasItem("nativeTrace(Unsuccessful query for products. Error code: -1)"));
	}
}
