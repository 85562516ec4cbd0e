package example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.evrevan.framework.CryptoAES;
import jp.co.evrevan.framework.MobaFrameworkException;
import jp.co.evrevan.framework.MobaFrameworkLib;
import jp.co.evrevan.framework.unity.MobaFrameworkForUnity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.BillingStore;
import standin.GameServer;

/**
 * A phone as a Unity game runs on it: external storage mounted, an ANDROID_ID, a Google account,
 * the Play store installed (answered by the store stand-in), the game's server stand-in running,
 * and Unity's activity in front. Also does Unity's part: the encrypted keys and CreateInstance.
 */
public class Phone {
	public static final String ACCOUNT = "player@example.com";
	/** the game's own signing certificate, which also keys the encrypted keys */
	public static final String SIGNATURE = "30820122300d06092a864886f70d01010105000382010f00";
	public static final String ACCESS_KEY = "sample-game-access-key";
	/** a certificate that is not Rakuten's */
	public static final String OTHER_CERT = "MIIBzDCCATWgAwIBAgIIZOjBq2c9I84wDQYJKoZIhvcNAQELBQAwFjEUMBIGA1UEAxMLT3RoZXIgU3RvcmUwIBcNMjYxMjE3MTc0NjQ4WhgPMjEyNjExMjMxNzQ2NDhaMBYxFDASBgNVBAMTC090aGVyIFN0b3JlMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCIc7CcWoqNLpkNY8JQTd1keyTOxw7N1ORXVD3YSNN7pXHAzI8s0BK08bb0RBww9IJ+aNfCFGp1g+GKij4mMw/VTJwEMc1xuq/TlLVAPYFBMevjTLAFjGPEAS3M1yR0Sn36DTY/DAbfCE0ApN/5djAHDmTVAn4ErTjbk5GVrDXG+wIDAQABoyEwHzAdBgNVHQ4EFgQUB0N1RKcxP/nkwMyekHtPHcTv3kYwDQYJKoZIhvcNAQELBQADgYEABo46h7XeMJy2on4AMftjLZjSAjUAfgL8mmVm8OjhQbjUPX/z48gvYdt1renXfCVPBYoqPxLDNcI+Dg91TFYaWNo+67osBHZoDPqHk7ZWNvhNSACEzFGN98/rOaxqIcn0BwOhF1CrX2NokJCoedKpXlyomij2q9CO3+JTYmzwbQE=";

	public final Application app = RuntimeEnvironment.getApplication();
	public final GameServer server;
	public final BillingStore store;
	public final Activity unityActivity;
	private final int firstMessage = UnityPlayer.messages().size();
	private final Set<Integer> awaited = new HashSet<Integer>();

	public Phone(boolean googleAccount) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		if (googleAccount) {
			shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
		}
		server = new GameServer(ACCESS_KEY);
		store = new BillingStore(app);
		ComponentName playStore = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(playStore);
		shadowOf(app.getPackageManager()).addIntentFilterForService(playStore, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		shadowOf(app).setComponentNameAndServiceForBindService(playStore, store);
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = unityActivity;
	}

	/** Unity's CreateInstance with keys encrypted as the game ships them. */
	public MobaFrameworkForUnity createUnity(String loginHost) {
		String[] access = encryptKey(ACCESS_KEY);
		String[] shared = encryptKey("sample-shared-key");
		String[] nmpid = encryptKey("sample-nmpid-key");
		return MobaFrameworkForUnity.CreateInstance(app, loginHost, "1.2.0", access[0], access[1], shared[0], shared[1],
				nmpid[0], nmpid[1], "sample.service", "sample.group", "nmpid.group", SIGNATURE, true);
	}

	/** The lib as an app's own code creates it. */
	public MobaFrameworkLib createLib(Activity activity) throws MobaFrameworkException {
		String[] access = encryptKey(ACCESS_KEY);
		String[] shared = encryptKey("sample-shared-key");
		return MobaFrameworkLib.createInstance(activity, server.loginUrl(), "1.2.0", access[0], access[1], shared[0], shared[1],
				"sample.service", "sample.group", SIGNATURE, false);
	}

	/** {Base64 of the key encrypted under SIGNATURE, Base64 of its IV} */
	public static String[] encryptKey(String key) {
		byte[] iv = CryptoAES.generateIV();
		byte[] crypto = CryptoAES.encryptoData(key.getBytes(), SIGNATURE, iv);
		return new String[] { Base64.encodeToString(crypto, Base64.NO_WRAP), Base64.encodeToString(iv, Base64.NO_WRAP) };
	}

	public void installPackage(String packageName, byte[] certificate) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.signatures = new Signature[] { new Signature(certificate) };
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** The messages Unity got since this phone was set up. */
	public List<String> messages() {
		List<String> all = UnityPlayer.messages();
		return all.subList(firstMessage, all.size());
	}

	/** Runs the main thread until Unity gets the next message for method; returns its argument. */
	public String await(String method) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			List<String> messages = UnityPlayer.messages();
			for (int i = firstMessage; i < messages.size(); i++) {
				String m = messages.get(i);
				int open = m.indexOf('(');
				if (m.substring(m.indexOf('.') + 1, open).equals(method) && awaited.add(i)) {
					return m.substring(open + 1, m.length() - 1);
				}
			}
		}
		throw new AssertionError("Unity got no " + method + " after " + messages());
	}

	/** Runs the main thread until the web view has been asked to load a page (a background set-up may come first). */
	public void awaitLoaded(WebView web) throws InterruptedException {
		for (int i = 0; i < 500 && shadowOf(web).getLastLoadedUrl() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The activity that the last startActivity asked for, started as Android would. */
	public <T extends Activity> T started(Class<T> type) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(unityActivity).getNextStartedActivity();
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
