/*
 * Common contract for a bound store billing service. It covers connection state, checks that the
 * store app is installed with the expected certificate, and the buy, query, consume and support
 * calls. These calls return Bundles or int codes and throw RemoteException across the binder.
 */
package jp.co.evrevan.framework.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * ストアの課金サービス (Google Play / 楽天) への接続
 */
public interface IGooglePlayBillingService {
	/**
	 * Takes the IBinder handed over when the service binding connects.
	 */
	public void connect(IBinder service);
	public void disconnect();
	public boolean isConnected();
	public Intent getIntent();
	public boolean isInstalledRAM(Context context);
	public boolean verifyRAMFingerPrint(Context context);
	public int consumePurchase(String purchaseToken) throws RemoteException;
	public Bundle getBuyIntent(String sku, String type, String developerPayload) throws RemoteException;
	public Bundle getPurchases(String type, String continuationToken) throws RemoteException;
	public Bundle getSkuDetails(String type, Bundle skusBundle) throws RemoteException;
	public int isBillingSupported(String type) throws RemoteException;
	public void debugInfo();
}
