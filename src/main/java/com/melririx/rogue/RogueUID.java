package com.melririx.rogue;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Unique ids for objects the engine tells apart, e.g. "RogueScaledSurfaceView_1".
 */
public class RogueUID {
	
	private static final AtomicLong s_nNextUID = new AtomicLong();
	
	public static String GenUID(Object object) {
		return object.getClass().getSimpleName() + "_" + s_nNextUID.incrementAndGet();
	}
	
}
