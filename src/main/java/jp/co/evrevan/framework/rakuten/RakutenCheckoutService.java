/*
 * Wraps the Rakuten in-app checkout binder behind IGooglePlayBillingService and can inspect the
 * package that hosts it. The caller binds with the intent from getIntent and passes the resulting
 * IBinder to connect. Only after that may it call the billing methods, and each of them forwards
 * to the stub with the apiVersion and packageName fixed at construction. isInstalledRAM and
 * verifyRAMFingerPrint both look up the market package through the PackageManager. The second also
 * hashes that package's first signing certificate with SHA-1 and compares the colon-separated hex
 * with a fixed fingerprint.
 */
package jp.co.evrevan.framework.rakuten;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import jp.co.rakuten.appmarket.billing.IInRakutenCheckoutService;
import jp.co.evrevan.framework.DLog;
import jp.co.evrevan.framework.payment.IGooglePlayBillingService;

public class RakutenCheckoutService implements IGooglePlayBillingService {
	/**
	 * Compared with the exact output of byte2HexFormatted, so it must stay uppercase with colons
	 * between byte pairs; any other format never matches.
	 */
	private static final String RAM_CERT_FINGERPRINT = "3D:46:57:62:8D:E0:CC:C5:10:F6:1C:D9:E1:2B:02:BA:76:FE:12:36";
	/**
	 * Null until connect and again after disconnect; isConnected reports exactly this.
	 */
	private IInRakutenCheckoutService billingService;

	private int apiVersion;
	private String packageName;
	private static final String SERVICE_INTENT_PACKAGE = "jp.co.rakuten.appmarket";
	private static final String SERVICE_INTENT_BIND = "jp.co.rakuten.appmarket.billing.BIND";

	public RakutenCheckoutService(int apiVersion, String packageName) {
		super();
		this.apiVersion = apiVersion;
		this.packageName = packageName;
	}

	@Override
	public void connect(IBinder rawService) {
		// asInterface turns the raw binder into a typed proxy; the billing methods below
		// dereference it without a null check, so they need a prior connect.
		billingService = IInRakutenCheckoutService.Stub.asInterface(rawService);
	}

	@Override
	public void disconnect() {
		this.billingService = null;
	}

	@Override
	public boolean isConnected() {
		if (this.billingService != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Intent getIntent() {
		Intent pushIntent = new Intent(SERVICE_INTENT_BIND);
		// Setting the package makes the bind intent explicit, so only the market package's service
		// answers the BIND action.
		pushIntent.setPackage(SERVICE_INTENT_PACKAGE);

		return pushIntent;
	}

	@Override
	public boolean isInstalledRAM(Context context) {
		PackageManager pm = context.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(SERVICE_INTENT_PACKAGE, PackageManager.GET_SIGNATURES);
			app_installed = true;
		} catch (NameNotFoundException e) {
			DLog.error("Rakuten App Market is not installed");
			app_installed = false;
		}
		return app_installed;
	}

	@Override
	public boolean verifyRAMFingerPrint(Context context) {
		String pmFingerPrint = getCertificateSHA1FingerPrint(context);

		// A null fingerprint from any failed step makes equals return false, so a missing package
		// or an unreadable certificate counts as unverified.
		return RAM_CERT_FINGERPRINT.equals(pmFingerPrint);
	}

	private String getCertificateSHA1FingerPrint(Context mContext) {
		PackageManager pm = mContext.getPackageManager();
		int flags = PackageManager.GET_SIGNATURES;
		PackageInfo packageInfo = null;

		try {
			packageInfo = pm.getPackageInfo(SERVICE_INTENT_PACKAGE, flags);
		} catch (NameNotFoundException e) {
			DLog.error(e.getMessage());
			return null;
		}
		// Only the first signature is hashed; a package signed by several certificates is judged
		// by that one alone.
		byte[] cert = packageInfo.signatures[0].toByteArray();
		InputStream input = new ByteArrayInputStream(cert);

		CertificateFactory cf = null;
		try {
			cf = CertificateFactory.getInstance("X509");
		} catch (CertificateException e) {
			DLog.error(e.getMessage());
			return null;
		}
		X509Certificate c = null;
		try {
			c = (X509Certificate) cf.generateCertificate(input);
		} catch (CertificateException e) {
			DLog.error(e.getMessage());
			return null;
		}

		String hexString = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			// The digest covers the certificate's DER encoding, giving 20 bytes and so a
			// 59-character string of 20 hex pairs and 19 colons.
			byte[] certDigest = md.digest(c.getEncoded());
			hexString = byte2HexFormatted(certDigest);
		} catch (NoSuchAlgorithmException e1) {
			DLog.error(e1.getMessage());
			hexString = null;
		} catch (CertificateEncodingException e) {
			DLog.error(e.getMessage());
			hexString = null;
		}

		return hexString;
	}

	public static String byte2HexFormatted(byte[] arr) {
		StringBuilder str = new StringBuilder(arr.length * 2);
		for (int i = 0; i < arr.length; i++) {
			// toHexString sign-extends negative bytes, so -1 yields "ffffffff" and is cut to its
			// last two digits "ff", while 5 yields "5" and is padded to "05".
			String h = Integer.toHexString(arr[i]);
			int l = h.length();
			if (l == 1) {
				h = "0" + h;
			}
			if (l > 2) {
				h = h.substring(l - 2, l);
			}
			str.append(h.toUpperCase());
			// Colons go only between pairs, so an empty array gives an empty string and {0x0A, -1}
			// gives "0A:FF".
			if (i < (arr.length - 1)) {
				str.append(':');
			}
		}
		return str.toString();
	}

	@Override
	public int consumePurchase(String purchaseToken) throws RemoteException {
		// Each remote call passes apiVersion and packageName first; a RemoteException from the
		// binder propagates to the caller.
		return billingService.consumePurchase(this.apiVersion, this.packageName, purchaseToken);
	}

	@Override
	public Bundle getBuyIntent(String sku, String type, String developerPayload) throws RemoteException {
		return billingService.getBuyIntent(this.apiVersion, this.packageName, sku, type, developerPayload);
	}

	@Override
	public Bundle getPurchases(String type, String continuationToken) throws RemoteException {
		return billingService.getPurchases(this.apiVersion, this.packageName, type, continuationToken);
	}

	@Override
	public Bundle getSkuDetails(String type, Bundle skusBundle) throws RemoteException {
		return billingService.getSkuDetails(this.apiVersion, this.packageName, type, skusBundle);
	}

	@Override
	public int isBillingSupported(String type) throws RemoteException {
		return billingService.isBillingSupported(this.apiVersion, this.packageName, type);
	}

	@Override
	public void debugInfo() {
		DLog.debug("RakutenCheckoutService --");
		DLog.debug("  apiVersion: " + this.apiVersion);
		DLog.debug("  package name: " + this.packageName);
	}
}
