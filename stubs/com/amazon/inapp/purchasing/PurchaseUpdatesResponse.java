// Stand-in for the Amazon in-app purchasing SDK's purchase-updates answer: request id, user id,
// status, receipts, revoked skus, the offset to continue from, and whether more remain.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse
{
	public enum PurchaseUpdatesRequestStatus
	{
		SUCCESSFUL, FAILED
	}

	private final String m_sRequestId;
	private final String m_sUserId;
	private final PurchaseUpdatesRequestStatus m_Status;
	private final Set<Receipt> m_Receipts;
	private final Set<String> m_RevokedSkus;
	private final Offset m_Offset;
	private final boolean m_bMore;

	public PurchaseUpdatesResponse(String requestId, String userId, PurchaseUpdatesRequestStatus status,
			Set<Receipt> receipts, Set<String> revokedSkus, Offset offset, boolean more)
	{
		m_sRequestId = requestId;
		m_sUserId = userId;
		m_Status = status;
		m_Receipts = receipts;
		m_RevokedSkus = revokedSkus;
		m_Offset = offset;
		m_bMore = more;
	}

	public String getRequestId()
	{
		return m_sRequestId;
	}

	public String getUserId()
	{
		return m_sUserId;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus()
	{
		return m_Status;
	}

	public Set<Receipt> getReceipts()
	{
		return m_Receipts;
	}

	public Set<String> getRevokedSkus()
	{
		return m_RevokedSkus;
	}

	public Offset getOffset()
	{
		return m_Offset;
	}

	public boolean isMore()
	{
		return m_bMore;
	}
}
