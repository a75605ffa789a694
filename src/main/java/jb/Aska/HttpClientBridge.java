/*
 * Runs one HTTP request at a time over HttpURLConnection for the activity's wrapper methods, and
 * every instance shares the same static connection, response and settings. RequestHttp clears the
 * previous response and connection. RequestHttpNew then opens and sends the request and stores the
 * status code, a header string and a buffered body stream, which GetStatusCode, GetHeader and
 * ReadResponse read until the next request. User agent and proxy carry over between requests, but
 * a content type from SetContentType is used by the next POST only. Cookies come from the
 * process-wide default CookieManager that the constructor installs.
 */
package jb.Aska;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpClientBridge {

	private static String m_userAgent;
	private static String m_contentType;
	private static HttpURLConnection m_urlConn;
	private static String m_proxyServer;
	private static int m_proxyServerStatus;
	private static int m_proxyServerPort;

	private static HttpContext m_httpContext;
	private static BasicCookieStore m_cookieStore;

	private static int m_statusCode;
	private static StringBuilder m_headerString;
	private static InputStream m_inputStream;

	/**
	 * Resets proxy, connection and content type but leaves the user agent and any stored response.
	 * It also replaces the process-wide default CookieHandler with a new in-memory CookieManager
	 * that accepts all cookies, so cookies gathered earlier are no longer sent.
	 */
	public HttpClientBridge() {
		m_proxyServerStatus = 0;

		m_cookieStore = new BasicCookieStore();
		m_httpContext = new BasicHttpContext();
		m_proxyServer = "";
		m_urlConn = null;
		m_contentType = null;
		
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	public int GetStatusCode() {
		return m_statusCode;
	}

	public String GetHeader() {
		// null before any response is stored, and after a clear when the new request failed before
		// its headers were read.
		if (m_headerString == null)
			return null;
		return m_headerString.toString();
	}

	public void SetUserAgent(String userAgent) {
		m_userAgent = userAgent;
	}

	public void SetProxy(String server, int port) {
		Log.d("Aska", "Proxy:" + server + ":" + String.valueOf(port));

		m_proxyServer = server;
		m_proxyServerPort = port;
	}

	public void SetContentType(String s) {
		m_contentType = s;
	}

	/**
	 * Closes the body stream and disconnects but keeps the m_urlConn reference, so AbortRequest
	 * still finds it; _clear is what drops that reference.
	 */
	public void Close() {
		if (m_inputStream != null)
		{
			try
			{
				m_inputStream.close();
			}
			catch (Exception e) {
				Log.d("Aska", "Close", e);
			}
		}
		m_inputStream = null;
		if (m_urlConn != null)
			m_urlConn.disconnect();
	}

	private void _clear() {
		// After Close, status, header and connection are reset so nothing from the previous
		// request stays visible.
		this.Close();
		m_statusCode = 0;
		m_headerString = null;
		m_inputStream = null;
		m_urlConn = null;
	}

	public Boolean AbortRequest() {
		// Disconnects the current or last connection; false only when no request has been started
		// since the last clear.
		if (m_urlConn == null)
			return false;

		m_urlConn.disconnect();
		return true;
	}

	public int RequestHttpNew(String surl, byte[] psHttpContent, boolean isPost) {
		URL url = null;
		try {
			// A malformed URL throws MalformedURLException, a subclass of IOException, so it lands
			// here; every error path in this method returns 0.
			url = new URL(surl);
		} catch (IOException ex) {
			Log.d("Aska", "io error", ex);
			return 0;
		}

		try {
			// An empty proxy server means a direct connection; otherwise an HTTP proxy at
			// m_proxyServer and m_proxyServerPort is used.
			HttpURLConnection conn = (HttpURLConnection) (TextUtils.isEmpty(m_proxyServer) ? url.openConnection()
					: url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(m_proxyServer, m_proxyServerPort))));
			// Kept at once, so that AbortRequest reaches a connection still waiting for its response.
			m_urlConn = conn;
			// The same 10 second limit applies to connecting and to each read.
			final int timeoutMilliSecond = 10000;
			conn.setReadTimeout(timeoutMilliSecond);
			conn.setConnectTimeout(timeoutMilliSecond);
			conn.setDoInput(true);
			// Asking for identity encoding stops transparent gzip, so ReadResponse returns the
			// raw body bytes as sent.
			conn.setRequestProperty("Accept-Encoding", "identity");
			if (m_userAgent != null)
				conn.setRequestProperty("User-Agent", m_userAgent);

			CookieHandler ch = CookieHandler.getDefault();
			if (ch != null)
			{
				CookieManager cm = (CookieManager)ch;
				CookieStore cs = cm.getCookieStore();
				URI uri = url.toURI();
				if (cs.getCookies() != null)
				{
					String cpath = uri.getScheme() + "://" + uri.getAuthority();
				
					for (HttpCookie cookie : cs.get(new URI(cpath))) {
						// Each matching cookie is appended to the one Cookie header, "; " between them.
						String sent = conn.getRequestProperty("Cookie");
						conn.setRequestProperty("Cookie", sent == null ? cookie.toString() : sent + "; " + cookie);
					}
				}
			}
			else
			{
				Log.d("Aska", "no cookie handler");
			}

			if (isPost) {
				if (m_contentType != null)
					conn.setRequestProperty("Content-Type", m_contentType);
				else
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded; charset=UTF-8");
				// Cleared after each POST so a custom content type applies once; a GET leaves it
				// set for the next POST.
				m_contentType = null;

				// psHttpContent must be non-null for a POST, since its length drives the
				// fixed-length mode below.
				Log.d("Aska",
						"content length: "
								+ String.valueOf(psHttpContent.length));
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				// Fixed-length mode sends a Content-Length equal to the body length and streams
				// the body without buffering all of it first.
				conn.setFixedLengthStreamingMode(psHttpContent.length);
				conn.connect();
				OutputStream out = conn.getOutputStream();
				out.write(psHttpContent);
				out.flush();
			} else {
				conn.setRequestMethod("GET");
				conn.connect();
			}

			// getResponseCode runs before the body is opened. An error status has no input stream,
			// so its body is read from the error stream and the status is returned.
			m_statusCode = conn.getResponseCode();

			// build header string
			m_headerString = new StringBuilder();
			Map<String, List<String>> headers = conn.getHeaderFields();
			Set<Map.Entry<String, List<String>>> entrySet = headers.entrySet();
			// Each header becomes one line with its values joined by spaces plus a trailing space,
			// so Content-Type with value text/html gives "Content-Type: text/html " followed by
			// CRLF.
			for (Map.Entry<String, List<String>> entry : entrySet) {
				List<String> valueList = entry.getValue();
				StringBuilder values = new StringBuilder();
				for (String v : valueList)
					values.append(v + " ");
				m_headerString.append(entry.getKey() + ": " + values.toString()
						+ "\r\n");
			}
			m_inputStream = new BufferedInputStream(m_statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream());
		}
		catch (URISyntaxException ex)
		{
			Log.d("Aska", "uri syntax error", ex);
			return 0;
		}		
		catch (ProtocolException ex) {
			Log.d("Aska", "protocol error", ex);
			return 0;
		} catch (IOException ex) {
			Log.d("Aska", "io error", ex);
			return 0;
		}
		
		// Valid HTTP statuses start at 100, so the 0 returned on failure stands apart;
		// getResponseCode can also yield -1 for a response that is not valid HTTP.
		return m_statusCode;
	}

	public int RequestHttp(String surl, int nContentLength,
			byte[] psHttpContent, boolean isPost) {
		// Clearing first means a request that fails before its response arrives leaves status 0
		// and a null header, not the previous response's values.
		this._clear();

		return this.RequestHttpNew(surl, psHttpContent, isPost);
	}

	public int ReadResponse(byte[] buf) {
		if (m_inputStream == null)
			return -1;

		try {
			// Returns the count read, 0 only for an empty buf, or -1 at end of body; an exception
			// is logged and also gives -1.
			return m_inputStream.read(buf);
		} catch (Exception ex) {
			Log.d("Aska", "ReadResponse", ex);
		}

		return -1;
	}
}
