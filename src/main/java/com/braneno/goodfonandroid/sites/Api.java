package com.braneno.goodfonandroid.sites;

import com.braneno.goodfonandroid.utils.StreamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Base of the JSON web APIs (flickr, 500px): one GET whose answer is a single line.
 */
public abstract class Api {
	public static class Parameter {
		private final String name;
		private final Object value;

		public Parameter(final String name, final Object value){
			this.name = name;
			this.value = value;
		}
	}

	/**
	 * GETs https://hostAndPath?name=value&... (values URL-encoded, in list order) and returns the
	 * first line of the answer.
	 */
	protected static String getLineHttps(final String hostAndPath, final List<Parameter> params) throws IOException {
		final StringBuilder sb = new StringBuilder("https://").append(hostAndPath);
		char separator = '?';
		for (Parameter p : params){
			sb.append(separator).append(p.name).append('=');
			if (p.value != null) sb.append(URLEncoder.encode(p.value.toString(), "UTF-8"));
			separator = '&';
		}
		final HttpURLConnection connection = (HttpURLConnection) new URL(sb.toString()).openConnection();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			return reader.readLine();
		} finally {
			StreamUtils.silentlyClose(reader, connection);
		}
	}
}
