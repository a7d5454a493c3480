/*
 * Stand-in for the Flurry API, a server whose data can't be had here: a small HTTP server on
 * 127.0.0.1 that answers the app's requests from a data file of sessions (stubs/flurry-api-data.json),
 * computing each answer for startDate to endDate, one "day" entry for each day.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FlurryApiServer {
	private final JsonObject data;
	private final HttpServer server;

	private FlurryApiServer(JsonObject data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static FlurryApiServer start(File dataFile) throws IOException {
		return new FlurryApiServer(JsonParser.parseString(Files.readString(dataFile.toPath())).getAsJsonObject());
	}

	/** The base URL that stands in for https://api.flurry.com. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The form's or query's parameters, decoded. */
	static Map<String, String> form(String encoded) {
		Map<String, String> result = new HashMap<>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			String[] nameValue = pair.split("=", 2);
			result.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : null);
		}
		return result;
	}

	static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		JsonObject app = application(query.get("apiKey"));
		JsonElement result;
		int status = 200;

		if (!data.get("accessCode").getAsString().equals(query.get("apiAccessCode"))) {
			status = 401;
			result = error("101", "Invalid apiAccessCode");
		} else if (path.equals("/appInfo/getAllApplications")) {
			JsonArray apps = new JsonArray();
			for (JsonElement each : data.getAsJsonArray("applications")) {
				JsonObject entry = new JsonObject();
				for (String key : new String[] { "name", "apiKey", "platform", "createdDate" }) {
					entry.add("@" + key, each.getAsJsonObject().get(key));
				}
				apps.add(entry);
			}
			result = new JsonObject();
			result.getAsJsonObject().add("application", oneOrList(apps));
		} else if (app == null) {
			status = 400;
			result = error("102", "Invalid apiKey");
		} else {
			LocalDate start = LocalDate.parse(query.get("startDate"));
			LocalDate end = LocalDate.parse(query.get("endDate"));
			List<JsonObject> sessions = sessions(app);
			if (path.startsWith("/appMetrics/")) {
				result = metric(path.substring("/appMetrics/".length()), sessions, start, end);
			} else if (path.equals("/eventMetrics/Summary")) {
				result = summary(sessions, start, end);
			} else if (path.equals("/eventMetrics/Event")) {
				result = event(query.get("eventName"), sessions, start, end);
			} else {
				result = null;
			}
			if (result == null) {
				status = 404;
				result = error("103", "Unknown request " + path);
			}
		}
		answer(exchange, status, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static JsonObject error(String code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		return error;
	}

	/** A list of one is answered as a plain object, as Flurry does. */
	private static JsonElement oneOrList(JsonArray list) {
		return list.size() == 1 ? list.get(0) : list;
	}

	private JsonObject application(String apiKey) {
		for (JsonElement each : data.getAsJsonArray("applications")) {
			if (each.getAsJsonObject().get("apiKey").getAsString().equals(apiKey)) {
				return each.getAsJsonObject();
			}
		}
		return null;
	}

	/** The application's sessions, each given its "date" from its "day" (days before today). */
	private static List<JsonObject> sessions(JsonObject app) {
		// Dates are counted back from the day of the request in the machine's time zone, so the
		// data file's sessions always fall in recent days, whereas the real service reports the
		// days on which sessions actually took place.
		LocalDate today = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.systemDefault()).toLocalDate();
		List<JsonObject> sessions = new ArrayList<>();
		for (JsonElement each : app.getAsJsonArray("sessions")) {
			JsonObject session = each.getAsJsonObject().deepCopy();
			session.addProperty("date", today.minusDays(session.get("day").getAsInt()).toString());
			sessions.add(session);
		}
		return sessions;
	}

	private static List<JsonObject> on(List<JsonObject> sessions, LocalDate day) {
		List<JsonObject> result = new ArrayList<>();
		for (JsonObject session : sessions) {
			if (session.get("date").getAsString().equals(day.toString())) {
				result.add(session);
			}
		}
		return result;
	}

	private static JsonArray events(JsonObject session) {
		return session.has("events") ? session.getAsJsonArray("events") : new JsonArray();
	}

	private static JsonObject metric(String name, List<JsonObject> sessions, LocalDate start, LocalDate end) {
		Map<String, String> firstDays = new HashMap<>();
		for (JsonObject session : sessions) {
			String user = session.get("user").getAsString();
			String date = session.get("date").getAsString();
			if (!firstDays.containsKey(user) || date.compareTo(firstDays.get(user)) < 0) {
				firstDays.put(user, date);
			}
		}

		JsonArray days = new JsonArray();
		for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
			List<JsonObject> daySessions = on(sessions, day);
			Set<String> active = new HashSet<>(), retained = new HashSet<>(), newUsers = new HashSet<>();
			List<Integer> lengths = new ArrayList<>();
			long total = 0;
			for (JsonObject session : daySessions) {
				String user = session.get("user").getAsString();
				active.add(user);
				(firstDays.get(user).equals(day.toString()) ? newUsers : retained).add(user);
				lengths.add(session.get("length").getAsInt());
				total += session.get("length").getAsInt();
			}
			lengths.sort(null);
			int count = lengths.size();
			long value;
			switch (name) {
			case "NewUsers": value = newUsers.size(); break;
			case "ActiveUsers": value = active.size(); break;
			case "RetainedUsers": value = retained.size(); break;
			case "Sessions": value = count; break;
			case "AvgSessionLength": value = count == 0 ? 0 : total / count; break;
			case "MedianSessionLength":
				value = count == 0 ? 0 : (lengths.get((count - 1) / 2) + lengths.get(count / 2)) / 2;
				break;
			default: return null;
			}
			JsonObject entry = new JsonObject();
			entry.addProperty("@date", day.toString());
			entry.addProperty("@value", value);
			days.add(entry);
		}
		JsonObject result = new JsonObject();
		result.addProperty("@metric", name);
		result.add("day", days);
		return result;
	}

	private static JsonObject summary(List<JsonObject> sessions, LocalDate start, LocalDate end) {
		Map<String, int[]> counts = new TreeMap<>();
		for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
			for (JsonObject session : on(sessions, day)) {
				Set<String> inSession = new HashSet<>();
				for (JsonElement event : events(session)) {
					String name = event.getAsJsonObject().get("name").getAsString();
					int[] count = counts.computeIfAbsent(name, k -> new int[2]);
					count[0]++;
					if (inSession.add(name)) {
						count[1]++;
					}
				}
			}
		}
		JsonArray events = new JsonArray();
		for (Map.Entry<String, int[]> count : counts.entrySet()) {
			JsonObject entry = new JsonObject();
			entry.addProperty("@eventName", count.getKey());
			entry.addProperty("@totalCount", count.getValue()[0]);
			entry.addProperty("@totalSessions", count.getValue()[1]);
			events.add(entry);
		}
		JsonObject result = new JsonObject();
		result.add("event", events);
		return result;
	}

	private static JsonObject event(String eventName, List<JsonObject> sessions, LocalDate start, LocalDate end) {
		Map<String, Map<String, Integer>> parameters = new TreeMap<>();
		JsonArray days = new JsonArray();
		for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
			int count = 0, inSessions = 0;
			Set<String> users = new HashSet<>();
			for (JsonObject session : on(sessions, day)) {
				int before = count;
				for (JsonElement each : events(session)) {
					JsonObject event = each.getAsJsonObject();
					if (event.get("name").getAsString().equals(eventName)) {
						count++;
						users.add(session.get("user").getAsString());
						if (event.has("parameters")) {
							for (Map.Entry<String, JsonElement> parameter : event.getAsJsonObject("parameters").entrySet()) {
								parameters.computeIfAbsent(parameter.getKey(), k -> new TreeMap<>())
										.merge(parameter.getValue().getAsString(), 1, Integer::sum);
							}
						}
					}
				}
				inSessions += count > before ? 1 : 0;
			}
			JsonObject entry = new JsonObject();
			entry.addProperty("@date", day.toString());
			entry.addProperty("@totalCount", count);
			entry.addProperty("@totalSessions", inSessions);
			entry.addProperty("@uniqueUsers", users.size());
			days.add(entry);
		}

		JsonArray keys = new JsonArray();
		for (Map.Entry<String, Map<String, Integer>> parameter : parameters.entrySet()) {
			JsonArray values = new JsonArray();
			for (Map.Entry<String, Integer> value : parameter.getValue().entrySet()) {
				JsonObject entry = new JsonObject();
				entry.addProperty("@name", value.getKey());
				entry.addProperty("@totalCount", value.getValue());
				values.add(entry);
			}
			JsonObject key = new JsonObject();
			key.addProperty("@name", parameter.getKey());
			key.add("value", oneOrList(values));
			keys.add(key);
		}
		JsonObject result = new JsonObject();
		result.addProperty("@eventName", eventName);
		result.add("day", days);
		if (keys.size() == 0) {
			result.add("parameters", JsonNull.INSTANCE);
		} else {
			JsonObject parameterKeys = new JsonObject();
			parameterKeys.add("key", oneOrList(keys));
			result.add("parameters", parameterKeys);
		}
		return result;
	}
}
