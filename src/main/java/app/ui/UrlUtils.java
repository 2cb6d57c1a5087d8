package app.ui;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public class UrlUtils {

	/**
	 * Parses the query map.
	 *
	 * @param query the query
	 * @return the hash map
	 */
	public static HashMap<String, String> parseQueryMap(String query) {
		// With duplicate names the last value wins; use parseQueryParams to keep all of them.
		HashMap<String, String> queryMap = new HashMap<String, String>();
		for (QueryParam param : parseQueryParams(query)) {            
			queryMap.put(param.getName(), param.getValue());          
		}
		return queryMap;
	}

	/**
	 * Parses the query params.
	 *
	 * @param query the query
	 * @return the array list
	 */
	public static ArrayList<QueryParam> parseQueryParams(String query) {
		ArrayList<QueryParam> queryParams = new ArrayList<QueryParam>();
		// Null or empty input gives an empty list.
		if (!TextUtils.isEmpty(query)) {                
			// break query string into key-value pairs
			String[] pairs = query.split("&");

			int separatorIndex;
			String key;
			String value;
			for (String pair : pairs) {
				// A leading "?" is stripped from each pair, so "?a=1&b=2" parses the same as
				// "a=1&b=2".
				if (pair.startsWith("?")) {
					pair = pair.substring(1);
				}
				// find first instance of '=' char
				separatorIndex = pair.indexOf('=');
				// Pairs without "=" are dropped; "a=" gives an empty value, and "a=b=c" gives
				// value "b=c".
				if (separatorIndex != -1) {
					String encodedValue = pair.substring(separatorIndex + 1);
					key = pair.substring(0, separatorIndex);
					value = encodedValue.length() > 0 ? encodedValue : "";

					try {
						// Only the value is decoded, so "+" becomes a space and %xx escapes
						// resolve; the key is kept as written.
						queryParams.add(new QueryParam(key, URLDecoder.decode(value, "UTF-8")));
					} catch (UnsupportedEncodingException | IllegalArgumentException e) {
						AppLogger.errorWithThrowable("UrlUtils", "getQueryParams Exception", e);
						queryParams.add(new QueryParam(key, value));
					}
				}
			}
		}
		return queryParams;
	}

	/**
	 * Value class for a Query parameter
	 */
	public static class QueryParam {
		private String name;
		private String value;

		/**
		 * Instantiates a new query param.
		 *
		 * @param name the name
		 * @param value the value
		 */
		public QueryParam (String name, String value) {
			this.name = name;
			this.value = value;
		}

		/**
		 * Gets the name.
		 *
		 * @return the name
		 */
		public String getName () {
			return this.name;
		}

		/**
		 * Gets the value.
		 *
		 * @return the value
		 */
		public String getValue () {
			return this.value;
		}
	}
}
