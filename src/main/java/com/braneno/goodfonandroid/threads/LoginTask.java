/*
 * Base class for site login jobs. run asks the subclass for a cookie token for the stored
 * credentials, gives that token to applyToken, and reports the outcome to an optional listener.
 * newLoginRunnable picks the subclass for a site; three of its branches pass a null listener, so
 * those tasks report to nobody.
 */
package com.braneno.goodfonandroid.threads;

import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.sites.badfon.LoginBadfon;
import com.braneno.goodfonandroid.sites.deviantart.LoginDeviantArt;
import com.braneno.goodfonandroid.sites.flickr.LoginFlickr;
import com.braneno.goodfonandroid.sites.goodfon.LoginGoodFon;
import com.braneno.goodfonandroid.sites.imgur.LoginImgur;
import com.braneno.goodfonandroid.sites.wallbase.LoginWallbase;

import java.util.List;

import org.apache.http.cookie.Cookie;

public abstract class LoginTask implements Runnable{

    /**
     * Must not return null, because run unboxes the result into a boolean.
     */
    protected abstract Boolean applyToken(List<Cookie> token);
    /**
     * Whatever this returns, null included, goes straight to applyToken.
     */
    protected abstract List<Cookie> getLoginToken(String username, String password);

    private final String username;
    private final String password;
    private final LoginTaskListener loginTaskListener;

    protected LoginTask(final String username, final String password, final LoginTaskListener loginTaskListener ){
        this.username = username;
        this.password = password;
        this.loginTaskListener = loginTaskListener;
    }

    @Override
    public void run(){
        // Fetching the token and applying it both run on the thread that runs this task.
        final boolean success = applyToken(getLoginToken(username, password));
        if ( loginTaskListener!=null ){
            loginTaskListener.onLoginEnd(success);
        }
    }

    /**
     * Maps each handled site to its login subclass, for example Site.imgur to LoginImgur; any
     * other Site value throws a RuntimeException.
     */
    public static LoginTask newLoginRunnable(SitesManager.Site site, String username, String password){
    	LoginTask loginTask = null;
		switch(site){
		case goodfon:
			loginTask = new LoginGoodFon(username, password, null); break;
		case badfon:
			loginTask = new LoginBadfon(username, password); break;
		case wallbase:
			loginTask = new LoginWallbase(username, password, null); break;
		case deviantart:
			loginTask = new LoginDeviantArt(username, password, null); break;
		case imgur:
			loginTask = new LoginImgur(username, password); break;
		case flickr:
			loginTask = new LoginFlickr(username, password); break;
		default: 
			throw new RuntimeException("not realized "+site);
		}
		return loginTask;
    }
    
    /**
     * Called once per run with the result of applyToken, on the thread that ran the task.
     */
    public static interface LoginTaskListener{
        public void onLoginEnd( boolean isSuccess );
    }
}
