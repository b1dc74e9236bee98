// Stand-in for the Amazon in-app purchasing SDK's item-data answer: request id, unavailable
// skus, status, items by sku.
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse
{
	public enum ItemDataRequestStatus
	{
		SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED
	}

	private final String m_sRequestId;
	private final Set<String> m_UnavailableSkus;
	private final ItemDataRequestStatus m_Status;
	private final Map<String, Item> m_Items;

	public ItemDataResponse(String requestId, Set<String> unavailableSkus, ItemDataRequestStatus status,
			Map<String, Item> items)
	{
		m_sRequestId = requestId;
		m_UnavailableSkus = unavailableSkus;
		m_Status = status;
		m_Items = items;
	}

	public String getRequestId()
	{
		return m_sRequestId;
	}

	public Set<String> getUnavailableSkus()
	{
		return m_UnavailableSkus;
	}

	public ItemDataRequestStatus getItemDataRequestStatus()
	{
		return m_Status;
	}

	public Map<String, Item> getItemData()
	{
		return m_Items;
	}
}
