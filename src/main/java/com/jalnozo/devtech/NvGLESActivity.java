/*
 * Builds the EGL display, config and context for a surface, leaving the attribute lists and
 * preferred colour sizes to subclasses. onCreate calls the systemInit hook, which subclasses
 * override to build their views. surfaceCreated runs initEGL whenever no usable context exists
 * yet. initEGL fills egl, eglDisplay, eglConfig and eglContext in that order, each step using the
 * ones before it.
 */
package com.jalnozo.devtech;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Sets up EGL for the game's surface: a config chosen from configAttrs, preferring the asked
 * colour sizes, and a context made with contextAttrs. EGL work starts only when the device
 * creates the surface.
 */
public abstract class NvGLESActivity extends Activity implements SurfaceHolder.Callback {
	
	/**
	 * These are handed unchanged to eglChooseConfig and eglCreateContext, so subclasses must set
	 * them before the surface is created.
	 */
	protected int[] configAttrs = null;
	protected int[] contextAttrs = null;
	/**
	 * The defaults 5, 6 and 5 bits describe a 16-bit RGB565 surface.
	 */
	protected int redSize = 5;
	protected int greenSize = 6;
	protected int blueSize = 5;
	
	protected EGL10 egl = null;
	protected EGLDisplay eglDisplay = null;
	protected EGLConfig eglConfig = null;
	protected EGLContext eglContext = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		systemInit();
	}
	
	protected boolean systemInit() {
		return true;
	}
	
	protected boolean initEGL() {
		egl = (EGL10)EGLContext.getEGL();
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if ( !egl.eglInitialize(eglDisplay, new int[2]) )
			return false;
		
		int[] num = new int[1];
		// This first call passes no array and only counts the matches into num[0]; the second call
		// fills an array of exactly that size.
		egl.eglChooseConfig(eglDisplay, configAttrs, null, 0, num);
		if ( num[0] <= 0 )
			return false;
		EGLConfig[] configs = new EGLConfig[num[0]];
		egl.eglChooseConfig(eglDisplay, configAttrs, configs, num[0], num);
		
		// The first config with exactly the asked colour sizes, else the first one offered.
		eglConfig = configs[0];
		for ( EGLConfig config : configs ) {
			if ( GetConfigAttrib(config, EGL10.EGL_RED_SIZE) == redSize
					&& GetConfigAttrib(config, EGL10.EGL_GREEN_SIZE) == greenSize
					&& GetConfigAttrib(config, EGL10.EGL_BLUE_SIZE) == blueSize ) {
				eglConfig = config;
				break;
			}
		}
		
		eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);
		return HasEglContext();
	}
	
	private int GetConfigAttrib(EGLConfig config, int attrib) {
		int[] value = new int[1];
		// A failed query yields -1, which never matches a non-negative colour size, so such a
		// config is passed over.
		return egl.eglGetConfigAttrib(eglDisplay, config, attrib, value) ? value[0] : -1;
	}
	
	public boolean HasEglContext() {
		// The field is null before initEGL runs, and eglCreateContext returns EGL_NO_CONTEXT on
		// failure, so both count as having no context.
		return eglContext != null && eglContext != EGL10.EGL_NO_CONTEXT;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A surface that is created again reuses the context that already exists instead of
		// building a new one.
		if ( !HasEglContext() )
			initEGL();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
}
