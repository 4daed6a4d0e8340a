/*
 * Result bean whose only factory, success(), produces a message with ret set to "ok".
 */
package com.quanetia.dev.bean;

public class ZKResultMsg {

	private String ret;

	public static ZKResultMsg success() {
		ZKResultMsg msg = new ZKResultMsg();
		msg.ret = "ok";
		return msg;
	}

	public String getRet() {
		return ret;
	}
}
