/*
 * Mutable settings holder; timeout defaults to thirty seconds.
 */
package jp.co.evrevan.framework.net;

public class FWHttpConfig {
	/** 接続・読み込みのタイムアウト (ミリ秒) */
	public int timeout = 30000;
}
