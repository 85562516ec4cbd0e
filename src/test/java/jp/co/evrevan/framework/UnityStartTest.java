/*
 * Robolectric tests of MobaFrameworkForUnity, started through the Phone helper against a local
 * server, covering instance creation from encrypted keys, device ids kept in an internal file with
 * external backups, the base host lookup, ids sent encrypted in headers, Google account hand-over
 * and the reading of server replies. Each test gets a new Phone and instance from setUp, and
 * tearDown stops the server. Asynchronous results are read with phone.await, which is given the
 * name of the callback method.
 */
package jp.co.evrevan.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.co.evrevan.framework.unity.GoogleAccountPickerActivity;
import jp.co.evrevan.framework.unity.MobaFrameworkForUnity;
import jp.co.evrevan.framework.util.FrameworkUtility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.Phone;

/** Jobs 1-4 and 10: Unity's start, device ids, server address, signed requests, account hand-over. */
@RunWith(RobolectricTestRunner.class)
public class UnityStartTest {
	private Phone phone;
	private MobaFrameworkForUnity unity;

	@Before
	public void setUp() throws Exception {
		phone = new Phone(true);
		unity = phone.createUnity(phone.server.loginUrl());
	}

	@After
	public void tearDown() {
		phone.server.stop();
	}

	/** The internal key-storage file, named from the package and the ANDROID_ID. */
	private File internalFile() {
		// Must give the same name the framework derives (the hex form of an MD5 digest of the
		// package name and that fixed id), or the storage tests below look at the wrong file.
		return phone.app.getFileStreamPath(FrameworkUtility.hexString_old(
				FrameworkUtility.digestMD5(phone.app.getPackageName() + "9774d56d682e549c")));
	}

	@Test
	public void createInstanceNeedsKeysThatDecrypt() {
		assertNotNull(unity);
		String[] access = Phone.encryptKey(Phone.ACCESS_KEY);
		// The same encrypted access key pair with only the signature argument changed makes
		// CreateInstance return null, not throw.
		assertNull(MobaFrameworkForUnity.CreateInstance(phone.app, phone.server.loginUrl(), "1", access[0], access[1],
				access[0], access[1], "", "", "s", "g", "n", "another signature", false));
	}

	@Test
	public void idsAreKeptInEncryptedFilesAndResetGivesANewOne() {
		String uuid = unity.GetUUID();
		String shared = unity.GetSharedUUID();
		assertFalse(uuid.isEmpty());
		assertEquals(shared, unity.GetNmpidUUID());
		File internal = internalFile();
		assertTrue(internal.isFile());
		// The external backup sits under Android/data/<package>/ with the same name as the
		// internal file.
		File external = new File(Environment.getExternalStorageDirectory(), "Android/data/" + phone.app.getPackageName() + "/" + internal.getName());
		assertTrue(external.isFile());
		// The hidden shared folder must hold exactly two entries once one instance has started.
		assertEquals(2, new File(Environment.getExternalStorageDirectory(), ".evrevan_framework").list().length);

		// A second instance must read the ids back from storage rather than make new ones.
		MobaFrameworkForUnity again = phone.createUnity(phone.server.loginUrl());
		assertEquals(uuid, again.GetUUID());
		assertEquals(shared, again.GetSharedUUID());
		String reset = unity.ResetUUID();
		assertNotEquals(uuid, reset);
		assertEquals(reset, phone.createUnity(phone.server.loginUrl()).GetUUID());
	}

	@Test
	public void internalFileLostIsRestoredFromExternalBackup() {
		String uuid = unity.GetUUID();
		// Deletes every top-level entry of the internal files directory, so only the external
		// backup is left.
		for (File f : phone.app.getFilesDir().listFiles()) {
			f.delete();
		}
		assertEquals(uuid, phone.createUnity(phone.server.loginUrl()).GetUUID());
		// an internal storage that cannot be written: the id still comes from the backup, and a reset still works
		File internal = internalFile();
		// A directory under the key file's name makes that file unwritable, and && makes the
		// assertion fail if either step fails.
		assertTrue(internal.delete() && internal.mkdir());
		MobaFrameworkForUnity unwritable = phone.createUnity(phone.server.loginUrl());
		assertEquals(uuid, unwritable.GetUUID());
		// ResetUUID still returns a new id even though the internal file cannot be written.
		assertNotEquals(uuid, unwritable.ResetUUID());
	}

	@Test
	public void storageWrittenUnderAnotherKeyIsRotated() throws Exception {
		String name = internalFile().getName();
		// Overwrites the key file with data encrypted under a different key, which the framework
		// cannot read. GetUUID must still give an id, and the unreadable file must survive under
		// its name with .old appended.
		FrameworkUtility.writeInnerFiledata(phone.app, name, CryptoAES.encryptoData("old data".getBytes(), "another key", CryptoAES.generateIV()));
		assertFalse(unity.GetUUID().isEmpty());
		assertTrue(phone.app.getFileStreamPath(name + ".old").isFile());
	}

