/*
 * Game activity that, after the superclass's onCreate, creates the PayUtils instance and
 * initializes PayUtils with itself.
 */
package com.brinotia.game.popstar;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayUtils.getInstance();
		PayUtils.init(this);
	}
}
