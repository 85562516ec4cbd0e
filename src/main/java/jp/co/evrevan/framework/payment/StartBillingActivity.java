/*
 * Activity that records whether it is paused or destroyed, so code holding it can check its state
 * before using it.
 */
package jp.co.evrevan.framework.payment;

import android.app.Activity;

/**
 * 購入画面を起動する Activity。課金処理が状態を確認できるようにする
 */
public class StartBillingActivity extends Activity {
	private boolean paused = false;
	private boolean destroyed = false;

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
	}

	@Override
	protected void onPause() {
		// The flag is set before the super call, so it already reads true while the pause runs.
		paused = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Never reset to false; once destroyed, the instance stays marked.
		destroyed = true;
		super.onDestroy();
	}

	public boolean paused() {
		return paused;
	}

	public boolean destroyed() {
		return destroyed;
	}
}
