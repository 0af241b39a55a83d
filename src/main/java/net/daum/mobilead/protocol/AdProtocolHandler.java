/*
 * Form-encodes a parameter map and posts it with the given User-Agent over HttpURLConnection, then
 * reads the whole answer as UTF-8 text; for commands it also parses the answer into an AdCommand.
 */
package net.daum.mobilead.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the LIA and ad servers: parameters go as an HTTP form post, answers come as JSON.
 */
public class AdProtocolHandler {

	/**
	 * Sends the parameters to a LIA server and parses its command.
	 * 
	 * @throws IOException when the server can't be reached
	 */
	public AdCommand requestCommand(String url, HashMap<String, Object> params, String userAgent)
			throws IOException, JSONException {
		// Throws JSONException when the body is not a JSON object; AdCommand itself throws nothing
		// for absent keys.
		return new AdCommand(new JSONObject(post(url, params, userAgent)));
	}

	/**
	 * Posts the parameters that are not null and returns the body of the answer.
	 */
	public String post(String url, HashMap<String, Object> params, String userAgent) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			if (param.getValue() != null) {
				// The separator goes only between pairs, so {client="a b", agree=true} gives
				// "client=a+b&agree=true", in HashMap's unspecified order.
				body.append(body.length() > 0 ? "&" : "")
						.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestProperty("User-Agent", userAgent);
			// Asking for output turns the request into a POST; the header above has to be set
			// before getOutputStream connects.
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			// For a status of 400 or more, getInputStream throws IOException, so error bodies
			// never reach the caller.
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			connection.disconnect();
		}
	}
}
