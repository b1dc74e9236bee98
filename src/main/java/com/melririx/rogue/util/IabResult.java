package com.melririx.rogue.util;

/**
 * Outcome of a billing operation. Codes 0 and up come from the Play billing service, negative
 * codes from IabHelper itself (see IabHelper's ERR_ constants).
 */
public class IabResult
{
	private final int		m_nResponse;
	private final String	m_sMessage;

	public IabResult(int response, String message)
	{
		m_nResponse = response;
		m_sMessage = message;
	}

	public int getResponse()
	{
		return m_nResponse;
	}

	public String getMessage()
	{
		return m_sMessage;
	}

	public boolean isSuccess()
	{
		return m_nResponse == IabHelper.BILLING_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult(" + m_nResponse + "): " + m_sMessage;
	}
}
