/*
 * Before handing off to the parent's EGL setup, rebuilds the inherited config attribute list to
 * require ES2-renderable configs, adds 4x multisampling and 8-bit colour on models whose name
 * starts with SHIELD, and requests an ES2 context.
 */
package com.jalnozo.devtech;

import android.os.Build;

import javax.microedition.khronos.egl.EGL10;

/**
 * Restricts EGL config selection to ES2-renderable configs and requests an ES2 context.
 */

public abstract class EglConfigActivity extends NvGLESActivity {
	
	private final static int EGL_OPENGL_ES2_BIT = 4;
	private final static int EGL_RENDERABLE_TYPE = 0x3040;
	private final static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	
	@Override
	protected boolean initEGL() {
		if ( configAttrs == null ) {
			configAttrs = new int[] {EGL10.EGL_NONE};
		}
		
		int[] old = configAttrs;
		// The old list must end in EGL_NONE, which is dropped; room is added for up to six values
		// plus a new terminator, so {EGL_NONE} becomes seven entries: two for the renderable type,
		// four for multisampling and one EGL_NONE.
		configAttrs = new int[old.length+7-1];
		int i;
		for ( i = 0; i < old.length-1; i++ )
			configAttrs[i] = old[i];
		
		// Only accept configs that can render ES2
		configAttrs[i++] = EGL_RENDERABLE_TYPE;
		configAttrs[i++] = EGL_OPENGL_ES2_BIT;
		
		if ( Build.MODEL.startsWith("SHIELD") ) {
			configAttrs[i++] = EGL10.EGL_SAMPLE_BUFFERS;
			configAttrs[i++] = 1;
			configAttrs[i++] = EGL10.EGL_SAMPLES;
			configAttrs[i++] = 4;
			
			redSize = 8; greenSize = 8; blueSize = 8;
		}
		
		configAttrs[i++] = EGL10.EGL_NONE;
		
		contextAttrs = new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
		
		return super.initEGL();
	}
	
}
