/*
 * Drives RenveDorNativeActivity's billing against the stub BillingClient and checks the engine
 * calls recorded in calls. Products and purchases go into the stub's store before launch. idle()
 * runs the callbacks the stub posts to the main looper, and the asserts depend on them having run.
 */
package au.com.renvedor.revheadzbikesounds;

import static au.com.renvedor.engine.ShadowRenveDorNativeActivity.calls;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private static final String ALL_BIKES = "au.com.renvedor.revheadzbikesounds.allbikes";
	/**
	 * token-1 is the key under which addPurchase stores the purchase, and the key a consume must
	 * remove.
	 */
	private static final String PURCHASE_JSON = "{\"productId\":\"" + ALL_BIKES + "\",\"purchaseToken\":\"token-1\"}";

	@Before
	public void newEngine() {
		// calls is static, so each test empties it before launching.
		calls.clear();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pricesReachTheEngineAfterSetupAndOnRestart() throws Exception {
		// Added before launch, so the price query made during start-up finds it.
		BillingClient.addProduct(new SkuDetails("{\"productId\":\"" + ALL_BIKES + "\",\"price\":\"A$4.99\"}"));
		RunInHost host = new RunInHost().launch();
		assertThat(calls, hasItem("setProductPrice(" + ALL_BIKES + ", A$4.99)"));

		calls.clear();
		// The list was just cleared, so the next check passes only if the restart path queries
		// prices again.
		host.activity.pause().stop().restart().resume();
		idle();
		assertThat(calls, hasItem("setProductPrice(" + ALL_BIKES + ", A$4.99)"));
	}

	@Test
	public void aPurchaseThatIsNotPaidForFinishesWithNothingBought() {
		RenveDorNativeActivity activity = new RunInHost().launch().activity.get();
		activity.purchaseProduct(ALL_BIKES);
		idle();
		// The stub ends every purchase flow with USER_CANCELED, so no purchase is handed on, yet
		// the transaction still finishes.
		assertThat(calls, hasItem("setTransactionAsFinished(0)"));
		assertThat(calls, not(hasItem("setProductBought(" + ALL_BIKES + ", 1)")));
	}

	@Test
	public void restoredPurchasesMustPassTheSignatureCheck() throws Exception {
		BillingClient.addPurchase(new Purchase(PURCHASE_JSON, "signature"));
		RenveDorNativeActivity activity = new RunInHost().launch().activity.get();
		activity.restorePurchases();
		assertThat(calls, hasItem("nativeVerifySignature(" + PURCHASE_JSON + ", signature)"));
		assertThat(calls, hasItem("nativeTrace(native verification of signature was bad, skipping purchase)"));
		assertThat(calls, not(hasItem("setProductBought(" + ALL_BIKES + ", 1)")));
		assertThat(calls, hasItem("setTransactionAsFinished(0)"));
	}

	@Test
	public void aConsumedPurchaseLeavesTheStore() throws Exception {
		BillingClient.addPurchase(new Purchase(PURCHASE_JSON, "signature"));
		RenveDorNativeActivity activity = new RunInHost().launch().activity.get();
		activity.restorePurchases();
		activity.consumePurchase(ALL_BIKES);
		idle();
		// The first consume finds token-1 and reports 0 (OK). The stub has removed it by then, so
		// the second consume reports 8 (ITEM_NOT_OWNED).
		assertThat(calls, hasItem("nativeTrace(onConsumeFinished: token-1 result: 0)"));
		activity.consumePurchase(ALL_BIKES);
		idle();
		assertThat(calls, hasItem("nativeTrace(onConsumeFinished: token-1 result: 8)"));
	}
}
