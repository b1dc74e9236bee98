package com.melririx.backgammon_thd;

import com.melririx.rogue.LaunchedTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches Backgammon under Robolectric as the device would (LaunchedTest binds the
 * Play billing stand-in and runs the whole activity start) and prints the Android log, the
 * engine stand-in's lines (tag "Engine") included. Run with: mvn -q test -Dtest=BackgammonStart
 */
public class BackgammonStart extends LaunchedTest {
	
	static {
		ShadowLog.stream = System.out;
	}
	
	@Test
	public void Start() {
	}
	
}
