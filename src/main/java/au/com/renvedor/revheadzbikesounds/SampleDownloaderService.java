package au.com.renvedor.revheadzbikesounds;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloads this app's expansion file. Started and bound by RenveDorNativeActivity, registered in
 * the manifest.
 */
public class SampleDownloaderService extends DownloaderService {
}
