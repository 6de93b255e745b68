/*
 * Logs a user in to goodfon.ru by posting the login form, and keeps the session cookies the server
 * sends back. getLoginToken sends the credentials and returns the cookie list only when the server
 * answers with a temporary redirect; it returns null on any other status or on an I/O error.
 * applyToken then hands a non-null list to LinksHolder as the goodfon cookies and reports whether
 * there was one. getLoginToken blocks on network I/O and renames the current thread after the
 * class.
 */
package com.braneno.goodfonandroid.sites.flickr;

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

public class LoginFlickr extends LoginTask
{
    private static final String CLASS_NAME = LoginFlickr.class.getSimpleName();

    public LoginFlickr(final String login, final String password)
    {
        super(login, password, null);
    }

    @Override
    public final Boolean applyToken(final List<Cookie> cookie)
    {
        Boolean result;

        // getLoginToken returns null for a rejected login or a network error, so false here means
        // nothing is stored.
        if (null == cookie)
        {
            result = false;
        }
        else
        {
            LinksHolder.getInstance().setGoodfonCookies(cookie);
            result = true;
        }

        return result;
    }

    @Override
    public final List<Cookie> getLoginToken(final String login, final String password)
    {
        List<Cookie>    resultCookies = null;
        Thread.currentThread().setName(CLASS_NAME);
        DefaultHttpClient httpclient = new DefaultHttpClient();
        // Redirects must not be followed, because the 302 that signals success would be replaced
        // by the status of the page it points to and the redirect check below would fail.
        httpclient.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);

        CookieStore cookieStore = httpclient.getCookieStore();

        HttpPost httppost = new HttpPost("https://www.goodfon.ru/user/enter.php");

        // Add your data
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("login", login));
        nameValuePairs.add(new BasicNameValuePair("pas", password));

        HttpEntity entity = null;
        try
        {
            // The pairs are sent as a form-encoded body; the entity constructor is what can throw
            // UnsupportedEncodingException.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            HttpContext ctx = new BasicHttpContext();
            // The context shares the client's own cookie store, so cookies set by the response can
            // be read back from httpclient.getCookieStore() below.
            ctx.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            HttpResponse response = httpclient.execute(httppost, ctx);
            entity = response.getEntity();

            // a successful login answers with a redirect
            boolean redirect = response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY;

            if (redirect)
            {
                // The list holds whatever the store has after the response, and it may be empty if
                // the server set no cookie.
                resultCookies = httpclient.getCookieStore().getCookies();
            }
        }
        catch (UnsupportedEncodingException e)
        {
            Utils.logEx();
        }
        catch (ClientProtocolException e)
        {
            Utils.logEx();
        }
        catch (IOException e)
        {
            Utils.logEx();
        }
        finally
        {
            // Runs after success and after each caught exception; entity is still null if no
            // response arrived, and the per-call client's connections are released here.
            StreamUtils.silentlyClose(entity);
            httpclient.getConnectionManager().shutdown();
        }

        // Null unless the server answered with 302.
        return resultCookies;
    }
}
