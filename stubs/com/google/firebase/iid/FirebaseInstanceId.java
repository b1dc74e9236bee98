// Stand-in for the Firebase instance-id SDK's FirebaseInstanceId: the app's instance and its
// push token, made once per run.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
	private static final FirebaseInstanceId s_Instance = new FirebaseInstanceId();

	private final String m_sToken = "standin-" + UUID.randomUUID().toString();

	private FirebaseInstanceId()
	{
	}

	public static FirebaseInstanceId getInstance()
	{
		return s_Instance;
	}

	public String getToken()
	{
		return m_sToken;
	}
}
