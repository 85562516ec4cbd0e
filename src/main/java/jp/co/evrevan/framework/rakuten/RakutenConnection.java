/*
 * Rakuten-market variant of the connection: it reuses GooglePlayConnection but supplies
 * RakutenCheckoutService and Rakuten-specific page and list names.
 */
package jp.co.evrevan.framework.rakuten;

import jp.co.evrevan.framework.GooglePlayConnection;
import jp.co.evrevan.framework.MobaFrameworkLib;
import jp.co.evrevan.framework.payment.IGooglePlayBillingService;

/**
 * 楽天マーケット版のconnectionクラス
 *
 */
public class RakutenConnection extends GooglePlayConnection {
	public static final int BILLING_RESULT_AUTH_ERROR100 = 100; // 認証失敗
	
	public RakutenConnection(MobaFrameworkLib instance) {
		super(instance);
	}

	@Override
	protected IGooglePlayBillingService createBillingService() {
		// Every remote call of the created service carries this version; packageName is the
		// inherited field, read at the moment the service is created.
		int apiVersion = 3;
		return new RakutenCheckoutService(apiVersion, this.packageName);
	}

	@Override
	protected String getPaymentModuleName() {
		return super.getPaymentModuleName();
	}

	@Override
	protected String getPaymentPageName() {
		return "paymentrakuten";
	}

  @Override
  protected String getFinishPurchaseListName() {
    return "finish_purchaselist_rakuten";
  }
}
