// Stand-in for the Amazon in-app purchasing SDK's purchase-updates offset: a string wrapper;
// fromString rebuilds one from its toString().
package com.amazon.inapp.purchasing;

public final class Offset
{
	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String m_sOffset;

	private Offset(String offset)
	{
		m_sOffset = offset;
	}

	public static Offset fromString(String offset)
	{
		return new Offset(offset);
	}

	@Override
	public String toString()
	{
		return m_sOffset;
	}
}
