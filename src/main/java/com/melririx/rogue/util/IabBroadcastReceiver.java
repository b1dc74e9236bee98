/*
 * Forwards each received broadcast to the listener fixed at construction, without reading the
 * intent or the context. With a null listener it does nothing. The caller chooses which actions it
 * is registered for.
 */
package com.melririx.rogue.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Passes the Play Store's PURCHASES_UPDATED broadcast on to its listener. */
public class IabBroadcastReceiver extends BroadcastReceiver
{
	public interface IabBroadcastListener
	{
		void receivedBroadcast();
	}

	private final IabBroadcastListener	m_Listener;

	public IabBroadcastReceiver(IabBroadcastListener listener)
	{
		m_Listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (m_Listener != null)
			m_Listener.receivedBroadcast();
	}
}
