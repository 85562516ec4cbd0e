/*
 * Wraps the Google Play billing AIDL interface. getIntent supplies the intent used to bind to the
 * Play Store's billing service, and connect turns the IBinder from that binding into the service
 * stub. Each billing call forwards to the stub with the API version and package name fixed at
 * construction, and returns its Bundle or int result unchanged. The billing calls need connect to
 * have run first and disconnect not to have run since, because they use billingService without a
 * null check.
 */
package jp.co.evrevan.framework.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import jp.co.evrevan.framework.DLog;

public class GooglePlayInAppBillingService implements IGooglePlayBillingService {
	
	/**
	 * Null until connect and again after disconnect; isConnected reports exactly this.
	 */
	private IInAppBillingService billingService;
	private int apiVersion;
	private String packageName;
	
	public GooglePlayInAppBillingService(int apiVersion, String packageName){
		this.apiVersion = apiVersion;
		this.packageName = packageName;
	}
	
	@Override
	public void connect(IBinder service){
		this.billingService = IInAppBillingService.Stub.asInterface(service);
	}
	
	@Override
	public void disconnect(){
		this.billingService = null;
	}
	
	@Override
	public boolean isConnected() {
		return this.billingService != null;
	}
	
	@Override
	public Intent getIntent(){
		// setPackage restricts the bind to the Play Store package; newer Android versions refuse
		// to bind a service through an implicit intent.
		Intent i = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		i.setPackage("com.android.vending");
		return i;
	}
	
	@Override
	public boolean isInstalledRAM(Context context) {
	    return true;
	}
	
	@Override
	public boolean verifyRAMFingerPrint(Context context) {
	    return true;
	}
	
	@Override
	public int consumePurchase(String purchaseToken) throws RemoteException {
		return this.billingService.consumePurchase(this.apiVersion, this.packageName, purchaseToken);
	}
	
	@Override
	public Bundle getBuyIntent(String sku, String type, String developerPayload) throws RemoteException {
		return this.billingService.getBuyIntent(this.apiVersion, this.packageName, sku, type, developerPayload);
	}
	
	@Override
	public Bundle getPurchases(String type, String continuationToken) throws RemoteException {
		return this.billingService.getPurchases(this.apiVersion, this.packageName, type, continuationToken);
	}
	
	@Override
	public Bundle getSkuDetails(String type, Bundle skusBundle) throws RemoteException {
		return this.billingService.getSkuDetails(this.apiVersion, this.packageName, type, skusBundle);
	}
	
	@Override
	public int isBillingSupported(String type) throws RemoteException {
		return this.billingService.isBillingSupported(this.apiVersion, this.packageName, type);
	}
	
	@Override
	public void debugInfo() {
		DLog.debug("GooglePlayInAppBillingService --");
		DLog.debug("  apiVersion: " + this.apiVersion);
		DLog.debug("  package name: " + this.packageName);
	}
	
}
