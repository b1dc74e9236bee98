// Stand-in for the Amazon in-app purchasing SDK's purchase-updates offset (obfuscated name q):
// a string wrapper; q.a is the beginning, q.a(String) rebuilds one from its toString().
package com.amazon.inapp.purchasing;

public final class q
{
	public static final q a = new q("BEGINNING");

	private final String m_sOffset;

	private q(String offset)
	{
		m_sOffset = offset;
	}

	public static q a(String offset)
	{
		return new q(offset);
	}

	@Override
	public String toString()
	{
		return m_sOffset;
	}
}
