// Stand-in for the AdMob SDK's banner sizes, in device-independent pixels.
package com.google.android.gms.ads;

/**
 * Custom sizes cannot be made here: the constructor is private, unlike AdMob's public one.
 */
public final class AdSize
{
	public static final AdSize LEADERBOARD = new AdSize(728, 90);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
	public static final AdSize FULL_BANNER = new AdSize(468, 60);
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int m_nWidth;
	private final int m_nHeight;

	private AdSize(int width, int height)
	{
		m_nWidth = width;
		m_nHeight = height;
	}

	public int getWidth()
	{
		return m_nWidth;
	}

	public int getHeight()
	{
		return m_nHeight;
	}
}
