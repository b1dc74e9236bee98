/*
 * Starts an HttpServer on a free loopback port and runs RogueHttpClient requests against it. Its
 * handlers serve a gzipped GET that sets cookies, a POST echo, a truncated body and a 404. Fetch
 * starts a request and polls m_nStatus until it is successful or an error; results are read from
 * m_pData, m_nDataLen, m_nHttpStatus, m_nError and m_strError. Cookies from the first response are
 * replayed on later requests and read back through new RogueCookieStore instances.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Test;

/**
 * RogueHttpClient against a server on this machine. One test: the client's cookie store is
 * static and bound to the first activity's data folder.
 */
public class HttpTest extends LaunchedTest {
	
	/**
	 * Stopped after the test so the port and handler threads are released.
	 */
	private HttpServer m_Server;
	
	@After
	public void StopServer() {
		if (m_Server != null)
			m_Server.stop(0);
	}
	
	private static void Reply(HttpExchange exchange, int nStatus, byte[] body) throws java.io.IOException {
		// The body length is passed up front, so the reply has a fixed Content-Length; close ends
		// the exchange.
		exchange.sendResponseHeaders(nStatus, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
	
	private static RogueHttpClient Fetch(String sUrl, String sMethod, String sFile, boolean bSaveData, byte[] postData) throws Exception {
		RogueHttpClient client = new RogueHttpClient();
		// "B0und" is the multipart boundary, the JSON argument adds request headers, and the last
		// argument is the User-Agent, which /get echoes.
		client.Perform(sUrl, sMethod, sFile, "B0und", bSaveData, postData, "{\"X-Game\":\"backgammon\"}", "RogueTest");
		// WaitFor runs the main looper between polls.
		WaitFor(() -> client.m_nStatus == RogueHttpClient.STATUS_SUCCESSFUL || client.m_nStatus == RogueHttpClient.STATUS_ERROR);
		return client;
	}
	
	/** Whether this process holds the file open. */
	private static boolean IsOpen(File file) throws java.io.IOException {
		// Each /proc/self/fd entry links to a file this process has open; names are matched by
		// suffix, and links that vanish while listed are skipped.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds)
				try {
					if (Files.readSymbolicLink(fd).endsWith(file.getName()))
						return true;
				} catch (java.io.IOException e) {
				}
		}
		return false;
	}
	
	@Test
	public void GetsAndPostsKeepingCookies() throws Exception {
		// Port 0 lets the system pick a free port.
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_Server.createContext("/get", exchange -> {
			// Three cookie forms: Expires with dashes, Expires with spaces, and Max-Age. All three
			// come back.
			exchange.getResponseHeaders().add("Set-Cookie", "session=s1; Path=/; Expires=Fri, 01-Jan-2100 00:00:00 GMT");
			exchange.getResponseHeaders().add("Set-Cookie", "player=anna; Expires=Fri, 01 Jan 2100 00:00:00 GMT; Path=/");
			exchange.getResponseHeaders().add("Set-Cookie", "level=3; Max-Age=3600; Path=/");
			// The body is gzip-compressed with Content-Encoding set, so "hello RogueTest" is read
			// only if the client inflates it.
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
			try (OutputStream gz = new GZIPOutputStream(zipped)) {
				gz.write(("hello " + exchange.getRequestHeaders().getFirst("User-Agent")).getBytes(StandardCharsets.UTF_8));
			}
			Reply(exchange, 200, zipped.toByteArray());
		});
		// Echoes the content type, X-Game header, Cookie header and body joined by "|", so one
		// string checks them all.
		m_Server.createContext("/post", exchange -> Reply(exchange, 200, (exchange.getRequestHeaders().getFirst("Content-Type")
				+ "|" + exchange.getRequestHeaders().getFirst("X-Game") + "|" + exchange.getRequestHeaders().getFirst("Cookie")
				+ "|" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)));
		m_Server.createContext("/cut", exchange -> {
			// Declares 100 bytes but writes 4 and closes, so the client gets a short body.
			exchange.sendResponseHeaders(200, 100);
			exchange.getResponseBody().write("part".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		m_Server.createContext("/missing", exchange -> Reply(exchange, 404, "gone".getBytes(StandardCharsets.UTF_8)));
		m_Server.start();
		String sBase = "http://127.0.0.1:" + m_Server.getAddress().getPort();
		
		RogueHttpClient get = Fetch(sBase + "/get", "GET", "", false, null);
		assertEquals(RogueHttpClient.STATUS_SUCCESSFUL, get.m_nStatus);
		assertEquals(RogueHttpClient.SFetchUrlError_Success, get.m_nError);
		assertEquals(200, get.m_nHttpStatus);
		assertEquals("hello RogueTest", new String(get.m_pData, 0, get.m_nDataLen, StandardCharsets.UTF_8));
		
		// The body goes to the file and, with bSaveData, to memory too.
		File file = new File(m_Activity.getCacheDir(), "post.txt");
		RogueHttpClient post = Fetch(sBase + "/post", "POST", file.getPath(), true, "board=1".getBytes(StandardCharsets.UTF_8));
		// The boundary appears in the Content-Type, and the three cookies are sent in name order.
		String sExpected = "multipart/form-data; boundary=B0und|backgammon|level=3; player=anna; session=s1|board=1";
		assertEquals(sExpected, new String(post.m_pData, 0, post.m_nDataLen, StandardCharsets.UTF_8));
		assertEquals(sExpected, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		
		RogueHttpClient missing = Fetch(sBase + "/missing", "GET", "", false, null);
		assertEquals(RogueHttpClient.STATUS_ERROR, missing.m_nStatus);
		assertEquals(404, missing.m_nHttpStatus);
		// A 404 ends as an error with SFetchUrlError_Other and the message "HTTP 404".
		assertEquals(RogueHttpClient.SFetchUrlError_Other, missing.m_nError);
		assertEquals("HTTP 404", missing.m_strError);
		
		// A body that can't be written releases its connection, so later requests still run.
		String sNoFolder = new File(m_Activity.getCacheDir(), "none/body.txt").getPath();
		for (int i = 0; i < 2; i++)
			assertEquals(0, Fetch(sBase + "/get", "GET", sNoFolder, false, null).m_nFileStatus);
		assertEquals(RogueHttpClient.STATUS_SUCCESSFUL, Fetch(sBase + "/get", "GET", "", false, null).m_nStatus);
		
		// A body cut short ends in an error, with the file it was going to closed.
		File cut = new File(m_Activity.getCacheDir(), "cut.txt");
		assertEquals(RogueHttpClient.STATUS_ERROR, Fetch(sBase + "/cut", "GET", cut.getPath(), false, null).m_nStatus);
		assertFalse(IsOpen(cut));
		
		// PUT is not handled and ends in STATUS_ERROR.
		RogueHttpClient unsupported = Fetch(sBase + "/get", "PUT", "", false, null);
		assertEquals(RogueHttpClient.STATUS_ERROR, unsupported.m_nStatus);
		
		// A new store, as after a restart, reads the cookies back from Data/Cookies.txt.
		assertTrue(new File(m_Activity.getApplicationInfo().dataDir, "Data/Cookies.txt").isFile());
		StringBuilder sCookies = new StringBuilder();
		for (Cookie cookie : new RogueCookieStore().getCookies())
			sCookies.append(cookie.getName()).append('=').append(cookie.getValue()).append(' ');
		assertEquals("level=3 player=anna session=s1 ", sCookies.toString());
		
		// Many cookies, more than one block of the file, all come back too.
		RogueCookieStore store = new RogueCookieStore();
		for (int i = 0; i < 30; i++) {
			BasicClientCookie cookie = new BasicClientCookie("table" + i, "a value long enough to fill the file's blocks");
			cookie.setExpiryDate(new Date(System.currentTimeMillis() + 3600000));
			store.addCookie(cookie);
		}
		// 30 new cookies plus the three from /get give 33, because each store reads the same file.
		assertEquals(33, new RogueCookieStore().getCookies().size());
	}
	
}
