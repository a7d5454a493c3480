/*
 * Stand-in for the Google Chart API, a renderer that is not rebuilt here: at the chart path it
 * answers the POSTed parameters with a PNG of the size chs asks for (width x height), on which
 * chd's first series is drawn as plain bars in chco's first colour.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

public class ChartApiServer {
	private final HttpServer server;

	private ChartApiServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/chart", this::handle);
		server.start();
	}

	public static ChartApiServer start() throws IOException {
		return new ChartApiServer();
	}

	/** The URL that stands in for the Google Chart API's. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/chart";
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = FlurryApiServer.form(
				new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String[] size = params.getOrDefault("chs", "1x1").split("x");
		int width = Math.max(1, Integer.parseInt(size[0]));
		int height = Math.max(1, Integer.parseInt(size[1]));
		String[] values = params.getOrDefault("chd", "t:").substring(2).split("\\|")[0].split(",");
		String colour = params.getOrDefault("chco", "000000").split(",")[0];

		// Bars scale to the largest value (at least 1). The real API reads text data as 0 to 100
		// unless chds sets another range.
		double max = 1;
		for (String value : values) {
			max = Math.max(max, number(value));
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(Integer.parseInt(colour, 16)));
		int barWidth = Math.max(1, width / values.length);
		for (int i = 0; i < values.length; i++) {
			int barHeight = (int) Math.round(number(values[i]) / max * height);
			graphics.fillRect(i * barWidth, height - barHeight, Math.max(1, barWidth - 1), barHeight);
		}
		graphics.dispose();

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		FlurryApiServer.answer(exchange, 200, "image/png", png.toByteArray());
	}

	private static double number(String value) {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
