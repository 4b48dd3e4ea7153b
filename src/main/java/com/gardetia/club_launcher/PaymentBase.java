/*
 * Abstract payment entry point: a subclass starts a payment from an activity, a handler and
 * product data.
 */
package com.gardetia.club_launcher;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public abstract class PaymentBase {
	/**
	 * 启动支付
	 */
	public abstract boolean StartPay( Activity activity, Handler handler, Bundle productData );
}
