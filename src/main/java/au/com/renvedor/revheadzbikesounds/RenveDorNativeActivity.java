/*
 * Hosts native code as an Android NativeActivity and acts as its Java bridge. Native code calls
 * the public methods here for billing, saving, device details, permissions and external links, and
 * this class calls back through its static native methods. On create it checks for the main
 * expansion file at its expected size. If the file is there, it hands native code the file's path
 * and a ready flag. Otherwise it starts the expansion downloader, whose state and progress are
 * forwarded to native code as messages, a 0..1 fraction, and pause-button and cellular-screen
 * flags. Lifecycle callbacks come in pairs: the downloader stub and audio start in onStart and
 * stop in onStop, and the input-device listener is registered in onResume and removed in onPause.
 */
package au.com.renvedor.revheadzbikesounds;

import android.annotation.TargetApi;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.ActivityCompat;
import android.view.InputDevice;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.example.billingmodule.billing.BillingManager;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.fmod.FMODAudioDevice;

/**
 * The activity implements the downloader client, billing listener, input-device listener and
 * permission callback itself, so each of these callbacks arrives on this one instance and shares
 * its fields.
 */
public class RenveDorNativeActivity extends NativeActivity implements
	       IDownloaderClient, BillingManager.BillingUpdatesListener, InputManager.InputDeviceListener,  ActivityCompat.OnRequestPermissionsResultCallback
{
	private static final boolean mIgnoreAPKValidation = false;

	/**
	 * Holds the single expected expansion file; only index 0 is used to build the path given to
	 * native code. Its size, 121,826,720 bytes (about 116 MiB), must match exactly for the file to
	 * count as delivered.
	 */
	private static final XAPKFile[] xAPKS = {
            new XAPKFile(
                    true, // true signifies a main file
                    3, 			// the version of the APK that the file was uploaded against
                    121826720L 	// the length of the file in bytes
            )
    };

	static {
		// The native methods declared in this class need their libraries loaded before the first
		// call; a static block runs when the class is initialized, before onCreate first calls
		// nativeTrace.
		System.loadLibrary("fmodex");
		System.loadLibrary("fmodevent");

		System.loadLibrary("native-lib");
	}
	/**
	 * Created with the instance; it is started in onStart and stopped in onStop, so audio runs
	 * only while the activity is started.
	 */
	private FMODAudioDevice mFMODAudioDevice = new FMODAudioDevice();

	/**
	 * Stays null unless onCreate found the expansion file missing and initOBBDownload created the
	 * stub; onStart and onStop check for null before connecting or disconnecting.
	 */
	private IStub mDownloaderClientStub = null;
	/**
	 * Assigned in onServiceConnected; until then, pause, continue and cellular requests are
	 * skipped without error.
	 */
	private IDownloaderService mRemoteService = null;

	private int mRetryDownloadCount = 0;
	/**
	 * Mirrors the pause-button state last sent to native code; onPauseButtonClicked reads it to
	 * choose between continuing and pausing the download.
	 */
	private boolean mStatePaused = false;

	private View mCellMessage = null;
	private boolean mDoingRestore = false;
	private InputManager mInputManager;

	private BillingManager mBillingManager;
	/**
	 * Last non-null list received by onPurchasesUpdated; consumePurchase searches it by SKU.
	 */
	List<Purchase> mPurchases;

	/**
	 * Here we perform one-time initialisation logic that's required by the app.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	nativeTrace("RenveDorNativeActivity().onCreate()");

        // Passing this activity as the listener routes setup, purchase and consume callbacks back
        // to the methods below.
        mBillingManager = new BillingManager(this, this);
        mInputManager = (InputManager) getSystemService(INPUT_SERVICE);
        
		// Make sure activity does not dim or lock screen
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Sticky immersive flags exist only from KITKAT, so older releases get only the
		// low-profile flags that onResume sets.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setImmersiveSticky();
			getWindow().getDecorView()
					.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							// Re-apply immersive mode whenever the system bars change
							setImmersiveSticky();
						}
					});
		}
        
        // Check if expansion files are available before going any further
        if (areExpansionFilesDelivered())
        {
            // Set the correct path for main OBB file
            setAPKExpansionFileName(Helpers.generateSaveFileName(this, Helpers.getExpansionAPKFileName(this, xAPKS[0].mIsMain, xAPKS[0].mFileVersion)));

            // Inform the native side that the APK expansion files are ready
            setIsAPKExpansionReady(1);
        }
		else {
            // Native code gets no file name or ready flag on this path; validateXAPKZipFiles sends
            // both once the downloader reports completion.
            initOBBDownload();
        }

    }
    
    /**
     * Called when the activity is resumed from it's paused state and
     * after onStart().
     */
    @Override
    protected void onResume() {
        super.onResume();
    	// The listener is registered here and removed in onPause, so device changes are reported
    	// only while the activity is resumed. enumerateControllers catches up on devices added
    	// while the activity was paused.
    	mInputManager.registerInputDeviceListener(this, null);
        enumerateControllers();
        // Each API range gets the strongest system UI hiding that range supports. From KITKAT,
        // sticky immersive mode takes over.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	setImmersiveSticky();
        }
    }

    /**
     * Also called when the activity loses focus.
     */
    @Override
    protected void onPause() {
    	super.onPause();
	    mInputManager.unregisterInputDeviceListener(this);
    }

	/**
	 * Called when the activity is restarted, even before it becomes visible.
	 */
    @Override
    public void onRestart() {
    	super.onRestart();
    	nativeTrace("RenveDorNativeActivity().onRestart()");
        // Refreshes prices when the activity returns from the stopped state. onRestart is not
        // called on first launch, so the first price fetch happens in onBillingClientSetupFinished
        // instead.
        fetchStorePrices();
    }
	
	/**
	 * Called when the activity is started. This is where clients can safely
	 * start or re-start animations that have been stopped.
	 */
	@Override
	public void onStart() {
		super.onStart();
    	nativeTrace("RenveDorNativeActivity().onStart()");
    	if (null != mDownloaderClientStub) {
			// Binds to the download service so that state and progress callbacks arrive while the
			// activity is started.
			mDownloaderClientStub.connect(this);
		}

    	mFMODAudioDevice.start();
	}

	/**
	 * Called when activity is stopped.  This is where clients should
     * make sure any ongoing animations are stopped!
	 */
    @Override
	public void onStop() {
    	nativeTrace("RenveDorNativeActivity().onStop()");
			if (null != mDownloaderClientStub) {
			// Paired with connect in onStart; it runs before super.onStop and before audio stops.
			mDownloaderClientStub.disconnect(this);
		}
        mFMODAudioDevice.stop();
		super.onStop();
	}
    
    /**
     * Called when activity is destroyed. 
     */    
    @Override
    public void onDestroy()
    {
        if (null != mBillingManager) {
            // Releases the billing connection before the platform tears down the activity.
            mBillingManager.destroy();
        }

        super.onDestroy();
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
	void setImmersiveSticky() {
        // All flags are applied in one call, replacing any earlier low-profile flags. The listener
        // set in onCreate re-applies them after the system bars change.
        getWindow().getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                // Set the content to appear under the system bars so that the
                                // content doesn't resize when the system bars hide and show.
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Sends a diagnostic string to native code; every method in this class uses it as its log.
     */
    native public static void nativeTrace(String text);
   
    
    public int getDisplayRotation()
    {		
    	WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    	// Returns a Surface.ROTATION_* value: 0 to 3 for 0, 90, 180 and 270 degrees.
    	return window.getDefaultDisplay().getRotation();
    }
    
    
    public int getVersionCode()
    {
    	try {
    		return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    	}
    	catch (PackageManager.NameNotFoundException e) {
    		// Returns 0 instead of throwing, so callers such as launchEmailBugReport can still
    		// build their text.
    		return 0;
    	}
    }
    
    public String getVersionString()
    {
    	try {
    		return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    	} 
    	catch (PackageManager.NameNotFoundException e) {
    		// Falls back to an empty string, the same way getVersionCode falls back to 0.
    		return "";
    	}
    }

    // Returns true only if every expected expansion file exists with its expected size.
    
    boolean areExpansionFilesDelivered() {
		nativeTrace("RenveDorNativeActivity().areExpansionFilesDelivered()");
		// Any missing or wrongly sized file makes the result false; with the one entry in xAPKS,
		// that file alone decides the result.
		for (XAPKFile xf : xAPKS) {
            // generateSaveFileName gives the full path, which is used here only for tracing.
            // doesFileExist is passed the bare name and resolves it itself, and its false argument
            // keeps a mismatched file instead of deleting it.
            String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
            String currentExpansionFile = Helpers.generateSaveFileName(this, fileName);
            nativeTrace("looking for current expansion file:");
            nativeTrace(currentExpansionFile);
            if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false)

            ) return false;
        }
        nativeTrace("expansion file exists");
        return true;
	}

    private void initOBBDownload() {
		// Shows the native pause button before the download starts; validateXAPKZipFiles hides it
		// again after completion.
		setNativePausedButtonVisible(1);

		try {
            nativeTrace("trying to initiate download of OBB");
			// Build an Intent to launch this activity

			mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, SampleDownloaderService.class);
			// Tapping the download notification must reopen this activity, so the new intent
			// copies the launching intent's action and categories.
			Intent curIntent = getIntent();
			// NEW_TASK is needed because the intent is fired from outside an activity context;
			// CLEAR_TOP removes any activities stacked above an existing instance.
			Intent launchIntent = new Intent(this, getClass());
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			launchIntent.setAction(curIntent.getAction());
			if (curIntent.getCategories() != null) {
				for (String category : curIntent.getCategories()) {
					launchIntent.addCategory(category);
				}
			}
			// FLAG_UPDATE_CURRENT makes an existing pending intent with the same request code, 0,
			// take this intent's extras.
			PendingIntent pendingIntent =
					PendingIntent.getActivity(this, 0, launchIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);

			// Start the download service (if required)
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent,
					SampleDownloaderService.class);

			// The result is only traced. Progress and completion arrive later through
			// onServiceConnected, onDownloadStateChanged and onDownloadProgress, once onStart
			// connects the stub.
			switch (startResult) {
				case DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED:
					nativeTrace("DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED");
					break;
				case DownloaderClientMarshaller.LVL_CHECK_REQUIRED:
					nativeTrace("DownloaderClientMarshaller.LVL_CHECK_REQUIRED");
					break;
				case DownloaderClientMarshaller.DOWNLOAD_REQUIRED:
					nativeTrace("DownloaderClientMarshaller.DOWNLOAD_REQUIRED");
					break;
				default:
					nativeTrace("DownloaderClientMarshaller. unknown");
					break;
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			// Raised when the package lookup fails. The download is then not started and the pause
			// button stays visible.
			nativeTrace("Cannot find own package! MAYDAY!");
			e.printStackTrace();
		}
	}

	public void resumeCellularDownload() {
    	if (null != mRemoteService) {
			// Sets the cellular flag first and then asks the paused download to continue; does
			// nothing until the service has connected.
			mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
			mRemoteService.requestContinueDownload();
		}
	}

	@Override
	public void onServiceConnected(Messenger m) {
		nativeTrace("RenveDorNativeActivity().onServiceConnected()");
		// Wraps the service messenger in a proxy. onClientUpdated gives the service this stub's
		// messenger so its callbacks come back to this activity.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	native public static
	void progressUpdate(float progress);

	native public static
	void progressMessage(String message);

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Turns byte counts into a 0..1 fraction using float division; for example, 30,000,000 of
		// 120,000,000 bytes gives 0.25.
		float percent = progress.mOverallProgress;
		percent = percent / progress.mOverallTotal;
		progressUpdate(percent);
	}

	/*
	 * Sends a user-facing message describing the given download state
	 * to the native side.
	 */
	private void setDownloadMessage(int newState) {
		// Sends text only; button and cellular-screen flags are set by onDownloadStateChanged.
		// States not listed, such as STATE_FAILED, send nothing, so the previous message stays on
		// screen.
		switch (newState) {
			case IDownloaderClient.STATE_IDLE:
				// STATE_IDLE means the service is listening, so it's
				// safe to start making calls via mRemoteService.
				progressMessage("Waiting for download to start");
				break;
			case IDownloaderClient.STATE_FETCHING_URL:
				progressMessage("Looking for resources to download");
				break;
			case IDownloaderClient.STATE_CONNECTING:
				progressMessage("Connecting to the download server");
				break;

			case IDownloaderClient.STATE_DOWNLOADING:
				progressMessage("Downloading resources");
				break;

			case IDownloaderClient.STATE_COMPLETED:
				progressMessage("Download finished");
				break;

			case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
				progressMessage("Download paused because no network is available");
				break;

			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				progressMessage("Download paused");
				break;

			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
				progressMessage("Download paused because wifi is unavailable");
				break;

			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				progressMessage("Download paused because wifi is unavailable");
				break;

			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
				progressMessage("Download paused because wifi is disabled");
				break;

			case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
				progressMessage("Download paused because wifi is unavailable");
				break;

			case IDownloaderClient.STATE_PAUSED_ROAMING:
				progressMessage("Download paused because you are roaming");
				break;

			case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
				progressMessage("Download paused. Network failure.");
				break;

			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				progressMessage("Download paused because the external storage is unavailable");
				break;
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				progressMessage("Download failed license check.");
				break;

			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
				progressMessage("Download failed because the resources could not be found");
				break;

			case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
				progressMessage("Download failed because the external storage is full");
				break;

			case IDownloaderClient.STATE_FAILED_CANCELED:
				progressMessage("Download canceled");
				break;

			default:
				break;
		}

	}

	@Override
	public void onDownloadStateChanged(int newState) {
		// The message is sent first so that the wifi cases below can replace it with their shorter
		// text.
		setDownloadMessage(newState);


		boolean showPauseButton = false; // true when the download is paused
		boolean showCellularDialog = false;

		switch (newState) {
			case IDownloaderClient.STATE_IDLE:
				nativeTrace("onDownloadStateChanged(STATE_IDLE)");
				break;

			case IDownloaderClient.STATE_FETCHING_URL:
			case IDownloaderClient.STATE_CONNECTING:
				nativeTrace("onDownloadStateChanged(STATE_CONNECTING FETCHING_URL)");
				break;

			case IDownloaderClient.STATE_DOWNLOADING:
				nativeTrace("onDownloadStateChanged(STATE_DOWNLOADING)");
				break;

			case IDownloaderClient.STATE_COMPLETED:
				// Returns early, leaving the cellular screen and pause state unchanged;
				// validateXAPKZipFiles hides the button instead.
				validateXAPKZipFiles();
				return;

			// Only these two states raise the cellular screen; every other non-completed state
			// clears it below.
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
				showPauseButton = true;
				showCellularDialog = true;
				nativeTrace("onDownloadStateChanged(STATE_PAUSED_NEED_CELLULAR_PERMISSION or STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION)");
				break;

			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				showPauseButton = true;
				nativeTrace("onDownloadStateChanged(STATE_PAUSED_BY_REQUEST)");
				break;
			case IDownloaderClient.STATE_PAUSED_ROAMING:
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				showPauseButton = true;
				nativeTrace("onDownloadStateChanged(STATE_PAUSED_ROAMING or STATE_PAUSED_SDCARD_UNAVAILABLE)");
				break;

			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
			case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
				showPauseButton = true;
				nativeTrace("onDownloadStateChanged(STATE_PAUSED_WIFI_DISABLED or STATE_PAUSED_NEED_WIFI)");
				progressMessage("Need wifi");
				break;

			case IDownloaderClient.STATE_FAILED:
			case IDownloaderClient.STATE_FAILED_CANCELED:
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				showPauseButton = true;
				nativeTrace("onDownloadStateChanged(STATE_FAILED or STATE_FAILED_CANCELED or STATE_FAILED_FETCHING_URL or STATE_FAILED_UNLICENSED)");
				break;

			// States not listed above, among them STATE_PAUSED_NETWORK_UNAVAILABLE,
			// STATE_PAUSED_NETWORK_SETUP_FAILURE and STATE_FAILED_SDCARD_FULL, count as paused.
			default:
				showPauseButton = true;
				break;
		}
		// The flag is sent on every non-completed state, so a cellular screen raised earlier is
		// hidden once the state moves on.
		if (showCellularDialog) {
			showResumeCellularScreen(1);
		}
		else
		{
			showResumeCellularScreen(0);
		}


		// For example, STATE_DOWNLOADING sends 0 and STATE_PAUSED_BY_REQUEST sends 1, which tells
		// onPauseButtonClicked whether to continue or pause.
		setButtonPausedState(showPauseButton);
	}

	/*
	 * Called in response to a change in the pause button state for the
	 * activity. Keeps track of the state and passes it on to the native side.
	 */
	private void setButtonPausedState(boolean paused) {
		nativeTrace("RenveDorNativeActivity().setButtonPausedState()");
		mStatePaused = paused;
		setNativePausedButtonState(paused ? 1 : 0);
	}

	/*
	 * Describes an expansion file expected to be delivered by Google Play.
	 */
	private static class XAPKFile {
        /**
         * Selects the main or patch expansion file name; together with the version, it forms the
         * name that is looked up.
         */
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

	/**
	 * This is called when the pause button is clicked. We use this just to toggle
	 * the state back and forth.
	 */
	void onPauseButtonClicked() {
		nativeTrace("RenveDorNativeActivity().onPauseButtonClicked()");

		// The request sent matches the current state. The state is then flipped whether or not the
		// service is connected, so the button still toggles before onServiceConnected.
		if (mStatePaused) {
			if (null != mRemoteService) {
				mRemoteService.requestContinueDownload();
				nativeTrace("mRemoteService.requestContinueDownload()");
			}
		}
		else {
			if (null != mRemoteService) {
				mRemoteService.requestPauseDownload();
				nativeTrace("mRemoteService.requestPauseDownload()");
			}
		}
		setButtonPausedState(!mStatePaused);
	}

	/**
	 * These setters take int flags: callers in this class pass 1 to set and 0 to clear.
	 */
	native public static void setIsAPKExpansionReady(int ready);
	native public static void setNativePausedButtonVisible(int visible);
	native public static void setNativePausedButtonState(int state);
	native public static void setAPKExpansionFileName(String filename);
	native public static void showResumeCellularScreen(int visible);


	void validateXAPKZipFiles() {
		nativeTrace("RenveDorNativeActivity.validateAPKZipFiles()\n");
		// Hides the pause button whatever the validation outcome.
		setNativePausedButtonVisible(0);

		// Repeats the size check after the download. On success it sends the same path and ready
		// flag that onCreate sends and forces progress to 1. On failure, native code never
		// receives the ready flag.
		if (areExpansionFilesDelivered()) {
			setAPKExpansionFileName(Helpers.generateSaveFileName(this, Helpers.getExpansionAPKFileName(this, xAPKS[0].mIsMain, xAPKS[0].mFileVersion)));
			setIsAPKExpansionReady(1);
			progressUpdate(1);
		} else {
			progressMessage("APK expansion file is corrupt!");
		}
    }


	// IAB Billing call backs

    @Override
	public void onBillingClientSetupFinished()
    {
        nativeTrace("RenveDorNativeActivity.onBillingClientSetupFinished()");
        // Without a manager, no prices are fetched and native code keeps whatever prices it
        // already has.
        if (null == mBillingManager) {
            nativeTrace("mBillingManager was null!");
            return;
        }

        // Only this one in-app SKU is priced; each returned entry is sent to native code with its
        // localized price string.
        List<String> skuList = new ArrayList<>();
        skuList.add("au.com.renvedor.revheadzbikesounds.allbikes");
        mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList,
                new SkuDetailsResponseListener()
                {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList)
                    {
                        nativeTrace("onSkuDetailsResponse");
                        // A failed query or an empty list leaves the native prices unchanged.
                        if (responseCode != BillingClient.BillingResponse.OK)
                        {
                            nativeTrace("Unsuccessful query for products. Error code: " + String.valueOf(responseCode));
                        } else if (skuDetailsList != null && skuDetailsList.size() > 0)
                        {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                setProductPrice(skuDetails.getSku(), skuDetails.getPrice());
                            }
                        }
                    }
                });
    }
    
    @Override
	public void onConsumeFinished(String token, int result)
    {
        nativeTrace("onConsumeFinished: " + token + " result: " + String.valueOf(result));
	}

	@Override
	public void onPurchasesUpdated(List<Purchase> purchases) {

        nativeTrace("RenveDorNativeActivity.onPurchasesUpdated()");

        // A null list leaves both mPurchases and the native bought flags unchanged.
        if (purchases == null)
        {
            return;
        }
	    
        mPurchases = purchases;

        for (Purchase purchase : purchases) {
    		// Native code checks the raw JSON against its signature. Only a return of exactly 1
    		// marks the SKU as bought, and nothing in this class clears a bought flag.
    		if (RenveDorNativeActivity.nativeVerifySignature(purchase.getOriginalJson(), purchase.getSignature()) == 1) {
                setProductBought(purchase.getSku(), 1);
            }
    		else 
    		{
    			nativeTrace("native verification of signature was bad, skipping purchase");
    		}
        }
	}

    /**
     * Returns 1 when the native check accepts the signature; any other value is treated as a
     * rejection.
     */
    native public static int nativeVerifySignature(String signedData, String signature);

	@Override
	public void onPurchasesFinished()
	{
        nativeTrace("RenveDorNativeActivity.onPurchasesFinished()");
        // Tells native code that the purchase flow has ended, passing 0.
        setTransactionAsFinished(0);
	}

	// Accessor function from native -> java
    public void consumePurchase(String productID)
    {
        nativeTrace("RenveDorNativeActivity.consumePurchase(): " + productID);
        if (null == mBillingManager) {
            nativeTrace("mBillingManager was null!");
            return;
        }

        nativeTrace("Looking through purchase list...");
        // Only the first purchase with a matching SKU is consumed; if nothing matches, nothing is
        // consumed.
        for (Purchase purchase : mPurchases) {
            if (purchase.getSku().equals(productID)) {
                nativeTrace("Consuming...");
                mBillingManager.consumeAsync(purchase.getPurchaseToken());
                break;
            }
        }
    }

    // Accessor function from native -> java
    public void purchaseProduct(final String productID)
    {
    	nativeTrace("RenveDorNativeActivity.purchaseProduct():" + productID);
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Native code may call this from another thread, so the purchase flow is started on the UI thread
                if (null == mBillingManager) {
                	nativeTrace("mBillingManager was null!");
                	// Ends the transaction the same way onPurchasesFinished does, so native code
                	// sees an end even when no purchase can start.
                	setTransactionAsFinished(0);
                    return;
                }

				mBillingManager.initiatePurchaseFlow(productID, BillingClient.SkuType.INAPP);
            }
        });
    }

	native public static void setTransactionInProgress();

    // Accessor function from native -> java
    public void restorePurchases()
    {	
    	nativeTrace("RenveDorNativeActivity.restorePurchases()");

        if (null == mBillingManager) {
        	nativeTrace("mBillingManager was null!");
        	// Reports the transaction as finished, because no purchase query can run without a
        	// manager.
        	setTransactionAsFinished(0);
            return;
        }

        mDoingRestore = true;
        mBillingManager.queryPurchases();
    }
    
    native public static void setProductPrice(String productID, String value);
    native public static void setProductBought(String productID, int bought);
    

    native public static void setTransactionAsFinished(int finished);
    
    /**
     * Runs the same query as onBillingClientSetupFinished; it is called from onRestart and is
     * public for native code.
     */
    public void fetchStorePrices()
    {
        nativeTrace("RenveDorNativeActivity.fetchStorePrices()");
        if (null == mBillingManager) {
            nativeTrace("mBillingManager was null!");
            return;
        }

        List<String> skuList = new ArrayList<>();
        skuList.add("au.com.renvedor.revheadzbikesounds.allbikes");
        mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList,
                new SkuDetailsResponseListener()
                {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList)
                    {
                        nativeTrace("onSkuDetailsResponse");
                        if (responseCode != BillingClient.BillingResponse.OK)
                        {
                            nativeTrace("Unsuccessful query for products. Error code: " + String.valueOf(responseCode));
                        } else if (skuDetailsList != null && skuDetailsList.size() > 0)
                        {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                setProductPrice(skuDetails.getSku(), skuDetails.getPrice());
                            }
                        }
                    }
                });
    }
    
    public void showFacebookPage()
    {
		try {
			// Any failure, such as no app able to handle the view intent, is traced instead of
			// being thrown.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplegamepage/"));
		    startActivity(browserIntent); 
		}
		catch (Exception ex) {
			nativeTrace("Exception showing facebook page!\n");
		}
    }

    public void showRenveDorStorePage() {
        try {
            Intent storeIntent = new Intent(Intent.ACTION_VIEW);
            // The market: scheme targets the store app; if no app can handle it, startActivity
            // throws and the catch below traces the failure.
            storeIntent.setData(Uri.parse("market://details?id=au.com.renvedor.renvedor"));
            startActivity(storeIntent);
        }
        catch (Exception ex) {
            nativeTrace("Exception showing play store page!\n");
        }
    }

    /**
     * Controllers are identified by input device id. addController can be called again for an id
     * it has already seen, because every enumeration resends all matching devices.
     */
    static public native void addController(String name, int controllerID);
    static public native void setControllerDisconnected(int controllerID);


    @Override
	public void onInputDeviceAdded(int deviceId) {
        nativeTrace("onInputDeviceAdded: " + String.valueOf(deviceId));
        // Rescans every device rather than just deviceId, so controllers already known are sent
        // again.
        enumerateControllers();
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        nativeTrace("onInputDeviceRemoved: " + String.valueOf(deviceId));
        // Sends only the id, with no check that the device was ever added as a controller.
        setControllerDisconnected(deviceId);
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        nativeTrace("onInputDeviceChanged: " + String.valueOf(deviceId));
        enumerateControllers();
    }
    
    public void enumerateControllers()
    {
		// getDeviceIds lists every input device, keyboards and touchscreens included; the filter
		// below keeps only controllers.
		int[] deviceIds = InputDevice.getDeviceIds();
		for (int id : deviceIds) {
			InputDevice dev = InputDevice.getDevice(id);
			// The masked values are compared with the whole constants, so every bit of each source
			// must be present. A device that reports SOURCE_GAMEPAD without SOURCE_JOYSTICK is
			// skipped.
			int sources = dev.getSources();

			// Verify that the device has both gamepad buttons and control sticks.
			if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) &&
					((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK))
			{
				addController(dev.getName(), id);
			}
		}
    }
    
    public long getSaveGameFileSize() {
    	// Returns the byte length, or 0 when the file is missing, so a missing file and an empty
    	// one look the same.
    	File file = new File(getFilesDir(), "savegame.dat");
        if (file.exists())
        {
            return file.length();
        }
        
        return 0;
    }
   
    
    public byte[] getSaveGameData() {
    	int size = 0;
    	byte[] buffer = null;
    	try {
	    	File file = new File(getFilesDir(), "savegame.dat");
	        if (file.exists()) {
	        	// The length is cast to int, and that int is also the buffer size read below.
	        	size = (int)file.length();
	        }
	        else {
                RenveDorNativeActivity.nativeTrace("Unable to open savegame");
			}
	        // A missing or empty file leaves buffer null, which yields the zero-length array
	        // below; for example, a 2,048-byte file yields a 2,048-byte array.
	        if (size != 0) {
	        	 FileInputStream inputStream = this.openFileInput("savegame.dat");
	    	     buffer = new byte[size];
	    	     inputStream.read(buffer, 0, size);
	    	     inputStream.close();
	        }
    	}
    	catch (Exception e) {
            // A read error also ends in an empty array, so callers never receive null.
            RenveDorNativeActivity.nativeTrace("Exception trying to open savegame.dat file");
    	}
    	
    	// If we did not open a buffer, then simply create a zero length buffer
    	if (null == buffer) {
    		buffer = new byte[0];
    	}
    	
    	return buffer;
    }

    public void saveGame(byte[] data, int size) {
        try {
            // Written to a temporary file that then replaces savegame.dat, so a failure while
            // writing keeps the previous save. Only the first size bytes of data are written.
            File tmp = new File(getFilesDir(), "savegame.dat.tmp");
            FileOutputStream fos = new FileOutputStream(tmp);
            // size must not exceed data.length, or write throws; the catch below then traces the
            // error and the previous save is kept.
            fos.write(data, 0, size);
            fos.close();
            // The rename is the only step that touches savegame.dat; a false result is turned into
            // an exception so it is traced like any other failure.
            if (!tmp.renameTo(new File(getFilesDir(), "savegame.dat"))) {
                throw new IOException("Unable to replace savegame.dat");
            }
        }
        catch (Exception e) {
            RenveDorNativeActivity.nativeTrace("Exception while creating savegame.dat file!");
            e.printStackTrace();
        }
    }

    public String getFriendlyDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker when the model already starts with it, ignoring case. For
		// maker "xyz", model "XYZ 10" gives "XYZ 10" and model "Q7" gives "Xyz Q7".
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	public String getFriendlyOSName() {
		return Build.VERSION.RELEASE;
	}

	private String capitalize(String s) {
		// Null or empty input gives an empty string. Only the first character changes, so "xyz"
		// becomes "Xyz" and "XYZ" is returned unchanged.
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	public void launchEmailBugReport(final String bugInformationText) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				// Native code may call this from another thread, so the chooser is started on the UI thread
				String subject = "Bug Report";
				// Version and build fall back to "" and 0 when the package lookup fails, so the
				// report is still built.
				String body = "RenveDor Engine Sounds: " + getVersionString() + ", " +
						"Build: " + String.valueOf(getVersionCode()) + "\n";

				body += "Device: " + getFriendlyDeviceName() + "\n";
				body += "OS: " + getFriendlyOSName() + "\n";
				body += "Information:\n";
				body += bugInformationText;

				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"bugs@enginesounds.example"});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(Intent.EXTRA_TEXT   , body);
				try {
					// createChooser shows the app picker; the catch covers the case where no app
					// can handle ACTION_SEND, which is reported with a short toast.
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(RenveDorNativeActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * The only request code this class uses; onRequestPermissionsResult matches it.
	 */
	private static final int PERMISSION_REQUEST_READ_EXTERNAL_FILES = 0;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_READ_EXTERNAL_FILES: {
				// grantResults is empty when the request is interrupted, so its length is checked
				// before reading index 0; either outcome is only traced.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					RenveDorNativeActivity.nativeTrace("READ_EXTERNAL_STORAGE permission was granted, yay! ");
				} else {
					RenveDorNativeActivity.nativeTrace("READ_EXTERNAL_STORAGE permission denied, boo! Disable the");
				}
				return;
			}
		}
	}

	public void requestReadExternalStoragePermission()
	{
		// No request is made when the permission is already granted; otherwise the answer from the
		// system dialog arrives in onRequestPermissionsResult.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			return;
		}

		ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_READ_EXTERNAL_FILES);
	}

	/**
	 * Returns 1 only when the permission is not granted and the system says a rationale should be
	 * shown; a granted permission and the no-rationale case both return 0.
	 */
	public int shouldShowRequestPermissionRationale()
	{
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			return 0;
		}
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
			// An explanation should be shown to the user before requesting again.
			return 1;
		} else {
			// No explanation needed, we can request the permission.
			return 0;

		}
	}
}
