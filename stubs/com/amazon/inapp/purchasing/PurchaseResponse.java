// Stand-in for the Amazon in-app purchasing SDK's purchase answer: request id, user id, receipt,
// status. The stand-in never sends one by itself (nothing is bought); a test builds it.
package com.amazon.inapp.purchasing;

public class PurchaseResponse
{
	public enum PurchaseRequestStatus
	{
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	private final String m_sRequestId;
	private final String m_sUserId;
	private final Receipt m_Receipt;
	private final PurchaseRequestStatus m_Status;

	public PurchaseResponse(String requestId, String userId, Receipt receipt, PurchaseRequestStatus status)
	{
		m_sRequestId = requestId;
		m_sUserId = userId;
		m_Receipt = receipt;
		m_Status = status;
	}

	public String getRequestId()
	{
		return m_sRequestId;
	}

	public String getUserId()
	{
		return m_sUserId;
	}

	public Receipt getReceipt()
	{
		return m_Receipt;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus()
	{
		return m_Status;
	}
}
