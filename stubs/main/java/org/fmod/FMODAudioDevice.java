package org.fmod;

/**
 * Stand-in for FMOD's audio device, which ships with the native FMOD libraries and is not served
 * here. It plays nothing; it only tells whether the device runs.
 */
public class FMODAudioDevice {
	private boolean mRunning = false;

	public void start() {
		mRunning = true;
	}

	public void stop() {
		mRunning = false;
	}

	public boolean isRunning() {
		return mRunning;
	}
}
