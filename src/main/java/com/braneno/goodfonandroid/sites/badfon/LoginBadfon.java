/*
 * Logs in by posting credentials to goodfon's enter form and keeps the returned cookies as the
 * shared goodfon cookies in LinksHolder. getLoginToken skips the request and returns null when
 * cookies are already held. It also returns null on any status other than 302 and on an exception;
 * otherwise it returns the client's cookie list. applyToken stores a non-null list only if no
 * cookies are held yet, and returns true whenever cookies exist afterwards.
 */
package com.braneno.goodfonandroid.sites.badfon;

import com.braneno.goodfonandroid.sites.goodfon.LoginGoodFon;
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

public final class LoginBadfon extends LoginTask
{
	private final static String CLASS_NAME=LoginGoodFon.class.getSimpleName();
	
	public LoginBadfon(String username,String password)
	{
		super(username, password, null);
	}
	
	@Override
	public Boolean applyToken(List<Cookie> cookie) 
	{
		// Cookies already held take precedence, and any new list is ignored.
		if (!LinksHolder.getInstance().getGoodfonCookies().isEmpty())
		{
			return true;
		}
		else
		{
			// A null list here means login failed, because the case where cookies already existed
			// was handled by the first branch.
			if (cookie==null)
			{
				return false;
			}
			else
			{
				LinksHolder.getInstance().setGoodfonCookies(cookie);
				return true;
			}
		}
	}

	@Override
	public List<Cookie> getLoginToken(String username,String password)
	{
		if (!LinksHolder.getInstance().getGoodfonCookies().isEmpty())
			return null;
		Thread.currentThread().setName(CLASS_NAME);
		final DefaultHttpClient http_client=new DefaultHttpClient();
		// Redirects are not followed, so the 302 that signals success reaches the status check
		// directly.
		http_client.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);
		CookieStore cookie_store = http_client.getCookieStore();
		final HttpPost http_post=new HttpPost("https://www.goodfon.ru/user/enter.php");
		List<NameValuePair> nv=new ArrayList<NameValuePair>();
		nv.add(new BasicNameValuePair("login", username));
		nv.add(new BasicNameValuePair("pas", password));
		HttpEntity entity=null;
		try {
			http_post.setEntity(new UrlEncodedFormEntity(nv));
		    HttpContext localContext = new BasicHttpContext();
		    // The context binds the client's own cookie store, so cookies set by the login
		    // response end up in the list returned below.
		    localContext.setAttribute(ClientContext.COOKIE_STORE, cookie_store);
		    HttpResponse response = http_client.execute(http_post,localContext);
		    entity=response.getEntity();
		    // a successful login answers with a redirect
		    if (response.getStatusLine().getStatusCode()!=HttpStatus.SC_MOVED_TEMPORARILY) 
		    {
			    return null;
		    }
		    return http_client.getCookieStore().getCookies();
		} catch (UnsupportedEncodingException e) {
			Utils.logEx(e);
			return null;
		}catch (ClientProtocolException e) {
			Utils.logEx(e);
			return null;
		} catch (IOException e) {
			Utils.logEx(e);
			return null;
		} 
		finally
		{
			// Runs on every return path, including the early nulls, releasing the entity and
			// shutting down the client created for this call.
			StreamUtils.silentlyClose(entity);
			http_client.getConnectionManager().shutdown();
		}
	}
}
