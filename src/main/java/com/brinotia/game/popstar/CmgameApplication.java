/*
 * At process start, loads the native library, then initializes push messaging with debug off, and
 * the statistics agent.
 */
package com.brinotia.game.popstar;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.game.common.GameStatAgent;

public class CmgameApplication extends Application {
	@Override
	public void onCreate() {
		System.loadLibrary("megjb");
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
		GameStatAgent.init(this);
	}
}
