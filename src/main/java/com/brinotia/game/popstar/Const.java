/*
 * Supplies the login type; getLoginType always returns the constant 10.
 */
package com.brinotia.game.popstar;

public class Const {
	private static final int LOGIN_TYPE_UN_NORMAL = -1;
	private static final int LOGIN_TYPE_CM = 10;

	public static int getLoginType() {
		return LOGIN_TYPE_CM;
	}
}
