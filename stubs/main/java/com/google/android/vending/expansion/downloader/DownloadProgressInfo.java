package com.google.android.vending.expansion.downloader;

/**
 * Replacement for the APK expansion downloader library: how far a download has come, in bytes.
 */
public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;

	public DownloadProgressInfo(long overallTotal, long overallProgress) {
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
	}
}
