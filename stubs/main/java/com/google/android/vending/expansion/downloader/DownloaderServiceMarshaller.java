/*
 * Turns each download-service request into a Message for the service's Messenger, with flags in
 * arg1 and the client Messenger in replyTo.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Replacement for the APK expansion downloader library: the service's side of the messages, as a
 * proxy that sends each request to the service's Messenger.
 */
public class DownloaderServiceMarshaller {
	public static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
	public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
	public static final int MSG_SET_DOWNLOAD_FLAGS = 3;
	public static final int MSG_REQUEST_CLIENT_UPDATE = 4;

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			private void send(int what, int arg1, Messenger replyTo) {
				Message msg = Message.obtain(null, what, arg1, 0);
				msg.replyTo = replyTo;
				try {
					service.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void requestPauseDownload() {
				send(MSG_REQUEST_PAUSE_DOWNLOAD, 0, null);
			}

			@Override
			public void requestContinueDownload() {
				send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
			}

			@Override
			public void setDownloadFlags(int flags) {
				send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
			}

			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
			}
		};
	}
}
