/*
 * Converts an HttpRequest into the nested shape {"params": {"GET": ..., "POST": ...}}. GET holds
 * an action name built from the URL path plus the query parameters, and POST holds the JSON body
 * as a map. retrieveAction is shared by the GET side and by the body parser, which uses the action
 * to decide how a top-level JSON array is wrapped. Each parse failure or unsupported body becomes
 * an empty map rather than an exception.
 */
package games.my.mrgs.internal.utils;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

public final class TransferUtils
{
	private final static String KEY_GET = "GET";
	private final static String KEY_POST = "POST";
	private final static String KEY_PARAMS = "params";
	private final static String KEY_ACTION = "action";

	private TransferUtils() {}

	/**
	 * Only the event_metrics_add action keeps array data, under the key metrics; every other
	 * action drops the array and gets an empty map.
	 */
	private static MRGSMap parseArray(String action, MRGSList rawData) {
		MRGSMap post;
		switch (action) {
		case "event_metrics_add":
			post = new MRGSMap("metrics", rawData);
			break;
		default:
			post = new MRGSMap();
		}
		return post;
	}

	/**
	 * Drops the first three pieces of the split path and joins the rest with underscores:
	 * "/a/b/event/metrics/add" splits to ["", a, b, event, metrics, add], giving
	 * event_metrics_add, while "/a/b/" gives only three pieces because split drops trailing
	 * empties, so the action is empty.
	 */
	static String retrieveAction(URL url) {
		String path = url.getPath();
		String[] splitted = path.split("/");

		String action = "";
		if (splitted.length > 3) {
			String[] data = Arrays.copyOfRange(splitted, 3, splitted.length);
			action = MRGSStringUtils.join("_", data);
		}
		return action;
	}

	private static MRGSMap retrieveBody(HttpRequest request) {
		HttpRequest.Body requestBody = request.body();
		if (requestBody == null) {
			return new MRGSMap();

		} else if (requestBody.contentType() == MediaType.APPLICATION_JSON) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				// Read body content
				requestBody.writeTo(out);
				String content = out.toString("utf-8");

				// Detect type and get data
				if (MRGSStringUtils.isEmpty(content)) {
					return new MRGSMap();

				} else if (content.startsWith("{")) {
					return MRGSJson.mapWithString(content);

				} else if (content.startsWith("[")) {
					String action = retrieveAction(request.url());
					MRGSList data = MRGSJson.listWithString(content);
					return parseArray(action, data);

				} else {
					return new MRGSMap();
				}
			} catch (Exception e) {
				MRGSStreamUtils.closeSilently(out);
				return new MRGSMap();
			}
		} else {
			return new MRGSMap();
		}
	}

	/**
	 * Each pair is split at its first "=", a bare key gets "", and a later duplicate key
	 * overwrites an earlier one.
	 */
	private static Map<Object, Object> retrieveQuery(URL url) {
		Map<Object, Object> paramsGet = new MRGSMap();

		String query = url.getQuery();
		if (MRGSStringUtils.isNotEmpty(query)) {
			String[] params = query.split("&");
			for (String param : params) {
				String[] pair = param.split("=", 2);
				paramsGet.put(pair[0], pair.length > 1 ? pair[1] : "");
			}
		}
		return paramsGet;
	}

	public static MRGSMap toMRGSMap(HttpRequest request) {
		// prepare action and query params
		MRGSMap params = new MRGSMap();
		// The action goes in first, so a query parameter named action overwrites it.
		params.put(KEY_ACTION, retrieveAction(request.url()));
		params.putAll(retrieveQuery(request.url()));

		// prepare post and get params
		MRGSMap paramsWrapped = new MRGSMap();
		paramsWrapped.put(KEY_GET, params);
		paramsWrapped.put(KEY_POST, retrieveBody(request));

		// return prepared params
		return new MRGSMap(KEY_PARAMS, paramsWrapped);
	}
}
