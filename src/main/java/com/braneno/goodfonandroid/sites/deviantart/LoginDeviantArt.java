/*
 * Logs into DeviantArt by posting the login form and, on success, hands the session cookies to the
 * shared LinksHolder. getLoginToken returns the cookie list only when the server answers with a
 * temporary redirect, and null otherwise. applyToken then stores a non-null list and reports
 * whether it did.
 */
package com.braneno.goodfonandroid.sites.deviantart;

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
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public final class LoginDeviantArt extends LoginTask {

	public LoginDeviantArt(String username, String password,
			LoginTaskListener listener) {
		super(username, password, listener);
	}

	@Override
	public List<Cookie> getLoginToken(String username, String password) {

		// Renames the current thread after this class.
		Thread.currentThread().setName(LoginDeviantArt.class.getSimpleName());
		List<Cookie> cookies = null;
		HttpEntity entity = null;
		final DefaultHttpClient httpclient = new DefaultHttpClient();
		// Redirects are turned off here and again on the request below, so the login response
		// itself is seen rather than the page it redirects to.
		httpclient.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS,
				false);
		CookieStore cookieStore = httpclient.getCookieStore();
		HttpContext localContext = new BasicHttpContext();

		// Binding the client's own cookie store to the context makes the execute call save the
		// response cookies where they are read back below.
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

		try {
			HttpPost httpPost = new HttpPost(
					"https://www.deviantart.com/users/login");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("username", username));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			nameValuePairs.add(new BasicNameValuePair("ref",
					"http://www.deviantart.com/?offset=0"));
			nameValuePairs.add(new BasicNameValuePair("remember_me", "1"));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpClientParams.setRedirecting(httpPost.getParams(), false);
			HttpResponse response = httpclient.execute(httpPost, localContext);
			entity = response.getEntity();
			int responseStatus = response.getStatusLine().getStatusCode();
			// Only a 302 counts as a successful login, and then every cookie in the store is
			// returned; any other status leaves the result null.
			if (HttpStatus.SC_MOVED_TEMPORARILY != responseStatus) {
			} else {
				cookies = httpclient.getCookieStore().getCookies();
			}
		} catch (UnsupportedEncodingException e) {
			Utils.logEx();
		} catch (ClientProtocolException e) {
			Utils.logEx();
		} catch (IOException e) {
			Utils.logEx();
		} finally {
			StreamUtils.silentlyClose(entity);
			httpclient.getConnectionManager().shutdown();
		}
		return cookies;
	}

	@Override
	public Boolean applyToken(List<Cookie> token) {
		// A null token, from a failed login, is rejected and nothing is stored.
		if (token == null) {
			return false;
		} else {
			LinksHolder.getInstance().setDeviantArtCookies(token);
			return true;
		}
	}

}
