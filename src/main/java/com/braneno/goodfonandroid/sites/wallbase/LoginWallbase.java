/*
 * Logs in to wallbase.cc by reading the hidden csrf and ref fields from the login page, posting
 * them with the credentials, and returning the session cookies when the site answers 302.
 * applyToken then copies that list, adds a wb_screenW cookie and stores it in the shared
 * LinksHolder. When LinksHolder already holds cookies, getLoginToken skips all network traffic and
 * returns null, and applyToken returns true without touching the store. That already-logged-in
 * path therefore still counts as success.
 */
package com.braneno.goodfonandroid.sites.wallbase;

import com.braneno.goodfonandroid.threads.LoginTask;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie2;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class LoginWallbase extends LoginTask {
	private static final String CLASS_NAME = LoginWallbase.class
			.getSimpleName();

	/**
	 * Each pattern needs the attributes in exactly this order and spacing; the lazy group stops at
	 * the first quote followed by a closing bracket and captures only the value.
	 */
	private static final Pattern csrfPattern = Pattern
			.compile("<input type=\"hidden\" name=\"csrf\" value=\"(.*?)\">");
	private static final Pattern refPattern = Pattern
			.compile("<input type=\"hidden\" name=\"ref\" value=\"(.*?)\">");

	public LoginWallbase(String username, String password,
			LoginTaskListener listener) {
		super(username, password, listener);
	}

	@Override
	public final Boolean applyToken(final List<Cookie> cookies) {
		final Boolean result;
		// Stored cookies win over the argument, which is why the null that getLoginToken returns
		// on this same condition still yields true.
		if (!LinksHolder.getInstance().getWallbaseCookies().isEmpty()) {
			result = true;
		} else if (cookies == null) {
			result = false;
		} else {
			// The copy leaves the caller's list untouched; only the copy gets the extra cookie and
			// is stored.
			final List<Cookie> updatedCookies = new ArrayList<Cookie>(cookies);
			// The cookie's path is "/" and its domain is wallbase.cc, so it goes with every
			// request to that host.
			final BasicClientCookie2 newCookie = new BasicClientCookie2(
					"wb_screenW", "1281");
			newCookie.setPath("/");
			newCookie.setDomain("wallbase.cc");
			updatedCookies.add(newCookie);
			LinksHolder.getInstance().setWallbaseCookies(updatedCookies);
			result = true;
		}
		return result;
	}

	@Override
	public final List<Cookie> getLoginToken(String username, String password) {
		Thread.currentThread().setName(CLASS_NAME);
		List<Cookie> result;
		// Already logged in, so no token is fetched; null here is not a failure for applyToken.
		if (!LinksHolder.getInstance().getWallbaseCookies().isEmpty()) {
			result = null;
		} else {
			final DefaultHttpClient client = new DefaultHttpClient();
			// Redirects are disabled so the 302 from the login post is seen directly rather than
			// followed.
			client.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS,
					false);
			final CookieStore cookies = client.getCookieStore();
			final HttpContext context = new BasicHttpContext();
			// The context holds the client's own cookie store, so cookies set by the GET below are
			// sent with the POST even though only the POST passes the context.
			context.setAttribute(ClientContext.COOKIE_STORE, cookies);
			BufferedReader in = null;
			HttpEntity entity = null;
			HttpEntity loginEntity = null;
			try {
				final HttpGet request = new HttpGet(
						"http://wallbase.cc/user/login");
				request.addHeader("Referer", "http://wallbase.cc/user/login");
				request.addHeader("User-Agent",
						"Mozilla/5.0 (X11; Ubuntu; Linux i686; rv:16.0) Gecko/20100101 Firefox/16.0");
				final HttpResponse httpResponse = client.execute(request);
				final Header contentEncoding = httpResponse
						.getFirstHeader("Content-Encoding");
				final String encoding;
				if (contentEncoding == null) {
					encoding = "";
				} else {
					// toString gives the whole header, for example "Content-Encoding: gzip", which
					// still passes the contains check below.
					encoding = contentEncoding.toString();
				}
				entity = httpResponse.getEntity();
				if (encoding.contains("gzip")) {
					in = new BufferedReader(new InputStreamReader(
							new GZIPInputStream(entity.getContent())));
				} else {
					in = new BufferedReader(new InputStreamReader(
							entity.getContent(), "US-ASCII"));
				}
				String line = null;
				String csrf = "";
				String ref = "";
				// Each value is taken from its first match only. A line that yields csrf is not
				// checked for ref. If a field is never found, its empty string is posted as is.
				while ((line = in.readLine()) != null) {
					if (csrf.isEmpty()) {
						final Matcher mcsrf = csrfPattern.matcher(line);
						if (mcsrf.find()) {
							csrf = mcsrf.group(1);
							continue;
						}
					}
					if (ref.isEmpty()) {
						final Matcher mref = refPattern.matcher(line);
						if (mref.find()) {
							ref = mref.group(1);
						}
					}
				}
				final HttpPost httpost = new HttpPost(
						"https://wallbase.cc/user/do_login");
				httpost.addHeader("Referer", "http://wallbase.cc/user/login");
				httpost.addHeader("User-Agent",
						"Mozilla/5.0 (X11; Ubuntu; Linux i686; rv:16.0) Gecko/20100101 Firefox/16.0");
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("csrf", csrf));
				nvps.add(new BasicNameValuePair("ref", ref));
				nvps.add(new BasicNameValuePair("username", username));
				nvps.add(new BasicNameValuePair("password", password));
				httpost.setEntity(new UrlEncodedFormEntity(nvps));
				// Repeats the no-redirect rule on the request itself, so the 302 status stays
				// visible even if client defaults change.
				HttpClientParams.setRedirecting(httpost.getParams(), false);
				final HttpResponse loginResponse = client.execute(httpost, context);
				final StatusLine statusLine = loginResponse.getStatusLine();
				loginEntity = loginResponse.getEntity();
				final int statusCode = statusLine.getStatusCode();
				// a successful login answers with a redirect
				if (HttpStatus.SC_MOVED_TEMPORARILY == statusCode) {
					// The store now holds cookies from both the login page and the login post.
					result = client.getCookieStore().getCookies();
				} else {
					result = null;
				}
			} catch (UnsupportedEncodingException e) {
				Utils.logEx(e);
				result = null;
			} catch (ClientProtocolException e) {
				Utils.logEx(e);
				result = null;
			} catch (IOException e) {
				Utils.logEx(e);
				result = null;
			} finally {
				// Runs on success and on every caught exception. It releases the reader and both
				// entities, then shuts down the client's connections.
				StreamUtils.silentlyClose(in, entity);
				StreamUtils.silentlyClose(loginEntity);
				client.getConnectionManager().shutdown();
			}
		}
		return result;
	}
}
