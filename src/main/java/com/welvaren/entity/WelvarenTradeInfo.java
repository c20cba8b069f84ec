/*
 * Plain public fields that reCharge copies into its order and billing requests.
 */
package com.welvaren.entity;

/**
 * What a recharge buys, and for which server and role.
 */
public class WelvarenTradeInfo {
	public String serverId;
	public String callbackInfo;
	public String roleLevel;
	public String money;
	public String productName;
}
