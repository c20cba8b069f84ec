/*
 * Receives a recharge's success, or its failure with a message.
 */
package com.welvaren.net;

/**
 * The end of a recharge.
 */
public interface SsjjPurchaseCallBackListener {

	void onPurchaseSuccess();

	void onPurchaseFailure(String msg);
}
