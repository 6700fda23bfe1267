/*
 * Holds a single permission name constant inside a nested permission class.
 */
package com.bridevex.game.qsxxl;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.brinotia.game.kxxxc.permission.JPUSH_MESSAGE";
    }
}
