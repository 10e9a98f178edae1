/*
 * Encodes keys and values with URLEncoder as UTF-8 and leaves the url unchanged when there are no
 * params.
 */
package app.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Appends the params to the url as a URL-encoded query, after "&" when the url already has a "?".
 */
public class UrlBuilder {

	public static String build(String url, Map<String, String> params) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		// Examples: "a" gets "?" and "a?x=1" gets "&".
		char sep = url.indexOf('?') < 0 ? '?' : '&';
		// A url already ending in "?" or "&", such as "a?" or "a?x=1&", gets no extra separator
		// before the first pair.
		if (url.endsWith("?") || url.endsWith("&")) {
			sep = 0;
		}
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getKey() == null) {
					// Null keys are dropped, while a null value still yields "key=".
					continue;
				}
				if (sep != 0) {
					sb.append(sep);
				}
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
				if (entry.getValue() != null) {
					sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
				sep = '&';
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
