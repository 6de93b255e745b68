/*
 * Obtains and stores login cookies. getLoginToken posts the user name and password as a form with
 * redirects turned off, and keeps the client's cookies only when the answer is a 302 redirect.
 * applyToken saves a non-null cookie list in the shared LinksHolder. Both skip their work when the
 * holder already has cookies.
 */
package com.braneno.goodfonandroid.sites.imgur;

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

public final class LoginImgur extends LoginTask{

	public LoginImgur(String user, String pass) {
		super(user, pass, null);
	}

	
	@Override
	public final Boolean applyToken(List<Cookie> cookie) {
		// Existing cookies win: the argument is ignored and nothing is overwritten.
		if(!LinksHolder.getInstance().getGoodfonCookies().isEmpty())
			return Boolean.TRUE;

		if(cookie==null)
			return Boolean.FALSE;

		LinksHolder.getInstance().setGoodfonCookies(cookie);
		return Boolean.TRUE;
	}


	@Override
	public final List<Cookie> getLoginToken(String user, String password) {
				
		List<Cookie> cookies = null;
		// When cookies are already held, no request is sent. The resulting null still passes
		// applyToken's first check as long as the holder is unchanged.
		boolean loggined = !LinksHolder.getInstance().getGoodfonCookies().isEmpty();
		if(loggined)
			return null;
		
		final String url = "https://www.goodfon.ru/user/enter.php";		
		Thread.currentThread().setName(this.getClass().getSimpleName());

		final DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
		// With redirects off, the 302 that follows a successful login is seen here instead of
		// being followed.
		defaultHttpClient.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false); 
		CookieStore cookieStore = defaultHttpClient.getCookieStore();
		final HttpPost http = new HttpPost(url);

		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("login", user));
		nameValuePairs.add(new BasicNameValuePair("pas", password));
		
		HttpEntity entity = null;
		try {
			
			http.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			HttpContext httpContext = new BasicHttpContext();
			httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
			HttpResponse httpResponse = defaultHttpClient.execute(http, httpContext);
			entity = httpResponse.getEntity();
			
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Any other status, or an exception below, leaves cookies null, which applyToken turns
			// into FALSE.
			if(statusCode==HttpStatus.SC_MOVED_TEMPORARILY) {
				cookies = defaultHttpClient.getCookieStore().getCookies();
			}
		} catch (UnsupportedEncodingException e) {
			Utils.logEx(e);
		} catch (ClientProtocolException e) {
			Utils.logEx(e);
		} catch (IOException e) {
			Utils.logEx(e);
		}
		finally
		{
			// Runs whether or not the request succeeded, releasing the entity and the client's
			// connections.
			StreamUtils.silentlyClose(entity);
			defaultHttpClient.getConnectionManager().shutdown();
		}
		return cookies;		
	}	
}
