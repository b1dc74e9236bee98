/*
 * Runs one HTTP GET or POST per call on a background AsyncTask, sending the body to memory, to a
 * file, or to both, and reports progress and outcome through plain fields that the caller polls.
 * Perform copies the request into fields and starts the task. doInBackground builds and sends the
 * request, streams the body, and picks a status and an error code. onPostExecute then publishes
 * that status on the UI thread. All clients share one pooled connection manager, one parameter set
 * and one cookie store, so cookies set by one response go out with later requests from any client.
 */
package com.melririx.rogue;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class RogueHttpClient
{
	/**
	 * Lifecycle values held in m_nStatus. ERROR and SUCCESSFUL are the end states that Shutdown
	 * waits for.
	 */
	public 	static final int 	STATUS_IDLE        	= 0;
	public 	static final int 	STATUS_CONNECTING  	= 1;
	public 	static final int 	STATUS_RCV_HEADERS 	= 2;
	public 	static final int 	STATUS_RCV_DATA    	= 3;
	public 	static final int 	STATUS_ERROR       	= 4;
	public 	static final int 	STATUS_SUCCESSFUL  	= 5;

	/**
	 * Codes held in m_nError. The two certificate codes are set only by the SSLException handler.
	 */
	public 	final static int 	SFetchUrlError_Success      = 0;
	public 	final static int 	SFetchUrlError_BadCertDate  = 1;
	public 	final static int 	SFetchUrlError_BadCertOther = 2;
	public 	final static int 	SFetchUrlError_CantConnect  = 3;
	public 	final static int 	SFetchUrlError_Other        = 4;
	
	static 	private HttpParams s_Params 				= new BasicHttpParams();
	static 	private ThreadSafeClientConnManager s_ConnectionManager;
	static 	private RogueCookieStore s_pCookieStore 	= new RogueCookieStore();
	
	/**
	 * Sets up the shared parameters and the http and https schemes on their default ports before
	 * any client can run.
	 */
	static 
	{
		HttpProtocolParams.setVersion(s_Params, HttpVersion.HTTP_1_1);
		// Accepts Expires in RFC 1123 form as well as the dashed Netscape form.
		HttpClientParams.setCookiePolicy(s_Params, CookiePolicy.BROWSER_COMPATIBILITY);
		// The limit is for the pool that every client shares, not for each client.
		ConnManagerParams.setMaxTotalConnections(s_Params, 100);
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		s_ConnectionManager = new ThreadSafeClientConnManager( s_Params, schemeRegistry );
	}
	
	/**
	 * Written by the caller's thread in Perform, by the worker thread once a response arrives, and
	 * by onPostExecute on the UI thread. It is volatile so that Shutdown's polling sees these
	 * writes.
	 */
	volatile int m_nStatus;
	int 	m_nHttpStatus;
	/**
	 * -1 means no file error has been seen. The IOException handler sets it to 0 when the file
	 * could not be opened, or failed once open.
	 */
	int 	m_nFileStatus;
	/**
	 * Content-Length of the body. It is -1 when the server sends none.
	 */
	int 	m_nTotalSize;
	/**
	 * Perform resets it and the data, so a reused client reports no earlier success.
	 */
	int 	m_nError;
	String 	m_strError;
	
	String 	m_strHeaders;
	/**
	 * In-memory body. The array is usually longer than the body, so only the first m_nDataLen
	 * bytes are valid. It stays null on abort or when the body goes only to a file.
	 */
	byte 	m_pData[];
	int 	m_nDataLen;
       
	/**
	 * The worker's loop reads this after each chunk, so setting it does not interrupt a connect or
	 * read that is blocked.
	 */
	volatile boolean m_bAbort;
	
	String 			m_strUrl;
	String 			m_strMethod;
	String 			m_strFilePath;
	boolean 		m_bSaveData;
	byte 			m_pPostDataBytes[];
	String 			m_strFormBoundary;
	String 			m_strRequestHeaders;
	String 			m_strUserAgent;
	
	public RogueHttpClient()
	{
		m_strUrl = "";
		m_strMethod = "";
		m_strFilePath = "";
		m_bSaveData = false;
		m_pPostDataBytes = null;
		m_strRequestHeaders = "";
		m_nStatus = STATUS_IDLE;
		m_nHttpStatus = 0;
		m_nFileStatus = -1;
		m_nTotalSize = 0;
		m_nError = SFetchUrlError_Other;
		m_strError = "";
		m_strHeaders = "";
		m_pData = null;
		m_nDataLen = 0;
		m_bAbort = false;		
	}

	/**
	 * Always returns true at once, and the result arrives later in the fields. Request headers
	 * come as a JSON object string, and an empty file path means the body is kept in memory only.
	 */
	public boolean Perform(String strUrl, String strMethod,
			String strFilePath, String strFormBoundary, boolean bSaveData, byte pPostDataBytes[],
			String strRequestHeaders, String strUserAgent)
	{
		RogueActivity.Log_d(String.format("RogueHttpClient.Perform(%s, %s, %s, %s, %s, [%d])",
				strUrl, strMethod, strFilePath, strFormBoundary, (bSaveData ? "True" : "False"),
				(pPostDataBytes == null ? 0 : pPostDataBytes.length)));

		m_strUrl = strUrl;
		m_strMethod = strMethod;
		m_strFilePath = strFilePath;
		m_strFormBoundary = strFormBoundary;
		m_bSaveData = bSaveData;
		m_pPostDataBytes = pPostDataBytes;
		m_strRequestHeaders = strRequestHeaders;
		m_strUserAgent = strUserAgent;

		m_nError = SFetchUrlError_Other;
		m_pData = null;
		m_nDataLen = 0;

		// Set before the task starts, so a caller that polls right after Perform never sees the
		// previous run's end state.
		m_nStatus = STATUS_CONNECTING;
		new RogueHttpClientTask().execute( this );

		return true;
	}
    
	/**
	 * Waits for an end state through up to 400 one-millisecond sleeps, then returns whether or not
	 * the transfer has ended. It reports no result.
	 */
	public void Shutdown()
	{
		// blocking
		m_bAbort = true;
		int nTimeOutCount = 400;
		while (m_nStatus != STATUS_ERROR && m_nStatus != STATUS_SUCCESSFUL &&
				nTimeOutCount-- > 0)
		{
			try { Thread.sleep(1); } catch (InterruptedException e) {}
		}
	}
	
	private static class RogueHttpClientTask extends AsyncTask<RogueHttpClient, Void, Integer>
	{
		RogueHttpClient m_pThis;
		
		/**
		 * Runs on a worker thread. nStatus starts as ERROR, so any caught exception ends the run
		 * as an error, with m_nError left at Other unless the SSL handler changes it.
		 */
		protected Integer doInBackground(RogueHttpClient... dat)
		{
			m_pThis = dat[0];
			InputStream pInputStream = null;
			OutputStream pOutputStream = null;
			int nStatus = STATUS_ERROR;

			try
			{
				HttpUriRequest request;

				// create the request
				if (m_pThis.m_strMethod.compareToIgnoreCase("POST") == 0)
				{
					HttpPost httpPost = new HttpPost(m_pThis.m_strUrl);

					// The boundary named in the header must match the one already encoded in the
					// post bytes. A POST with null bytes is sent with no body and no Content-Type.
					if (m_pThis.m_pPostDataBytes != null)
					{
						httpPost.setHeader("Content-Type", String.format("multipart/form-data; boundary=%s", m_pThis.m_strFormBoundary));
						HttpEntity entity = new ByteArrayEntity(m_pThis.m_pPostDataBytes);
						httpPost.setEntity(entity);
					}

					request = httpPost;
				}
				else if (m_pThis.m_strMethod.compareToIgnoreCase("GET") == 0)
				{
					request = new HttpGet(m_pThis.m_strUrl);
				}
				else
				{
					// Caught by the Error handler below, so an unknown method ends as STATUS_ERROR
					// with this message in m_strError.
					throw new Error("Method not supported: " + m_pThis.m_strUrl);
				}
				
				// set the request's headers
				if (m_pThis.m_strRequestHeaders != null)
				{
			        // If the header string is not a JSON object, the error is logged and the
			        // request still goes out, carrying any headers added before the failure.
			        try
			        {
						JSONObject jsonRequestHeaders = new JSONObject(m_pThis.m_strRequestHeaders);
				        Iterator<String> strlIter = jsonRequestHeaders.keys();
				        while (strlIter.hasNext())
				        {
				        	String strKey = strlIter.next();
				        	request.addHeader(strKey, jsonRequestHeaders.getString(strKey));
				        }
			        }
			        catch (JSONException e)
			        {
			        	RogueActivity.Log_e(e, "Exception parsing JSONObject");
			        }
				}
				
				request.getParams().setParameter("http.useragent", m_pThis.m_strUserAgent);
				// Turns off the Expect: 100-continue handshake, so a POST body is sent without
				// waiting for an interim reply.
				request.getParams().setParameter("http.protocol.expect-continue", false);
				// Gzip is requested by hand, so the body is unwrapped below only when the response
				// declares Content-Encoding gzip.
				request.addHeader("Accept-Encoding", "gzip");		

				// open a connection
		        DefaultHttpClient pHttpClient = new DefaultHttpClient(s_ConnectionManager, s_Params);
		        pHttpClient.setCookieStore(s_pCookieStore);
				HttpResponse response = pHttpClient.execute(request);

				StatusLine statusLine = response.getStatusLine();
				Header[] headers = response.getAllHeaders();

				m_pThis.m_nStatus = STATUS_RCV_DATA;
				m_pThis.m_nHttpStatus = statusLine.getStatusCode();
				// After a 200 the reason phrase stays as the message. Any other status replaces it
				// below.
				m_pThis.m_strError = statusLine.getReasonPhrase();
				m_pThis.m_strHeaders = TextUtils.join("\n", headers);

				HttpEntity entity = response.getEntity();
				if (entity != null)
				{
					m_pThis.m_nTotalSize = (int)entity.getContentLength();
					pInputStream = entity.getContent();

					// check if the page is gzipped
					Header pContentEncoding = response.getFirstHeader("Content-Encoding");
					if (pContentEncoding != null)
					{
						if (pContentEncoding.getValue().equalsIgnoreCase("gzip"))
						{
							pInputStream = new GZIPInputStream(pInputStream);
						}
					}
					
					boolean bSaveInMemory = true;
					// With a file path, the body always goes to the file, and to memory only if
					// m_bSaveData is set. With an empty path it goes only to memory.
					if (!m_pThis.m_strFilePath.equals(""))
					{
						pOutputStream = new FileOutputStream(m_pThis.m_strFilePath);
						bSaveInMemory = m_pThis.m_bSaveData;
					}

					// save data to memory
					int nBufferSize = 65536;
					byte pData[] = null;

					if (bSaveInMemory)
						pData = new byte[nBufferSize];

					int nTotalRead = 0;
					int nBytesRead = 0;
					byte pDataBuf[] = new byte[2048];
					while ((nBytesRead = pInputStream.read(pDataBuf)) != -1 && !m_pThis.m_bAbort)
					{
						if (bSaveInMemory)
						{
							// The buffer doubles when the next chunk would reach its end. A chunk
							// is at most 2048 bytes and the buffer starts at 65536, so one
							// doubling always makes room. With 64512 bytes held and 2048 more
							// read, 66560 >= 65536, so the buffer becomes 131072 and the old 65536
							// bytes are copied over.
							if (nTotalRead + nBytesRead >= nBufferSize)
							{
								// expand buffer
								final int nOldBufferSize = nBufferSize;
								nBufferSize *= 2;
								byte pTempBuf[] = pData;
								pData = new byte[pTempBuf.length*2];
								System.arraycopy(pTempBuf, 0, pData, 0, nOldBufferSize);
							}
							System.arraycopy(pDataBuf, 0, pData, nTotalRead, nBytesRead);
						}
						if (pOutputStream != null)
							pOutputStream.write(pDataBuf, 0, nBytesRead);

						nTotalRead += nBytesRead;
						// Updated after each chunk, so a poller can measure progress against
						// m_nTotalSize.
						m_pThis.m_nDataLen = nTotalRead;
					}

					if (pOutputStream != null)
						pOutputStream.close();

					if (bSaveInMemory && !m_pThis.m_bAbort)
						m_pThis.m_pData = pData;
					pInputStream.close();
				}
				
				// Abort is checked before the HTTP code, so an aborted 200 still ends as an error.
				if (m_pThis.m_bAbort)
				{
					m_pThis.m_nError = SFetchUrlError_Other;
					m_pThis.m_strError = "Aborted";
					nStatus = STATUS_ERROR;
				}
				else if (m_pThis.m_nHttpStatus == 200)
				{
					nStatus = STATUS_SUCCESSFUL;
					m_pThis.m_nError = SFetchUrlError_Success;
				}
				else
				{
					// Any code other than 200 ends as an error, including other 2xx codes. A 404,
					// for example, leaves m_strError as "HTTP 404".
					nStatus = STATUS_ERROR;
					m_pThis.m_nError = SFetchUrlError_Other;
					m_pThis.m_strError = String.format("HTTP %d", m_pThis.m_nHttpStatus);
				}
			}
			catch (SSLException e)
			{
				// Walks the cause chain. A certificate that is expired or not yet valid three
				// levels deep gives BadCertDate, and any other CertificateException gives
				// BadCertOther. Otherwise m_nError stays SFetchUrlError_Other.
				Throwable pCause1 = e.getCause();
				// The certificate checks are nested, so BadCertDate can only replace a
				// BadCertOther that was already set here.
				if (pCause1 != null && pCause1 instanceof CertificateException )
				{
					RogueActivity.Log_d("Cause1 instanceof CertificateException");
					m_pThis.m_nError = SFetchUrlError_BadCertOther;
					Throwable pCause2 = pCause1.getCause();
					if (pCause2 != null && pCause2 instanceof CertPathValidatorException )
					{
						RogueActivity.Log_d("Cause2 instanceof CertPathValidatorException");
						Throwable pCause3 = pCause2.getCause();
						if (pCause3 != null && (pCause3 instanceof CertificateNotYetValidException || pCause3 instanceof CertificateExpiredException ))
						{
							RogueActivity.Log_d("Cause3 instanceof CertificateNotYetValidException");
							m_pThis.m_nError = SFetchUrlError_BadCertDate;
						}
					}
				}
				m_pThis.m_strError = e.getMessage();
				RogueActivity.Log_e(e, "HttpClient SSLException Exception");
			}
			catch (HttpResponseException e)
			{
				// This handler must come before ClientProtocolException, its parent class, just as
				// SSLException comes before IOException. Otherwise the more general handler would
				// be chosen first.
				m_pThis.m_nHttpStatus = e.getStatusCode();
				m_pThis.m_strError = e.getMessage();
				RogueActivity.Log_e(e, "HttpClient Exception");
			}
			catch (ClientProtocolException e)
			{
				m_pThis.m_strError = e.getMessage();
				RogueActivity.Log_e(e, "HttpClient Exception");
			}
			catch (SocketException e)
			{
				m_pThis.m_strError = e.getMessage();
				RogueActivity.Log_e(e, "HttpClient Exception");
			}
			catch (SocketTimeoutException e)
			{
				m_pThis.m_strError = e.getMessage();
				RogueActivity.Log_e(e, "HttpClient Exception");			
			}
			catch (IOException e)
			{
				m_pThis.m_strError = e.getMessage();
				// A failure before the file is opened, such as an unknown host, is no file error.
				if (pOutputStream != null || e instanceof FileNotFoundException)
					m_pThis.m_nFileStatus = 0; // error writing file
				  	 	 
				RogueActivity.Log_e(e, "HttpClient Exception");
			}
			catch (Error e)
			{
				m_pThis.m_strError = e.getMessage();
				RogueActivity.Log_e(e, "HttpClient Exception");
			}
    		catch (SecurityException e)
    		{
    			m_pThis.m_strError = e.getMessage();
    			RogueActivity.Log_e(e, "HttpClient Exception");
    		}
    		catch (IllegalArgumentException e)
    		{
    			m_pThis.m_strError = e.getMessage();
    			RogueActivity.Log_e(e, "HttpClient Exception");
    		}    			
			finally
			{
				// Closing the body releases its pooled connection. After a good transfer both are
				// already closed, and closing again does nothing.
				if (pOutputStream != null)
					try { pOutputStream.close(); } catch (IOException e) {}
				if (pInputStream != null)
					try { pInputStream.close(); } catch (IOException e) {}
			}
			
			return nStatus;
		}

	    /**
	     * Runs on the UI thread after doInBackground, and only here does m_nStatus reach an end
	     * state. Clearing m_pThis drops the task's reference to the client.
	     */
	    protected void onPostExecute(Integer status)
	    {
	    	m_pThis.m_nStatus = status;
			RogueActivity.Log_d(String.format("RogueHttpClient onPostExecute.  Status: %d    HTTP Status: %d    Url: %s",
	    			status, m_pThis.m_nHttpStatus, m_pThis.m_strUrl));
			
			m_pThis = null;
	    }

	}

}
