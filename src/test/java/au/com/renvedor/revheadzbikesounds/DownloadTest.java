/*
 * Tests the activity's download screen by taking the downloader service's part. Messages go to the
 * activity's client-stub Messenger and are handled on the main looper, and then the engine calls
 * in calls are checked. Every test launches without an expansion file, and the stub marshaller
 * then always reports that a licence check is required. last() reads the newest call of a method,
 * because one state may be reported several times.
 */
package au.com.renvedor.revheadzbikesounds;

import static au.com.renvedor.engine.ShadowRenveDorNativeActivity.calls;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Built fresh for each test. It holds the activity controller and the bound downloader service
	 * controller.
	 */
	private RunInHost host;

	@Before
	public void launchWithoutTheExpansionFile() {
		calls.clear();
		host = new RunInHost().launch();
	}

	/** The last call the engine received of the given method. */
	private static String last(String method) {
		String found = null;
		for (String call : calls) {
			// Overwrites on each match, so the result is the final one. It stays null if the
			// method was never called.
			found = call.startsWith(method + "(") ? call : found;
		}
		return found;
	}

	/** Sends the activity's client stub a message, as the downloader service would. */
	private void send(Message msg) throws Exception {
		// Read from the activity's private field, so messages reach the same Messenger the
		// activity created.
		IStub stub = ReflectionHelpers.getField(host.activity.get(), "mDownloaderClientStub");
		stub.getMessenger().send(msg);
		// The stub's Handler runs on the main looper, so nothing is handled until the looper is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void sendState(int state) throws Exception {
		// The state travels in arg1, which the stub marshaller passes to onDownloadStateChanged.
		send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
	}

	@Test
	public void aDownloadRefusedByTheLicenceServerReachesTheEngine() {
		// Only the launch in the @Before has run, and its download has already ended in the
		// licence-check failure.
		assertEquals("progressMessage(Download failed license check.)", last("progressMessage"));
		assertEquals("setNativePausedButtonState(1)", last("setNativePausedButtonState"));
		assertEquals("showResumeCellularScreen(0)", last("showResumeCellularScreen"));
	}

	@Test
	public void progressIsAFractionAndACompletedFileIsCheckedAgain() throws Exception {
		Message progress = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS);
		progress.getData().putLong(DownloaderClientMarshaller.PARAM_OVERALL_TOTAL, 121826720L);
		// 60913360 of 121826720 bytes is exactly half, so the engine gets 0.5.
		progress.getData().putLong(DownloaderClientMarshaller.PARAM_OVERALL_PROGRESS, 60913360L);
		send(progress);
		assertThat(calls, hasItem("progressUpdate(0.5)"));

		// One byte short of the 121826720 bytes that start-up accepts, so a completed download
		// must be rejected as corrupt.
		RenveDorNativeActivityTest.expansionFile(121826719L);
		sendState(IDownloaderClient.STATE_COMPLETED);
		assertEquals("progressMessage(APK expansion file is corrupt!)", last("progressMessage"));
		assertThat(calls, not(hasItem("setIsAPKExpansionReady(1)")));

		// At the right size, the second STATE_COMPLETED hands the file to the engine, sets
		// progress to 1.0 and hides the pause button.
		File obb = RenveDorNativeActivityTest.expansionFile(121826720L);
		sendState(IDownloaderClient.STATE_COMPLETED);
		assertThat(calls, hasItem("setAPKExpansionFileName(" + obb.getPath() + ")"));
		assertThat(calls, hasItem("setIsAPKExpansionReady(1)"));
		assertEquals("progressUpdate(1.0)", last("progressUpdate"));
		assertEquals("setNativePausedButtonVisible(0)", last("setNativePausedButtonVisible"));
	}

	@Test
	public void theCellularScreenShowsOnlyWhileCellularPermissionIsNeeded() throws Exception {
		// The cellular-permission state shows the resume-over-cellular screen, and the following
		// NEED_WIFI state hides it again.
		sendState(IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION);
		assertEquals("showResumeCellularScreen(1)", last("showResumeCellularScreen"));
		sendState(IDownloaderClient.STATE_PAUSED_NEED_WIFI);
		assertEquals("showResumeCellularScreen(0)", last("showResumeCellularScreen"));
		assertEquals("progressMessage(Need wifi)", last("progressMessage"));
		assertEquals("setNativePausedButtonState(1)", last("setNativePausedButtonState"));
	}

	@Test
	public void thePauseButtonPausesAndResumesThroughTheService() throws Exception {
		sendState(IDownloaderClient.STATE_DOWNLOADING);
		// The first click pauses the running download.
		host.activity.get().onPauseButtonClicked();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("progressMessage(Download paused)", last("progressMessage"));
		assertEquals("setNativePausedButtonState(1)", last("setNativePausedButtonState"));

		calls.clear();
		// With the download paused, this click resumes it. The service starts over with the
		// look-up and again hits the licence failure, which is why the failure is last.
		host.activity.get().onPauseButtonClicked();
		shadowOf(Looper.getMainLooper()).idle();
		assertThat(calls, hasItem("progressMessage(Looking for resources to download)"));
		assertEquals("progressMessage(Download failed license check.)", last("progressMessage"));
	}

	@Test
	public void aCellularResumeSetsTheFlagAndContinues() {
		calls.clear();
		host.activity.get().resumeCellularDownload();
		shadowOf(Looper.getMainLooper()).idle();
		// The flag is set on the service object itself, read back through its private mFlags
		// field.
		assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, (int) ReflectionHelpers.getField(host.service.get(), "mFlags"));
		assertThat(calls, hasItem("progressMessage(Looking for resources to download)"));
	}
}
