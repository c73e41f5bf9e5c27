/*
 * Stand-in for the shop's server: the app posts a form (IF, DEVID, ...) to the URL that the shop's QR code
 * names and gets a JSON object of strings back, computed from what was sent and what this server holds in
 * memory (customers per store, their passwords and push tokens). It listens on 127.0.0.1 only.
 * Run: java stubs/server/shop/ShopServer.java [port]   (QR code: http://127.0.0.1:PORT/?store=NAME)
 */
package shop;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs a loopback HTTP server that answers the shop app's form posts with flat JSON objects of
 * strings, keeping all customer state in memory. Each request goes from the body to parse, then to
 * answer, which decides the reply, then to json, which writes the response. REGIST is the only
 * request that needs no login: it takes the store from the QR URL and returns the customer number
 * and password. Every other request must send STORE, CUST and PASS matching a registered customer.
 * The app therefore has to register before NOTIFY, MSGW, COUPON or CUST can succeed.
 */
public class ShopServer {

	/**
	 * One record per registered device in a store: cust never changes once assigned, pass is
	 * replaced on every REGIST, and token stays null until a NOTIFY arrives.
	 */
	static class Customer {
		String cust;
		String pass;
		String token;
	}

	/** 店舗ごとの顧客（端末ID → 顧客） */
	private final Map<String, Map<String, Customer>> mStores = new HashMap<>();

	private final SecureRandom mRandom = new SecureRandom();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("QR: http://127.0.0.1:" + server.getAddress().getPort() + "/?store=001");
	}

	/** port 0: 空いているポート */
	public static HttpServer start(int port) throws IOException {
		ShopServer shop = new ShopServer();
		// Binding to the loopback address keeps the server unreachable from other hosts, and a
		// backlog of 0 leaves the queue length to the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			// The request method and path are ignored and the body is always read as a form, so
			// errors come back with status 200 as well, with RESULT set to ERROR.
			byte[] body = json(shop.answer(parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8)))).getBytes(UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	synchronized Map<String, String> answer(Map<String, String> form) {
		String type = form.getOrDefault("IF", "");
		String store = form.get("STORE");
		Map<String, String> res = new LinkedHashMap<>();
		Customer c = null;
		if (type.equals("REGIST")) {
			store = storeOf(form.getOrDefault("QR", ""));
			if (store == null || store.isEmpty()) {
				return error("このQRコードはお店のものではありません。");
			}
			Map<String, Customer> customers = mStores.computeIfAbsent(store, k -> new LinkedHashMap<>());
			c = customers.get(form.get("DEVID"));
			if (c == null) {
				c = new Customer();
				// Numbers count up from the store's customer count, so the third device in a store
				// gets "000003".
				c.cust = String.format("%06d", customers.size() + 1);
				customers.put(form.get("DEVID"), c);
			}
			// A repeat REGIST from the same DEVID keeps the customer number but issues a new
			// password, so the old one stops matching.
			c.pass = new BigInteger(64, mRandom).toString(36);
			res.put("STORE", store);
			res.put("CUST", c.cust);
			res.put("PASS", c.pass);
		} else {
			// An unknown or missing STORE gives an empty map, so the lookup falls through to the
			// error below.
			for (Customer each : mStores.getOrDefault(store, Map.of()).values()) {
				if (each.cust.equals(form.get("CUST")) && each.pass.equals(form.get("PASS"))) {
					c = each;
				}
			}
			if (c == null) {
				return error("会員情報を確認できません。QRコードを読み取り直してください。");
			}
		}
		// Login is settled before this switch, so an unknown IF from a valid customer still
		// reaches the default branch.
		switch (type) {
			case "REGIST":
				break;
			case "NOTIFY":
				c.token = form.get("TOKEN");
				break;
			case "MSGW":
				res.put("HTML_DATA", page("お知らせ", "<p>" + store + "店からのお知らせです。</p><p>プッシュ通知: "
						+ (c.token != null ? "受け取る" : "受け取らない") + "</p>"));
				break;
			case "COUPON":
				res.put("HTML_DATA", page("クーポン", "<p>会員番号 " + c.cust + " さま限定 10%OFF</p>"
						+ "<a href=\"https://example.com/" + store + "\">お店のページ</a> <a href=\"tel:0000000000\">お店に電話する</a>"));
				break;
			case "CUST":
				res.put("HTML_DATA", page("会員証", "<div id=\"app_bright\" data-val=\"1\">" + store + " 会員番号 " + c.cust + "</div>"));
				break;
			default:
				return error("不明な要求です: " + type);
		}
		// LinkedHashMap keeps insertion order, so RESULT is written after the fields set above.
		res.put("RESULT", "SUCCESS");
		return res;
	}

	private static Map<String, String> error(String message) {
		return Map.of("RESULT", "ERROR", "MESSAGE", message);
	}

	private static String page(String title, String body) {
		return "<html><body><h1>" + title + "</h1>" + body + "</body></html>";
	}

	private static String storeOf(String qr) {
		try {
			String query = new URI(qr).getRawQuery();
			return query == null ? null : parse(query).get("store");
		} catch (URISyntaxException e) {
			return null;
		}
	}

	static Map<String, String> parse(String form) {
		Map<String, String> map = new HashMap<>();
		for (String pair : form.split("&")) {
			int i = pair.indexOf('=');
			// Pairs with no '=' or an empty name are skipped, and the value is everything after
			// the first '=', so "a=b=c" maps a to "b=c". A repeated key keeps its last value.
			if (i > 0) {
				map.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
			}
		}
		return map;
	}

	static String json(Map<String, String> map) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> e : map.entrySet()) {
			sb.append(sb.length() > 1 ? "," : "").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
		}
		return sb.append('}').toString();
	}

	private static String quote(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}
}
