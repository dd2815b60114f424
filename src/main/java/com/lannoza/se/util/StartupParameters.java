package com.lannoza.se.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/*
 * This class handles the parameters that have been passed into the app via query parameters in the browser.
 */
public class StartupParameters {
	public static final String LINE_KEY = "line";
	public static final String ZONE_KEY = "zone";

	private float version;
	private final Map<String, String> params;

	public StartupParameters() {
		params = new HashMap<String, String>();
	}

	/**
	 * Keeps only the first two dot-separated parts, so "2.10.1" becomes 2.1f, the same as "2.1". A
	 * string without a dot throws.
	 */
	public void setVersion(String version) {
		String[] terms = version.split("\\.");
		this.version = Float.parseFloat(terms[0] + "." + terms[1]);
	}

	/**
	 * Clears first so that keys from an earlier query do not survive.
	 */
	public void setStartupQuery(String query) {
		params.clear();
		parseQuery(query);
	}

	public String getParam(String key) {
		return (params.get(key));
	}

	public float getVersion() {
		return version;
	}

	/**
	 * Adds to the map without clearing it, so a repeated key keeps its last value. Each pair
	 * splits at its first "=", so "x=a=b" gives value "a=b", and a pair without "=" is skipped.
	 * Both sides are URL-decoded, so "a%20b=c+d" gives key "a b" and value "c d".
	 */
	public void parseQuery(String query) {
		// Split into variable name , value pairs
		String[] pairs = query.split("&");
		try {
			// Foreach pair
			for (String pair : pairs) {
				// Find the equal sign index
				int idx = pair.indexOf("=");
				if (idx < 0) continue;
				// Decode the key and the string and add them as a map entry
				params.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
						URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("version: ").append(version).append(" | ");
		for (Map.Entry<String, String> entry : params.entrySet()) {
			b.append(entry.getKey()).append(": ").append(entry.getValue()).append(" | ");
		}
		return (b.toString());
	}
}
