package com.bridevex.game.qsxxl;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
