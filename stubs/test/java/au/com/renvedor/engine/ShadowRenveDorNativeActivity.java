/*
 * Shadows the activity's static native methods: each call appends name(arguments) to the shared
 * calls list and prints it, and does nothing else.
 */
package au.com.renvedor.engine;

import au.com.renvedor.revheadzbikesounds.RenveDorNativeActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native engine (native-lib with fmodex and fmodevent), which is not rebuilt:
 * it implements the activity's static native methods by recording and printing each call. It
 * holds no key, so nativeVerifySignature refuses every purchase.
 */
@Implements(RenveDorNativeActivity.class)
public class ShadowRenveDorNativeActivity extends ShadowNativeActivity {
	/** Each call the engine received, as name(arguments); tests clear it before they start. */
	public static final List<String> calls = new ArrayList<>();

	private static void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			// Arguments are joined with ", " and null prints as null, so record("f", 1, null)
			// stores f(1, null).
			call.append(i > 0 ? ", " : "").append(args[i]);
		}
		calls.add(call.append(')').toString());
		System.out.println("engine: " + call);
	}

	@Implementation
	protected static void nativeTrace(String text) {
		record("nativeTrace", text);
	}

	@Implementation
	protected static void progressUpdate(float progress) {
		record("progressUpdate", progress);
	}

	@Implementation
	protected static void progressMessage(String message) {
		record("progressMessage", message);
	}

	@Implementation
	protected static void setIsAPKExpansionReady(int ready) {
		record("setIsAPKExpansionReady", ready);
	}

	@Implementation
	protected static void setNativePausedButtonVisible(int visible) {
		record("setNativePausedButtonVisible", visible);
	}

	@Implementation
	protected static void setNativePausedButtonState(int state) {
		record("setNativePausedButtonState", state);
	}

	@Implementation
	protected static void setAPKExpansionFileName(String filename) {
		record("setAPKExpansionFileName", filename);
	}

	@Implementation
	protected static void showResumeCellularScreen(int visible) {
		record("showResumeCellularScreen", visible);
	}

	@Implementation
	protected static int nativeVerifySignature(String signedData, String signature) {
		record("nativeVerifySignature", signedData, signature);
		return 0;
	}

	@Implementation
	protected static void setTransactionInProgress() {
		record("setTransactionInProgress");
	}

	@Implementation
	protected static void setProductPrice(String productID, String value) {
		record("setProductPrice", productID, value);
	}

	@Implementation
	protected static void setProductBought(String productID, int bought) {
		record("setProductBought", productID, bought);
	}

	@Implementation
	protected static void setTransactionAsFinished(int finished) {
		record("setTransactionAsFinished", finished);
	}

	@Implementation
	protected static void addController(String name, int controllerID) {
		record("addController", name, controllerID);
	}

	@Implementation
	protected static void setControllerDisconnected(int controllerID) {
		record("setControllerDisconnected", controllerID);
	}
}
