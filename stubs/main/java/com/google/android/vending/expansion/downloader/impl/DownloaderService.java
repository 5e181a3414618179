package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the APK expansion downloader library: the download service, whose binder is
 * its Messenger. A download first asks the licence server, which can't be had here: its
 * stand-in, {@link #isLicensed()}, always refuses, so every attempt ends in
 * STATE_FAILED_UNLICENSED.
 */
public abstract class DownloaderService extends Service {
	public static final String EXTRA_PENDING_INTENT = "EPI";

	private final List<Messenger> mClients = new ArrayList<>();
	private int mState = IDownloaderClient.STATE_IDLE;
	private int mFlags = 0;

	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
					mClients.add(msg.replyTo);
					sendState(msg.replyTo);
					break;
				case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
					setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
					break;
				case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
					startDownload();
					break;
				case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
					// Kept for the next attempt.
					mFlags = msg.arg1;
					break;
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startDownload();
		return START_NOT_STICKY;
	}

	private void startDownload() {
		setState(IDownloaderClient.STATE_FETCHING_URL);
		if (!isLicensed()) {
			setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
		}
	}

	/** Stand-in for the licence server: it always refuses. */
	private boolean isLicensed() {
		return false;
	}

	private void setState(int state) {
		mState = state;
		for (Messenger client : mClients) {
			sendState(client);
		}
	}

	private void sendState(Messenger client) {
		try {
			client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
