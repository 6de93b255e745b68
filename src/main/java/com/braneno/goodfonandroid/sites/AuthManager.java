/*
 * Gives a site API its session state: getInstance returns the per-site singleton, doAuth builds
 * the session, and the two append methods copy the stored headers onto either an HttpURLConnection
 * or an Apache HttpRequest. This class never sets isAuthorized to true itself.
 */
package com.braneno.goodfonandroid.sites;

import com.braneno.goodfonandroid.sites.goodfon.AuthManagerGoodfon;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

/**
 * Holds a site API's session: subclasses fill authHeaders in doAuth, and every API request
 * carries them.
 */
public abstract class AuthManager {
	protected boolean isAuthorized;
	/**
	 * LinkedHashMap applies headers in insertion order; a name stored again keeps its first
	 * position but takes the newer header.
	 */
	protected final Map<String, Header> authHeaders = new LinkedHashMap<String, Header>();

	/**
	 * Only goodfon has a manager; any other site throws IllegalArgumentException rather than
	 * returning null.
	 */
	public static AuthManager getInstance(final SitesManager.Site site){
		switch(site){
		case goodfon: return AuthManagerGoodfon.getInstance();
		}
		throw new IllegalArgumentException("AuthManager not implemented "+site);
	}

	public abstract boolean doAuth();

	public boolean isNotAuthorized(){
		return !isAuthorized;
	}

	/**
	 * Clears only the flag; authHeaders keep their entries.
	 */
	public void invalidateAuth(){
		isAuthorized = false;
	}

	public void appendHeadersToConnection(final HttpURLConnection connection){
		for (Header header : authHeaders.values()){
			connection.setRequestProperty(header.getName(), header.getValue());
		}
	}

	public void appendHeadersToRequest(final HttpRequest request){
		for (Header header : authHeaders.values()){
			request.setHeader(header);
		}
	}
}
