/*
 * Robolectric tests that drive the Unity-facing billing calls against Phone, an emulated device
 * with a fake store and server. The framework answers by callback name, phone.await collects each
 * answer, and the tests assert on the order of callbacks and on their payloads. restoreItemNum
 * counts owned purchases the framework has not finished yet. The tests use it to check whether a
 * flow consumed or finished an item.
 */
package jp.co.evrevan.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;

import jp.co.evrevan.framework.payment.FWProductInfo;
import jp.co.evrevan.framework.unity.IABProxyActivity;
import jp.co.evrevan.framework.unity.MobaFrameworkForUnity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.Phone;

/** Jobs 5-9 and UnbindGoogleService: product list, purchase, restore count, restore, store choice. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * One product is treated as a consumable in these tests and the other as a non-consumable.
	 */
	private static final String GEM = "jp.co.evrevan.sample.gem100";
	private static final String PREMIUM = "jp.co.evrevan.sample.premium";
	private Phone phone;
	private MobaFrameworkForUnity unity;

	@Before
	public void setUp() throws Exception {
		// true gives the device an account.
		phone = new Phone(true);
		unity = phone.createUnity(phone.server.loginUrl());
		// Called once here, right after the framework is pointed at the fake server's login URL,
		// before any test runs.
		unity.SetupBaseHostpath();
	}

	@After
	public void tearDown() {
		// Stops the fake server after every test.
		phone.server.stop();
	}

	private FWProductInfo product(String productId) {
		FWProductInfo info = new FWProductInfo();
		// Only productId is set; the other fields stay null.
		info.productId = productId;
		return info;
	}

	/** PaymentProduct up to the store's purchase screen; returns the proxy activity. */
	private IABProxyActivity startPayment(String productId) throws Exception {
		unity.PaymentProduct(product(productId), "cb");
		IABProxyActivity proxy = phone.started(IABProxyActivity.class);
		phone.await("onStartBillingSuccess");
		// 1000 is the request code the proxy used to open the purchase screen. The tests hand the
		// same code back to callOnActivityResult.
		assertEquals(1000, shadowOf(proxy).getLastIntentSenderRequest().requestCode);
		return proxy;
	}

	/** Bought outside this app's purchase flow (another device): owned, not consumed, not finished. */
	private void ownedElsewhere(String productId) throws Exception {
		// Buys straight from the store, so the framework never reports or consumes the purchase.
		phone.store.getBuyIntent(3, phone.app.getPackageName(), productId, "inapp", "");
		phone.store.pay();
	}

	private String restoreItemNum() throws Exception {
		unity.RestoreItemNum("cb");
		return phone.await("onRestoreNum");
	}

	@Test
	public void requestProductInfoMergesServerListAndStoreDetails() throws Exception {
		assertTrue(unity.RequestProductInfo("inapp", "cb"));
		// One product comes back without an id, the retired one is unknown to the store, and four
		// products get details.
		assertEquals("[\"\"]", phone.await("onProductRequestNotId"));
		assertEquals("[\"jp.co.evrevan.sample.retired\"]", phone.await("onProductRequestInvalid"));
		assertEquals(4, new org.json.JSONArray(phone.await("onProductRequestInfo")).length());
		// GetProductInfo is keyed by the server's short id, gem100, not by the store product id.
		JSONObject gem = new JSONObject(MobaFrameworkForUnity.FWProductInfoToJSON(unity.GetProductInfo("gem100")));
		assertEquals(GEM, gem.getString("product_id"));
		assertEquals("JPY 120", gem.getString("price"));
		assertEquals("100 Gems", gem.getString("title"));
		// A product the store rejected has no price, because only store details set it.
		assertFalse(new JSONObject(MobaFrameworkForUnity.FWProductInfoToJSON(unity.GetProductInfo("retired"))).has("price"));
		// There are no subscription products, so the details list is empty.
		assertTrue(unity.RequestProductInfo("subs", "cb"));
		assertEquals("[]", phone.await("onProductRequestInfo"));
	}

	@Test
	public void paidConsumableIsReportedThenConsumed() throws Exception {
		IABProxyActivity proxy = startPayment(GEM);
		// Hands the store's paid result to the proxy, as the purchase screen would.
		shadowOf(proxy).callOnActivityResult(1000, Activity.RESULT_OK, phone.store.pay());
		phone.await("onPaymentTransactionPurchasedPrepareRequest");
		phone.await("onPaymentTransactionPurchasedPostRequest");
		phone.await("onConsumeSuccess");
		phone.await("onPaymentTransactionPurchasedFinished");
		// The server gets the store's purchase JSON in signatedData.
		assertEquals(GEM, new JSONObject(phone.server.lastRequest.get("signatedData")).getString("productId"));
		// After consumption nothing is left to restore, and the same consumable can be bought
		// again.
		assertEquals("0", restoreItemNum());
		startPayment(GEM);
	}

	@Test
	public void paidNonConsumableIsKeptInTheFinishedList() throws Exception {
		IABProxyActivity proxy = startPayment(PREMIUM);
		shadowOf(proxy).callOnActivityResult(1000, Activity.RESULT_OK, phone.store.pay());
		phone.await("onPaymentTransactionPurchasedFinished");
		// Count is 0 although premium is still owned, because its purchase was finished.
		assertEquals("0", restoreItemNum());

		// A plain restore skips the finished purchase and ends at once.
		unity.RestorePayments("cb");
		phone.await("onRestoreFinished");
		// Passing true includes finished purchases, so premium is reported to the server again.
		unity.RestorePayments("cb", true);
		assertEquals(PREMIUM, new JSONObject(phone.await("onRestorePrepareRequest")).getString("productId"));
		phone.await("onRestorePostRequest");
		phone.await("onRestoreFinished");
		// The non-consumable is reported but never consumed.
		assertFalse(phone.messages().toString().contains("onConsumeSuccess"));

		unity.PaymentProduct(product(PREMIUM), "cb");
		phone.started(IABProxyActivity.class);
		// Still owned in the store, so a new purchase is turned away.
		phone.await("onStartBillingItemAlreadyOwnerd");
	}

	@Test
	public void purchaseStopsOnServerRefusalAndOnCancel() throws Exception {
		// The fake server refuses an unknown product with code 1 and message NG.
		unity.PaymentProduct(product("jp.co.evrevan.sample.unknown"), "cb");
		phone.started(IABProxyActivity.class);
		JSONObject refusal = new JSONObject(phone.await("onIsPurchaseFailed"));
		assertEquals("1", refusal.getJSONObject("result").getString("code"));
		assertEquals("NG", refusal.getJSONObject("result").getString("message"));

		IABProxyActivity proxy = startPayment(GEM);
		// A cancelled result carries no data intent.
		shadowOf(proxy).callOnActivityResult(1000, Activity.RESULT_CANCELED, null);
		phone.await("onPaymentTransactionCancel");
		// Nothing was bought, so nothing waits to be restored.
		assertEquals("0", restoreItemNum());
	}

	@Test
	public void restoreCountsAndConsumesWhatIsOwned() throws Exception {
		ownedElsewhere(GEM);
		ownedElsewhere(PREMIUM);
		// Both purchases made outside the app count as restorable.
		assertEquals("2", restoreItemNum());
		unity.RestorePayments("cb");
		// Restore consumes gem and only finishes premium, which stays as the single purchase in
		// the store.
		phone.await("onConsumeSuccess");
		phone.await("onRestoreFinished");
		assertEquals("0", restoreItemNum());
		assertEquals(1, phone.store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
	}

	@Test
	public void restoreProductStopsAfterTheServerReport() throws Exception {
		ownedElsewhere(GEM);
		ownedElsewhere(PREMIUM);
		// RestoreProduct reports only the given product and never sends onRestoreFinished.
		unity.RestoreProduct(product(PREMIUM), "cb");
		assertEquals(PREMIUM, new JSONObject(phone.await("onRestorePrepareRequest")).getString("productId"));
		phone.await("onRestorePostRequest");
		// Count stays 2: gem was untouched, and premium is still counted after its report.
		assertEquals("2", restoreItemNum());
		assertFalse(phone.messages().toString().contains("onRestoreFinished"));
	}

	@Test
	public void rakutenNeedsItsStoreAppWithItsCertificate() throws Exception {
		// Switches billing to the second store; the argument is empty.
		unity.SwitchRakutenBillingConnection("");
		unity.RestoreItemNum("cb");
		// With that store's app absent, the bind fails with 1001.
		assertEquals("1001", phone.await("onRestoreNumBindServiceFailed"));
		// After that app is installed with a certificate other than the one expected, counting and
		// purchasing both fail to bind with 1002.
		phone.installPackage("jp.co.rakuten.appmarket", Base64.decode(Phone.OTHER_CERT, Base64.DEFAULT));
		unity.RestoreItemNum("cb");
		assertEquals("1002", phone.await("onRestoreNumBindServiceFailed"));
		unity.PaymentProduct(product(GEM), "cb");
		phone.started(IABProxyActivity.class);
		assertEquals("1002", phone.await("onStartBillingBindServiceFailed"));
		// Switching back to the Play connection binds and counts as usual.
		unity.SwitchGooglePlayBillingConnection();
		assertEquals("0", restoreItemNum());
	}

	@Test
	public void unbindGoogleServiceReleasesTheBinding() throws Exception {
		// Two counts are started together, so both must be answered through the one binding.
		unity.RestoreItemNum("first");
		unity.RestoreItemNum("cb");
		Thread.sleep(300); // both calls reach the bind before the main thread connects it
		assertEquals("0", phone.await("onRestoreNum"));
		assertEquals("0", phone.await("onRestoreNum"));
		// The first caller's callback still arrives, under its own name.
		assertTrue(phone.messages().contains("first.onRestoreNum(0)"));
		// Only one service connection is bound for the two calls.
		assertEquals(1, shadowOf(phone.app).getBoundServiceConnections().size());
		// Unbinding moves that connection to the unbound list.
		unity.UnbindGoogleService();
		assertEquals(0, shadowOf(phone.app).getBoundServiceConnections().size());
		assertEquals(1, shadowOf(phone.app).getUnboundServiceConnections().size());
		// A later call binds again when it is needed.
		ownedElsewhere(GEM);
		assertEquals("1", restoreItemNum());
		assertEquals(1, shadowOf(phone.app).getBoundServiceConnections().size());
	}
}
