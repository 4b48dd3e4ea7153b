/*
 * Payment subclass whose StartPay does nothing and returns false for every input.
 */
package com.gardetia.club_main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.gardetia.club_launcher.PaymentBase;

/**
 * 调用支付
 */
public class Payment extends PaymentBase {

	@Override
	public boolean StartPay( Activity activity, Handler handler, Bundle productData ) {
		return false;
	}
}
