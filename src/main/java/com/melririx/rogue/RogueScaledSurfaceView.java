/*
 * A SurfaceView that finds the physical display size from several sources and picks a virtual
 * render resolution for its surface. It then reports both the real and the virtual geometry to the
 * activity as JSON. The constructor reads the display metrics, then the sys.display-size property,
 * then the real metrics, and each step can change m_nSysDisplayWidth/Height. Every layout pass and
 * size change runs SetView, which on its first run may request a UHD display mode. SetView then
 * derives the virtual size and DPI, fixes the surface buffer size and hands GetWindowData to
 * RogueActivity.OnSetView. The LOGICAL and REAL helpers convert coordinates between the two
 * spaces.
 */
package com.melririx.rogue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class RogueScaledSurfaceView extends SurfaceView
	{
	/**
	 * Floor for the virtual DPI on non-TV devices; when it applies, the scale becomes 0.75, which
	 * is 120/160.
	 */
	public static final float m_fMinimumVirtualDPI = 120;

	private String m_sMetricsString = "";
	private String m_sRealMetricsString = "";

	/**
	 * Sent as "UID" in the window JSON.
	 */
	public String m_sUID = RogueUID.GenUID(this);

	/**
	 * Real geometry is the view's pixel size after SetView's orientation swap; the DPI and scale
	 * fields come from getMetrics in CheckMetrics.
	 */
	public int m_nRealX = 0;
	public int m_nRealY = 0;
	public int m_nRealWidth = 0;
	public int m_nRealHeight = 0;
	public float m_fRealXDPI = 0;
	public float m_fRealYDPI = 0;
	public float m_fRealDensityDpi;
	public float m_fRealDPIScale = 0;

	/**
	 * Virtual geometry is the size of the surface buffer the app renders into; it equals the real
	 * geometry when DPI scaling is disabled.
	 */
	public int m_nVirtualX = 0;
	public int m_nVirtualY = 0;
	public int m_nVirtualWidth = 0;
	public int m_nVirtualHeight = 0;
	public float m_fVirtualXDPI = 0;
	public float m_fVirtualYDPI = 0;
	public float m_fVirtualDPIScale = 0;

	/**
	 * Best-known physical display size, with width as the longer side after a system-property
	 * read; later sources in the constructor and CheckDisplayMode may replace it.
	 */
	public int m_nSysDisplayWidth = 0;
	public int m_nSysDisplayHeight = 0;

	/**
	 * Limits the UHD check in SetView to its first run.
	 */
	private boolean m_bCheckedForce4k = false;

	/**
	 * Field initializers run before the constructor body, so SupportsUHD, logged inside, still
	 * sees zero display sizes here.
	 */
	public String m_sDisplayResolutionMode = GetPreferredDisplayResolutionMode();


    public RogueScaledSurfaceView(Context context)
    	{
    	super(context);
    	// The order matters: the metrics set a baseline, the system property replaces it whenever
    	// it parses, and the real metrics only replace it when larger in both dimensions.
    	CheckMetrics();
    	CheckSystemProperties();
    	CheckGetRealMetrics();
		}

	/**
	 * On API 23 and later, when the current mode is below 3840x2160, picks the first supported
	 * mode above 1920x1080 in both dimensions. If that mode is also larger than the known display
	 * size in both dimensions, it records its size and asks the window to prefer it. Example:
	 * current mode 1920x1080, supported modes 1920x1080 and 3840x2160 gives 3840x2160.
	 */
	private void CheckDisplayMode()
		{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
			Display.Mode curmode = RogueActivity.activity.getWindowManager().getDefaultDisplay().getMode();
			RogueActivity.Log_d("[RogueScaledSurfaceView CheckDisplayMode] getMode: %d x %d @ %f hz\n", curmode.getPhysicalWidth(), curmode.getPhysicalHeight(), curmode.getRefreshRate());

			// If our backbuffer is not UHD, then search for it
			if (curmode.getPhysicalWidth() < 3840 || curmode.getPhysicalHeight() < 2160)
				{
				RogueActivity.Log_d("[RogueScaledSurfaceView CheckDisplayMode] Searching for UHD mode");

				Display.Mode uhd_mode = null;
				for (Display.Mode mode : RogueActivity.activity.getWindowManager().getDefaultDisplay().getSupportedModes())
					{
					int modeid = mode.getModeId();
					int w = mode.getPhysicalWidth();
					int h = mode.getPhysicalHeight();
					float hz = mode.getRefreshRate();
					// The first qualifying mode wins, even if a later one is larger.
					if (uhd_mode == null && w > 1920 && h > 1080)
						uhd_mode = mode;

					RogueActivity.Log_d("    Mode[%d]: %d x %d @ %f hz\n", modeid, w, h, hz);
					}

				// The else branch also runs when no qualifying mode was found.
				if (uhd_mode != null && uhd_mode.getPhysicalWidth() > m_nSysDisplayWidth && uhd_mode.getPhysicalHeight() > m_nSysDisplayHeight)
					{
					RogueActivity.Log_d("[RogueScaledSurfaceView CheckDisplayMode] Selected UHD Mode: %d x %d @ %f hz\n", uhd_mode.getPhysicalWidth(), uhd_mode.getPhysicalHeight(), uhd_mode.getRefreshRate());

					m_nSysDisplayWidth = uhd_mode.getPhysicalWidth();
					m_nSysDisplayHeight = uhd_mode.getPhysicalHeight();

					WindowManager.LayoutParams wl_params = RogueActivity.activity.getWindow().getAttributes();
					wl_params.preferredDisplayModeId = uhd_mode.getModeId();
					RogueActivity.activity.getWindow().setAttributes(wl_params);

					}
				else
					{
					RogueActivity.Log_d("[RogueScaledSurfaceView CheckDisplayMode] We appear to have a UHD Backbuffer, so not setting display mode");
					}
				}
			}
		}

    /**
     * getRealMetrics needs API 17; on older devices the display size stays as already set.
     */
    private void CheckGetRealMetrics()
		{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
			DisplayMetrics metrics = new DisplayMetrics();
			RogueActivity.activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
			m_sRealMetricsString = MetricsToString(metrics);
			RogueActivity.Log_d("[RogueScaledSurfaceView CheckGetRealMetrics] RealMetrics: %s", m_sRealMetricsString);

			int w = metrics.widthPixels;
			int h = metrics.heightPixels;
			RogueActivity.Log_d("[RogueScaledSurfaceView CheckGetRealMetrics] getRealMetrics: %d x %d", w, h);

			// If display size is bigger, then update display size
			if (w > m_nSysDisplayWidth && h > m_nSysDisplayHeight)
				{
				RogueActivity.Log_d("[RogueScaledSurfaceView CheckGetRealMetrics] using getRealMetrics display size");
				m_nSysDisplayWidth = w;
				m_nSysDisplayHeight = h;
				}
			else
				{
				RogueActivity.Log_d("[RogueScaledSurfaceView CheckGetRealMetrics] getRealMetrics is smaller - ignoring");
				}
			}
		}

    private void CheckMetrics()
    	{
		DisplayMetrics metrics = new DisplayMetrics();
		RogueActivity.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		m_sMetricsString = MetricsToString(metrics);
		RogueActivity.Log_d("[RogueScaledSurfaceView CheckMetrics] Metrics: %s", m_sMetricsString);

		// density is used later by SetView as the divisor for phone-style scaling.
		m_nSysDisplayWidth = metrics.widthPixels;
		m_nSysDisplayHeight = metrics.heightPixels;
		m_fRealXDPI = metrics.xdpi;
		m_fRealYDPI = metrics.ydpi;
		m_fRealDensityDpi = metrics.densityDpi;
		m_fRealDPIScale = metrics.density;
    	}

    /**
     * Reads SystemProperties.get through reflection; any exception, from loading, invoking or
     * parsing, is caught and logged.
     */
    private void CheckSystemProperties()
		{
		try
			{
			ClassLoader cl = RogueActivity.activity.getClassLoader();
			Class<?> SystemProperties = cl.loadClass("android.os.SystemProperties");
			Method get = SystemProperties.getMethod("get", new Class[] { String.class });

			String display_size = (String)get.invoke(SystemProperties, "sys.display-size");

			if (display_size != null && !display_size.isEmpty())
				{
				RogueActivity.Log_d("[RogueScaledSurfaceView CheckSystemProperties] sys.display-size: %s", display_size);
				// "3840x2160" gives 3840 by 2160, and "1080x1920" is swapped to 1920 by 1080. A
				// value that does not split into exactly two parts leaves the sizes unchanged.
				String[] parts = display_size.split("x");
				if (parts.length == 2)
					{
					m_nSysDisplayWidth = Integer.parseInt(parts[0]);
					m_nSysDisplayHeight = Integer.parseInt(parts[1]);
					if (m_nSysDisplayHeight > m_nSysDisplayWidth)
						{
						int t = m_nSysDisplayWidth;
						m_nSysDisplayWidth = m_nSysDisplayHeight;
						m_nSysDisplayHeight = t;
						}
					}

				RogueActivity.Log_d("[RogueScaledSurfaceView CheckSystemProperties] sys.display-size interpreted as: %d x %d", m_nSysDisplayWidth, m_nSysDisplayHeight);
				}
			else
				{
				RogueActivity.Log_d("[RogueScaledSurfaceView CheckSystemProperties] sys.display-size not available");
				}
			}
		catch (Exception e)
			{
			RogueActivity.Log_e(e, "[RogueScaledSurfaceView CheckSystemProperties] Exception reading sys.display-size");
			}
		}

    /**
     * Derives the real and virtual geometry from the current view size, static flags on
     * RogueActivity and the DPI read at construction, then sizes the surface buffer and notifies
     * the activity. Runs on every layout and size change.
     */
    private void SetView()
		{

		int x = 0;
		int y = 0;
    	int w = getWidth();
    	int h = getHeight();

    	boolean landscape = RogueActivity.activity.m_bAndroidDisplayLandscape;

    	// sanity check
		if (w <= 0 || h <= 0)
			{
			RogueActivity.Log_d("[RogueScaledSurfaceView SetView] BAD VIEW SIZE: %d x %d - forcing to 720p\n", w, h);
			w = 1280;
			h = 720;
			}


		// Only when the preference is "UHD", SupportsUHD holds and no scaling is forced, a view
		// whose size differs from the display size forces scaling to the display size. A forced
		// height above zero then re-enables DPI scaling below.
		if (!m_bCheckedForce4k)
			{
			m_bCheckedForce4k = true;

			//----------------------------------

			if (m_sDisplayResolutionMode.equals("UHD") && SupportsUHD() && RogueActivity.m_nForceViewScalingWidth == 0 && RogueActivity.m_nForceViewScalingHeight == 0)
				{
				CheckDisplayMode();

				if (w != m_nSysDisplayWidth || h != m_nSysDisplayHeight)
					{
					RogueActivity.m_nForceViewScalingWidth = m_nSysDisplayWidth;
					RogueActivity.m_nForceViewScalingHeight = m_nSysDisplayHeight;
					RogueActivity.Log_d("[RogueScaledSurfaceView] Forcing UHD (%d x %d)", RogueActivity.m_nForceViewScalingWidth, RogueActivity.m_nForceViewScalingHeight);
					}
				}
			}

		//----------------------------------

		if (getWidth() > 1920 || getHeight() > 1080)
			m_sDisplayResolutionMode = "UHD";


		//----------------------------------

		RogueActivity.Log_d("[RogueScaledSurfaceView SetView] Landscape: %b, View: %d x %d @ (%d, %d)\n", landscape, w, h, x, y);


    	int rw = w;
    	int rh = h;

    	if (!RogueActivity.m_bSupportAllOrientations)
			{
			// Example: a landscape activity with a 1080x1920 view is treated as 1920x1080.
			if ((landscape && w < h) || (!landscape && w > h )) 
				{
				RogueActivity.Log_d("[RogueScaledSurfaceView SetView] Incorrectly oriented view, swapping width & height for Rogue. Landscape: %b, View: %d x %d\n", landscape, w, h);
				rw = h;
				rh = w;
				}
			}
    		
		m_nRealX = x;
		m_nRealY = y;
		m_nRealWidth = rw;
		m_nRealHeight = rh;

		// Small screens keep DPI scaling even on low-DPI devices.
		boolean is_small_screen = (rw < 480 || rh < 480);


		// It's not safe to use GetWindowData() yet, as m_fVirtualDPIScale hasn't been set yet
		
    	boolean disable_dpi_scaling = RogueActivity.m_bDPIAware;
		if (RogueActivity.m_bDPIAware)
			RogueActivity.Log_d("[RogueScaledSurfaceView SetView] App is DPI Aware");
		
		if (RogueActivity.activity.IsTv())
			RogueActivity.Log_d("[RogueScaledSurfaceView SetView] Device is TV");
			
		// Is the device DPI below 200?
		if (m_fRealXDPI < 200 && !is_small_screen && !RogueActivity.activity.IsTv())
			disable_dpi_scaling = true;

		// Is a view scaling height forced?
		if (RogueActivity.m_nForceViewScalingHeight > 0)
			disable_dpi_scaling = false;
        
        if (RogueActivity.m_bForceViewScalingOff)
			disable_dpi_scaling = true;
			
		int kLowPixelDensityHeight = 480;
		
		if (!disable_dpi_scaling)
			{
			// view too narrow ?
			if (rw < kLowPixelDensityHeight)
				{
				// Example: rw 320, rh 240 gives h 360, w 480; the minimum-height step below then
				// makes it 640x480.
				h = rh * kLowPixelDensityHeight / rw;
				w = kLowPixelDensityHeight;
				}
			// view too short ?
			else if (rh < kLowPixelDensityHeight)
				{
				w = rw * kLowPixelDensityHeight / rh;
				h = kLowPixelDensityHeight;
				}
			else if (RogueActivity.activity.IsTv())
				{
				// Example: 1920x1080 gives 1280x720; 3840x2160 gives 2560 wide, which is capped by
				// scale 1280/3840 to 1280x720.
				w = rw * 2 / 3;
				h = rh * 2 / 3;

				// cap the width at 1280
				if (w > 1280)
					{
					float scale = 1280.0f / rw;
					w = (int) (rw * scale);
					h = (int) (rh * scale);
					RogueActivity.Log_d("[RogueScaledSurfaceView SetView] m_nVirtualWidth > 1280  %d x %d  scale %f   real: %d x %d", w, h, scale, rw, rh);
					}
				}
			else
				{
				// Example: 1920x1080 at density 3.0 gives 640x360; the minimum height then makes
				// it 853x480, and the even-width step 854x480.
				w = (int) (rw / m_fRealDPIScale);
				h = (int) (rh / m_fRealDPIScale);
				RogueActivity.Log_d("[RogueScaledSurfaceView SetView] Scaling %d x %d / %f = %d x %d", rw, rh, m_fRealDPIScale, w, h);
				}
		
			// must be even sized
			if ((h & 1) == 1) h++;
			// enforce the minimum height
			if (h < kLowPixelDensityHeight)
				{
				// Recomputes the width from the real aspect ratio so the 480-row minimum keeps the
				// proportions.
				w = m_nRealWidth * kLowPixelDensityHeight / m_nRealHeight;
				h = kLowPixelDensityHeight;
				}

			// must be even sized
			if ((w & 1) == 1) w++;

			// manual override?
			if (RogueActivity.m_nForceViewScalingHeight > 0)
				{
				// Example: real 1920x1080 with a forced 3840x2160 gives 3840x2160; without a
				// forced width the width follows the real aspect ratio.
				w = m_nRealWidth * RogueActivity.m_nForceViewScalingHeight / m_nRealHeight;
				h = RogueActivity.m_nForceViewScalingHeight;
				// must be even sized
				if ((w & 1) == 1)
					w++;

				if (RogueActivity.m_nForceViewScalingWidth > 0)
					w = RogueActivity.m_nForceViewScalingWidth;
				}

			m_nVirtualX = x;
			m_nVirtualY = y;
			m_nVirtualWidth = w;
			m_nVirtualHeight = h;

			// DPI and scale shrink by virtual/real height; real 1080 rows at 400 dpi rendered at
			// 480 rows give about 177.8 dpi.
			m_fVirtualXDPI = m_fRealXDPI * h / m_nRealHeight;
			m_fVirtualYDPI = m_fRealYDPI * h / m_nRealHeight;
			m_fVirtualDPIScale = m_fRealDPIScale * h / m_nRealHeight;

			this.getHolder().setFixedSize(w, h);

			// fill the parent so the fixed-size surface is stretched over the whole view
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)this.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			this.setLayoutParams(lp);
			}
		else
			{
			m_nVirtualX = x;
			m_nVirtualY = y;
			m_nVirtualWidth = rw;
			m_nVirtualHeight = rh;
			m_fVirtualXDPI = m_fRealXDPI;
			m_fVirtualYDPI = m_fRealYDPI;
			m_fVirtualDPIScale = m_fRealDPIScale;
			// The buffer size follows the view size instead of a fixed size.
			this.getHolder().setSizeFromLayout();
			}

		if (RogueActivity.activity.IsTv())
			{
			// DPI is set as if 720 rows were 160 dpi: 720 rows give 160 and scale 1.0, 1080 rows
			// give 240 and scale 1.5.
			m_fVirtualXDPI = 160.0f * m_nVirtualHeight / 720.0f;			// force 720p
			m_fVirtualYDPI = m_fVirtualXDPI;
			m_fVirtualDPIScale = m_fVirtualXDPI / 160.0f;
			}
		else
			{
			if (m_fVirtualXDPI < m_fMinimumVirtualDPI)
				{
				m_fVirtualXDPI = m_fMinimumVirtualDPI;
				m_fVirtualYDPI = m_fMinimumVirtualDPI;
				m_fVirtualDPIScale = 0.75f;
				RogueActivity.Log_d("[RogueScaledSurfaceView SetView] Device DPI is less than %f, forcing to %f (x%f)", m_fVirtualXDPI, m_fVirtualXDPI, m_fVirtualDPIScale);
				}
			}

		String model = Build.MODEL;
		RogueActivity.Log_d("[RogueScaledSurfaceView setView] Model: %s", model);

		// Three specific models get fixed virtual DPI values; the DPI scale is left as computed.
		if (model.equals("SM-T560NU"))
			{
			m_fVirtualXDPI = 157;
			m_fVirtualYDPI = 157;
			}
		else if (model.equals("SM-T550"))
			{
			m_fVirtualXDPI = 132;
			m_fVirtualYDPI = 132;
			}
		else if (model.equals("Swift 2 X"))
			{
			m_fVirtualXDPI = 424;
			m_fVirtualYDPI = 424;
			}
				
		RogueActivity.Log_d("[RogueScaledSurfaceView SetView] Real: (%d, %d) %d x %d [%gx, %gdpi]    Virtual: (%d, %d) %d x %d [%gx, %gdpi]\n",
				m_nRealX, m_nRealY, m_nRealWidth, m_nRealHeight, m_fRealDPIScale, m_fRealXDPI, 
				m_nVirtualX, m_nVirtualY, m_nVirtualWidth, m_nVirtualHeight, m_fVirtualDPIScale, m_fVirtualXDPI);

		// Called on every layout, so OnSetView can receive the same data repeatedly.
		RogueActivity.activity.OnSetView(GetWindowData());
		}

	@Override protected void onSizeChanged(int new_w, int new_h, int old_w, int old_h)
		{
		super.onSizeChanged(new_w, new_h, old_w, old_h);
		SetView();
		}

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
		super.onLayout(changed, l, t, r, b);
		SetView();
		}


	/**
	 * True only for a DPI-aware app on a display above 1920x1080 in both dimensions.
	 */
	public boolean SupportsUHD()
		{
		return RogueActivity.m_bDPIAware && m_nSysDisplayWidth > 1920 && m_nSysDisplayHeight > 1080;
		}

	public boolean CanChangeDisplayResolutionMode()
		{
		// Requires both display dimensions to differ from the view's.
		return SupportsUHD() && m_nSysDisplayWidth != getWidth() && m_nSysDisplayHeight != getHeight();
		}

	/**
	 * Stored under "DisplayResolutionMode" in the private "Display" preferences. The default is
	 * "UHD" only for models whose name starts with the given prefix, and "Native" otherwise.
	 */
	public String GetPreferredDisplayResolutionMode()
		{
		boolean is_shield = Build.MODEL.startsWith("SHIELD");
		String default_uhd = is_shield ? "UHD" : "Native";

		SharedPreferences prefs = RogueActivity.activity.getSharedPreferences("Display", Context.MODE_PRIVATE);
		String ret = prefs.getString("DisplayResolutionMode", default_uhd);
		RogueActivity.Log_d("[GetPreferredDisplayResolutionMode] SupportsUHD: %b  IsShield: %b  SharedPreferences.DisplayResolutionMode: %s", SupportsUHD(), is_shield, ret);
		return ret;
		}

	/**
	 * commit writes synchronously. m_sDisplayResolutionMode is not updated here; the stored value
	 * is read when a view is constructed.
	 */
	public void SetPreferredDisplayResolutionMode(String mode)
		{
		SharedPreferences prefs = RogueActivity.activity.getSharedPreferences("Display", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("DisplayResolutionMode", mode);
		editor.commit();
		}

	/**
	 * Pretty-prints with an indent of 4. A JSONException, which put raises for NaN or infinite
	 * numbers, makes this return an empty string.
	 */
	public String GetWindowData()
		{
		String window_data = "";

		try
			{
			JSONObject json = new JSONObject();
			json.put("UID", m_sUID);
			json.put("RealX", m_nRealX);
			json.put("RealY", m_nRealY);
			json.put("RealWidth", m_nRealWidth);
			json.put("RealHeight", m_nRealHeight);
			json.put("RealXDPI", m_fRealXDPI);
			json.put("RealYDPI", m_fRealYDPI);
			json.put("RealDensityDPI", m_fRealDensityDpi);
			json.put("RealDPIScale", m_fRealDPIScale);
			json.put("VirtualX", m_nVirtualX);
			json.put("VirtualY", m_nVirtualY);
			json.put("VirtualWidth", m_nVirtualWidth);
			json.put("VirtualHeight", m_nVirtualHeight);
			json.put("VirtualXDPI", m_fVirtualXDPI);
			json.put("VirtualYDPI", m_fVirtualYDPI);
			json.put("VirtualDPIScale", m_fVirtualDPIScale);

			if (RogueActivity.activity.HasEglContext())
				json.put("HasGL", true);
			else
				json.put("HasGL", false);

			json.put("MetricsString", m_sMetricsString);
			json.put("RealMetricsString", m_sRealMetricsString);

			window_data = json.toString(4);
			}
		catch (JSONException e)
			{
			RogueActivity.Log_e(e, "[RogueScaledSurfaceView GetWindowData] Exception generating JSONObject");
			}

		RogueActivity.Log_d("[RogueScaledSurfaceView GetWindowData] Real: (%d, %d) %d x %d [%gx, %gdpi x %gdpi] DensityDPI: %g    Virtual: (%d, %d) %d x %d [%gx, %gdpi x %gdpi]\n",
				m_nRealX, m_nRealY, m_nRealWidth, m_nRealHeight, m_fRealDPIScale, m_fRealXDPI, m_fRealYDPI, m_fRealDensityDpi,
				m_nVirtualX, m_nVirtualY, m_nVirtualWidth, m_nVirtualHeight, m_fVirtualDPIScale, m_fVirtualXDPI, m_fVirtualYDPI);

		return window_data;
		}

	/**
	 * Maps a real x to virtual space with truncating integer division: a virtual width of 854 with
	 * a real width of 1920 maps 960 to 427. It needs SetView first, because a zero real width
	 * throws ArithmeticException.
	 */
	int LOGICALX(int ax)
		{
		return m_nVirtualWidth * ax / m_nRealWidth;
		}
					
	int LOGICALY(int ay)
		{
		return m_nVirtualHeight * ay / m_nRealHeight;
		}

	public String MetricsToString(DisplayMetrics m)
		{
		return String.format("Size: %d x %d, dpi: %g x %g, densityDpi: %d, density: %g, scaledDensity: %g",
				m.widthPixels, m.heightPixels, m.xdpi, m.ydpi, m.densityDpi, m.density, m.scaledDensity);
		}

	/**
	 * The inverse of LOGICALX: 427 maps back to 1920*427/854, which is 960, and a zero virtual
	 * width throws.
	 */
	int REALX(int ax)
		{
		return m_nRealWidth * ax / m_nVirtualWidth;
		}
					
	int REALY(int ay)
		{
		return m_nRealHeight * ay / m_nVirtualHeight;
		}
	}
