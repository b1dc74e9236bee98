// Stand-in for the Amazon in-app purchasing SDK's user-id answer: request id, status, user id.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse
{
	public enum GetUserIdRequestStatus
	{
		SUCCESSFUL, FAILED
	}

	private final String m_sRequestId;
	private final GetUserIdRequestStatus m_Status;
	private final String m_sUserId;

	public GetUserIdResponse(String requestId, GetUserIdRequestStatus status, String userId)
	{
		m_sRequestId = requestId;
		m_Status = status;
		m_sUserId = userId;
	}

	public String getRequestId()
	{
		return m_sRequestId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus()
	{
		return m_Status;
	}

	public String getUserId()
	{
		return m_sUserId;
	}
}
