// Stand-in (stubs/), not the real code: see the comment on the class and the README.
package jp.co.rakuten.appmarket.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Stand-in for Rakuten's store billing binder interface (in-process only). */
public interface IInRakutenCheckoutService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInRakutenCheckoutService {
		private static final String DESCRIPTOR = "jp.co.rakuten.appmarket.billing.IInRakutenCheckoutService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInRakutenCheckoutService asInterface(IBinder binder) {
			// A binder from another process gives null here, unlike the AIDL-generated Stub, which
			// wraps it in a Proxy.
			return binder == null ? null : (IInRakutenCheckoutService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
