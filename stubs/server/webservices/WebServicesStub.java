// Stands in for the Google Places (nearbysearch, details, photo) and Directions web services, serving made-up shops from shops.json.
package webservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WebServicesStub {

	static final String		DATA		= "stubs/server/webservices/shops.json";
	/**
	 * Five places per page, where the real Nearby Search returns up to 20 per page.
	 */
	static final int		PAGE_SIZE	= 5;

	private HttpServer		server;
	private JSONArray		shops;

	public static WebServicesStub start() throws IOException {
		WebServicesStub stub = new WebServicesStub();
		try {
			stub.shops = new JSONArray(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		stub.server.createContext("/", stub::handle);
		stub.server.start();
		return stub;
	}

	public String getBase() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * No key parameter is read or checked, unlike the real services, which refuse requests without
	 * a valid API key.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String path = exchange.getRequestURI().getPath();
		int code = 200;
		String type = "application/json; charset=UTF-8";
		byte[] body;
		try {
			if (path.equals("/place/photo")) {
				body = photo(q);
				type = "image/png";
			} else {
				JSONObject json = path.equals("/place/nearbysearch/json") ? nearby(q)
						: path.equals("/place/details/json") ? details(q)
						: path.equals("/directions/json") ? directions(q) : null;
				if (json == null) {
					code = 404;
					json = new JSONObject().put("status", "NOT_FOUND");
				}
				body = json.toString(1).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			// A missing or malformed parameter
			code = path.equals("/place/photo") ? 400 : 200;
			body = ("{\"status\": \"INVALID_REQUEST\", \"error_message\": " + JSONObject.quote(e.toString()) + "}").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Shops of the asked types within radius metres of location, nearest first, a page at a time. */
	private JSONObject nearby(Map<String, String> q) throws Exception {
		int offset = 0;
		if (q.containsKey("pagetoken")) {
			// The token carries the offset and the query it belongs to
			String[] token = new String(Base64.getUrlDecoder().decode(q.get("pagetoken")), StandardCharsets.UTF_8).split("\n");
			offset = Integer.parseInt(token[0]);
			q.put("location", token[1]);
			q.put("radius", token[2]);
			q.put("types", token[3]);
		}
		double[] at = point(q.get("location"));
		double radius = Double.parseDouble(q.get("radius"));
		List<String> types = Arrays.asList(q.getOrDefault("types", "").split("\\|"));
		List<JSONObject> found = new ArrayList<>();
		for (int i = 0; i < shops.length(); i++) {
			JSONObject shop = shops.getJSONObject(i);
			boolean ofType = q.get("types") == null;
			for (int j = 0; j < shop.getJSONArray("types").length(); j++) {
				ofType |= types.contains(shop.getJSONArray("types").getString(j));
			}
			if (ofType && distance(at[0], at[1], shop.getDouble("lat"), shop.getDouble("lng")) <= radius) {
				found.add(shop);
			}
		}
		// Results are always ordered by distance; the real search ranks by prominence unless
		// rankby=distance is given, and this stub ignores rankby.
		found.sort((a, b) -> Double.compare(distance(at[0], at[1], a.optDouble("lat"), a.optDouble("lng")),
				distance(at[0], at[1], b.optDouble("lat"), b.optDouble("lng"))));
		JSONArray results = new JSONArray();
		for (int i = offset; i < Math.min(offset + PAGE_SIZE, found.size()); i++) {
			results.put(place(found.get(i)));
		}
		JSONObject json = new JSONObject().put("html_attributions", new JSONArray()).put("results", results)
				.put("status", found.isEmpty() ? "ZERO_RESULTS" : offset >= found.size() ? "INVALID_REQUEST" : "OK");
		if (offset + PAGE_SIZE < found.size()) {
			String token = (offset + PAGE_SIZE) + "\n" + q.get("location") + "\n" + q.get("radius") + "\n" + q.getOrDefault("types", "");
			json.put("next_page_token", Base64.getUrlEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
		}
		return json;
	}

	private JSONObject place(JSONObject shop) throws Exception {
		return new JSONObject().put("id", shop.getString("id")).put("place_id", shop.getString("id"))
				.put("reference", "ref-" + shop.getString("id")).put("name", shop.getString("name"))
				.put("vicinity", shop.getString("vicinity")).put("types", shop.getJSONArray("types"))
				.put("geometry", new JSONObject().put("location", location(shop.getDouble("lat"), shop.getDouble("lng"))));
	}

	/** The referenced shop with whichever of phone, website, rating, hours, reviews and photos it has. */
	private JSONObject details(Map<String, String> q) throws Exception {
		// Only reference is accepted; the real Details service also looks places up by place ID.
		String reference = q.get("reference");
		if (reference == null) {
			return new JSONObject().put("status", "INVALID_REQUEST");
		}
		for (int i = 0; i < shops.length(); i++) {
			JSONObject shop = shops.getJSONObject(i);
			if (reference.equals("ref-" + shop.getString("id"))) {
				JSONObject result = place(shop);
				for (String key : new String[] { "formatted_phone_number", "website", "rating", "opening_hours", "reviews" }) {
					result.putOpt(key, shop.opt(key));
				}
				JSONArray refs = shop.optJSONArray("photos"), photos = new JSONArray();
				for (int j = 0; refs != null && j < refs.length(); j++) {
					photos.put(new JSONObject().put("photo_reference", refs.getString(j)).put("width", 1600)
							.put("height", 1200).put("html_attributions", new JSONArray()));
				}
				if (photos.length() > 0) {
					result.put("photos", photos);
				}
				return new JSONObject().put("html_attributions", new JSONArray()).put("result", result).put("status", "OK");
			}
		}
		return new JSONObject().put("status", "NOT_FOUND");
	}

	/** A solid PNG maxwidth wide and 3/4 as high, its colour taken from the reference. */
	private byte[] photo(Map<String, String> q) throws Exception {
		// maxwidth is required and maxheight ignored here, while the real service accepts either;
		// the 1600-pixel cap matches it.
		int width = Math.min(1600, Integer.parseInt(q.get("maxwidth")));
		BufferedImage image = new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(q.get("photoreference").hashCode() & 0xffffff));
		graphics.fillRect(0, 0, width, image.getHeight());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** One leg of two steps: along the meridian to the destination's latitude, then along the parallel. */
	private JSONObject directions(Map<String, String> q) throws Exception {
		String mode = q.getOrDefault("mode", "driving");
		// Bicycling and transit are refused with INVALID_REQUEST, though the real service supports
		// both modes.
		if (q.get("origin") == null || q.get("destination") == null || !mode.matches("walking|driving")) {
			return new JSONObject().put("routes", new JSONArray()).put("status", "INVALID_REQUEST");
		}
		double[] from = point(q.get("origin")), to = point(q.get("destination"));
		double[][] points = { from, { to[0], from[1] }, to };
		double speed = (mode.equals("walking") ? 5 : 30) / 3.6;
		JSONArray steps = new JSONArray();
		double total = 0;
		for (int i = 0; i < 2; i++) {
			double metres = distance(points[i][0], points[i][1], points[i + 1][0], points[i + 1][1]);
			if (metres < 0.5) {
				continue;
			}
			String heading = i == 0 ? (to[0] > from[0] ? "north" : "south") : (to[1] > from[1] ? "east" : "west");
			String instruction = steps.length() == 0 ? "Head <b>" + heading + "</b>"
					: "Turn <b>" + ((to[0] > from[0]) == (to[1] > from[1]) ? "right" : "left") + "</b> to head <b>" + heading + "</b>";
			steps.put(new JSONObject().put("distance", distance(metres)).put("duration", duration(metres / speed))
					.put("start_location", location(points[i][0], points[i][1]))
					.put("end_location", location(points[i + 1][0], points[i + 1][1]))
					.put("html_instructions", instruction).put("travel_mode", mode.toUpperCase(Locale.US))
					.put("polyline", new JSONObject().put("points", encode(points[i], points[i + 1]))));
			total += metres;
		}
		JSONObject leg = new JSONObject().put("distance", distance(total)).put("duration", duration(total / speed))
				.put("start_address", address(from)).put("end_address", address(to))
				.put("start_location", location(from[0], from[1])).put("end_location", location(to[0], to[1]))
				.put("steps", steps);
		JSONArray warnings = new JSONArray();
		if (mode.equals("walking")) {
			warnings.put("Walking directions are in beta. Use caution – This route may be missing sidewalks or pedestrian paths.");
		}
		JSONObject route = new JSONObject().put("summary", "").put("legs", new JSONArray().put(leg)).put("warnings", warnings)
				.put("copyrights", "Map data: made-up").put("overview_polyline", new JSONObject().put("points", encode(points)));
		return new JSONObject().put("routes", new JSONArray().put(route)).put("status", "OK");
	}

	private static double[] point(String latLng) {
		String[] parts = latLng.split(",");
		return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
	}

	private static JSONObject location(double lat, double lng) throws Exception {
		return new JSONObject().put("lat", lat).put("lng", lng);
	}

	private static String address(double[] point) {
		// Coordinates stand in for the street address the real service returns.
		return String.format(Locale.US, "Near %.6f, %.6f", point[0], point[1]);
	}

	/** Haversine distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** "250 m" below 300 m, else "0.3 km". */
	private static JSONObject distance(double metres) throws Exception {
		long value = Math.round(metres);
		String text = value < 300 ? value + " m" : String.format(Locale.US, "%.1f km", metres / 1000);
		return new JSONObject().put("text", text).put("value", value);
	}

	/** "1 min", "4 mins", "1 hour 5 mins". */
	private static JSONObject duration(double seconds) throws Exception {
		long minutes = Math.max(1, Math.round(seconds / 60)), hours = minutes / 60;
		String text = (hours > 0 ? hours + (hours == 1 ? " hour " : " hours ") : "") + (minutes % 60) + (minutes % 60 == 1 ? " min" : " mins");
		text = text.replace(" 0 mins", "");
		return new JSONObject().put("text", text).put("value", Math.round(seconds));
	}

	/** The standard encoded polyline of the points (1E-5 degrees, zigzag, 5-bit chunks). */
	private static String encode(double[]... points) {
		StringBuilder encoded = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] point : points) {
			long lat = Math.round(point[0] * 1E5), lng = Math.round(point[1] * 1E5);
			for (long delta : new long[] { lat - lastLat, lng - lastLng }) {
				long value = delta < 0 ? ~(delta << 1) : delta << 1;
				for (; value >= 0x20; value >>= 5) {
					encoded.append((char) ((0x20 | (value & 0x1f)) + 63));
				}
				encoded.append((char) (value + 63));
			}
			lastLat = lat;
			lastLng = lng;
		}
		return encoded.toString();
	}
}
