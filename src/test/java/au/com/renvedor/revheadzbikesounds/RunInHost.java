package au.com.renvedor.revheadzbikesounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: Robolectric hosts the app, and the engine stand-in prints each call it receives.
 * Run with: mvn -B test -Dtest=RunInHost
 */
@RunWith(RobolectricTestRunner.class)
public class RunInHost {
	ServiceController<SampleDownloaderService> service;
	ActivityController<RenveDorNativeActivity> activity;

	/**
	 * The host's part: the downloader service is bound before the activity starts, since
	 * Robolectric binds nothing by itself, and is given the intent the activity started it with.
	 */
	RunInHost launch() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(SampleDownloaderService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SampleDownloaderService.class), service.get().onBind(null));
		activity = Robolectric.buildActivity(RenveDorNativeActivity.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null) {
			service.withIntent(started).startCommand(0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return this;
	}

	@Test
	public void run() {
		launch();
	}
}
