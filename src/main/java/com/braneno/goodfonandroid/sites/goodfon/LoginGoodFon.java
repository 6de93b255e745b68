/*
 * Logs in to goodfon with a username and password and keeps the session cookies in the shared
 * LinksHolder. getLoginToken posts the credentials only when no cookies are stored yet, and
 * returns the cookies only when the server answers with a temporary redirect; applyToken then
 * stores them unless cookies are already held.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import com.braneno.goodfonandroid.threads.LoginTask;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class LoginGoodFon extends LoginTask {

	public LoginGoodFon(String username, String password, LoginTaskListener listener) {
		super(username, password, listener);
	}
	
	/**
	 * Reports success without looking at the argument when cookies are already held; otherwise a
	 * null list means failure and any other list, even an empty one, is stored.
	 */
	@Override
	 public final Boolean applyToken(List<Cookie> cookie) {
		Boolean result = Boolean.TRUE;
		
		if (!LinksHolder.getInstance().getGoodfonCookies().isEmpty()) {
			result = Boolean.TRUE;
		} else if (cookie == null) {
			result = Boolean.FALSE;
		} else {
			LinksHolder.getInstance().setGoodfonCookies(cookie);
			result = Boolean.TRUE;
		}
		
		return result;
	 }
	
	/**
	 * Returns null when cookies are already held, and also on a rejected login or any I/O error.
	 */
	@Override
	public final List<Cookie> getLoginToken(final String loginString, final String passwordString) {
		List<Cookie> cookies = null;
		
		if (LinksHolder.getInstance().getGoodfonCookies().isEmpty()) {
			
			Thread.currentThread().setName(LoginGoodFon.class.getSimpleName());
			final DefaultHttpClient client = new DefaultHttpClient();
			// Redirects are not followed, so the 302 that marks a successful login stays visible
			// as the status code.
			client.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);
			final CookieStore cookieStore = client.getCookieStore();
			final HttpPost post = new HttpPost("https://www.goodfon.ru/user/enter.php");
			final List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
			nvPairs.add(new BasicNameValuePair("login", loginString));
			nvPairs.add(new BasicNameValuePair("pas", passwordString));
			
			HttpEntity entity = null;
			try {
				post.setEntity(new UrlEncodedFormEntity(nvPairs));
				HttpContext localContext = new BasicHttpContext();
				// Binding the client's own cookie store to the request context makes the session
				// cookies from the response land in the store that is read right after.
				localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	    	    HttpResponse response = client.execute(post, localContext);
				entity = response.getEntity();
				final int resultCode = response.getStatusLine().getStatusCode();
				cookies = client.getCookieStore().getCookies();
				if (resultCode == HttpStatus.SC_MOVED_TEMPORARILY) {
	      			// redirect means the login was accepted, keep the cookies
				} else {
					cookies = null;
				}
			} catch (UnsupportedEncodingException ex) {
				cookies = null;
				Utils.logEx(ex);
			} catch (ClientProtocolException ex) {
				cookies = null;
				Utils.logEx(ex);
			} catch (IOException ex) {
				cookies = null;
				Utils.logEx(ex);
			} finally {
				// Runs on every path: the response body is released and the client's connections
				// are closed.
				StreamUtils.silentlyClose(entity);
				client.getConnectionManager().shutdown();
			}
		}
		return cookies;
	}
}