	@Test
	public void setupBaseHostpathAsksTheLoginHostWithTheVersion() {
		assertTrue(unity.SetupBaseHostpath());
		assertEquals(phone.server.url(), unity.GetBaseHostpath());
		assertEquals("1.2.0", phone.server.loginVersion);

		// Nothing is expected to listen on port 1 of the loopback address, so the lookup fails and
		// returns false.
		assertFalse(phone.createUnity("http://127.0.0.1:1/login").SetupBaseHostpath());
		MobaFrameworkForUnity set = phone.createUnity("http://127.0.0.1:1/login");
		// With a base set by hand, SetupBaseHostpath succeeds even though the login host cannot be
		// reached.
		set.SetBaseHostpath(phone.server.url());
		assertTrue(set.SetupBaseHostpath());
	}

	@Test
	public void makeHeadersCarryTheIdsEncrypted() throws Exception {
		JSONObject headers = new JSONObject(unity.MakeHeaders());
		assertEquals("1", headers.getString("X-Evrevan"));
		// The X-Evrevan-header value must decrypt back to the same ids the instance reports.
		Map<String, String> ids = phone.server.readIds(headers.getString("X-Evrevan-header"));
		assertEquals(unity.GetUUID(), ids.get("uuid"));
		assertEquals(unity.GetSharedUUID(), ids.get("shared_uuid"));
	}

	@Test
	public void googleAccountHandover() throws Exception {
		unity.ShowAccountPicker("cb", "title");
		GoogleAccountPickerActivity picker = phone.started(GoogleAccountPickerActivity.class);
		// Only the action of the launched intent is compared with the Google account chooser's, so
		// the title and other extras go unchecked.
		assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, "title", null, null, null).getAction(),
				shadowOf(picker).getNextStartedActivityForResult().intent.getAction());
		// Simulates the chooser returning the account name with RESULT_OK under request code 1100.
		shadowOf(picker).callOnActivityResult(1100, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, Phone.ACCOUNT));
		String account = phone.await("onPickupGoogleAccount");
		assertEquals(Phone.ACCOUNT, account);

		// These calls run in order against one server state. They give 3 while nothing is
		// registered and 1 after AuthnationGoogleAccountByUUID registers the account. A successful
		// unregister gives 0, and a check or a second unregister gives 3 again once the account is
		// gone.
		unity.IsRegistedGoogleAccountHandoverCode("cb", account);
		assertEquals("3", phone.await("onIsRegistedGoogleAccountHandoverCode"));
		unity.AuthnationUUIDByGooleAccount("cb", account);
		assertEquals("3", phone.await("onAuthnationUUIDByGoogleAccount"));
		unity.AuthnationGoogleAccountByUUID("cb", account);
		assertEquals("1", phone.await("onAuthnationGoogleAccountByUUID"));
		unity.IsRegistedGoogleAccountHandoverCode("cb", account);
		assertEquals("1", phone.await("onIsRegistedGoogleAccountHandoverCode"));
		unity.AuthnationUUIDByGooleAccount("cb", account);
		assertEquals("1", phone.await("onAuthnationUUIDByGoogleAccount"));
		unity.UnregistGoogleAccountHandover("cb", account);
		assertEquals("0", phone.await("onUnregistGoogleAccountHandover"));
		unity.IsRegistedGoogleAccountHandoverCode("cb", account);
		assertEquals("3", phone.await("onIsRegistedGoogleAccountHandoverCode"));
		unity.UnregistGoogleAccountHandover("cb", account);
		assertEquals("3", phone.await("onUnregistGoogleAccountHandover"));

		unity.ShowAccountPicker("cb", "title");
		// Cancelling with no result intent must end in onCacnelPickupGoogleAccount instead of an
		// account.
		shadowOf(phone.started(GoogleAccountPickerActivity.class)).callOnActivityResult(1100, Activity.RESULT_CANCELED, null);
		phone.await("onCacnelPickupGoogleAccount");
	}

	@Test
	public void serverRepliesAreReadAsFrameworkData() throws Exception {
		MobaFrameworkData ok = new MobaFrameworkData("{\"result\": 0, \"message\": \"\", \"return_data\": {\"a\": 1}}".getBytes());
		assertTrue(ok.isEnable);
		assertEquals(1, ok.returnDataJson.getInt("a"));
		// With no return_sys_data in the reply, its string form is the empty object.
		assertEquals("{}", ok.returnSysDataString);
		MobaFrameworkData error = new MobaFrameworkData("{\"result\": 4, \"message\": \"NG\"}".getBytes());
		assertFalse(error.isEnable);
		assertEquals(4, error.returnCode);
		assertEquals("NG", error.message);
		MobaFrameworkData broken = new MobaFrameworkData("<html>".getBytes());
		assertFalse(broken.isEnable);
		// A body that is not JSON still leaves both JSON fields non-null, so callers need no null
		// check.
		assertNotNull(broken.returnDataJson);
		assertNotNull(broken.returnSysDataJson);
	}

	@Test
	public void encryptedRepliesAreDecryptedAndPlainOnesKept() throws Exception {
		FrameworkConnection conn = phone.createLib(phone.unityActivity).getFrameworkConnection();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("version", "9");
		byte[] plain = conn.requestGet(phone.server.loginUrl(), params, null);
		assertEquals(phone.server.url(), new JSONObject(new String(plain)).getString("url"));
		// A framework page reply arrives encrypted and must come back decrypted before parsing, so
		// isEnable is true.
		MobaFrameworkData itemlist = new MobaFrameworkData(conn.requestGet("payment", "itemlist", null, null));
		assertTrue(itemlist.isEnable);
	}
}
