/*
 * Callback interface with one method per outcome of a version check, from no update, through
 * update loading and cancels, to failures and SDK errors.
 */
package com.welvaren.net;

/**
 * The answers of Welvaren.checkVersion.
 */
public interface WelvarenVersionUpdateListener {

	void onNotNewVersion();

	void onNotSDCard();

	void onCancelForceUpdate();

	void onCancelNormalUpdate();

	void onCheckVersionFailure();

	void onForceUpdateLoading();

	void onNormalUpdateLoading();

	void onNetWorkError();

	void onWelvarenException(WelvarenException e);
}
