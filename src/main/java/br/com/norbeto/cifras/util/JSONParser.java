package br.com.norbeto.cifras.util;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * GETs a URL and reads its body, in the given encoding, as one JSON object. Failures reach the
 * caller.
 */
public class JSONParser {

	public JSONObject getJSONFromUrl(String url, Map<String, String> params, String encoding) throws Exception {

		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();

		try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), encoding))) {

			StringBuilder response = new StringBuilder();
			String inputLine;

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine).append('\n');
			}

			return new JSONObject(response.toString());

		} finally {
			c.disconnect();
		}
	}
}
