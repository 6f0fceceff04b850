/*
 * Serves a JSON request protocol over six loopback listeners: plain and TLS HTTP POST,
 * newline-delimited TCP and SSL sockets, and ws and wss. All six pass each request to the
 * synchronized handle, which parses {CID, SN, SID, PL} and rejects an unknown SID with RC -1
 * unless the CID is LOGIN. It then lets answer pick a case by CID, replying RC 1 on success and RC
 * -2 with the exception text on any failure. Devices, family groups, stamped lists and logged-in
 * sessions live only in static maps, and each answered request gets a stamp one above lastTS or
 * the current millisecond, whichever is larger. Relayed messages are kept as offline messages and
 * pushed to the other open sessions of the named EIDs; a session is dropped from online when its
 * line or socket closes.
 */
package gateway;

import static com.evdevan.sdk.service.EvdeVanNetService.*;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import dx.client.impl.ssl.SslClientContextFactory;
import dx.client.tool.CliCfg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

/**
 * A stand-in for the service gateway, which can't be had here: plain and in memory, on loopback.
 * It serves the six protocols at CliCfg's addresses (TCP and SSL lines, HTTP and HTTPS POST, ws
 * and wss) through one handler, and its TLS ports use stubs/gateway.jks (password "gateway").
 * Start: java gateway.Gateway, in the folder of cli.cfg.
 */
public class Gateway {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	/** A stand-in for an outside weather service: its own small table, by base station (bts). */
	static final Map<String, String> WEATHER = Map.of("460,0,9520,3721", "Beijing, sunny, 5C", "460,1,4180,2305", "Shanghai, cloudy, 12C");
	/** Devices by EID and family groups by GID. */
	static final Map<String, JSONObject> records = new HashMap<>();
	static final Map<String, JSONArray> lists = new HashMap<>();
	static final Map<String, String> sidEids = new HashMap<>(), serialEids = new HashMap<>();
	/** The open ws and TCP sessions, each with the EID that logged in on it. */
	static final Map<Consumer<String>, String> online = new HashMap<>();
	static long lastTS;

	public static void main(String[] args) throws Exception {
		CliCfg.loadConfig();
		start();
		System.out.println("Gateway stand-in on " + CliCfg.http + " " + CliCfg.https + " " + CliCfg.ws + " " + CliCfg.wss + " " + CliCfg.tcp + " " + CliCfg.ssl);
	}

	interface Job {
		void run() throws Exception;
	}

	static void thread(Job job) {
		new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	static int port(String address) {
		return Integer.parseInt(address.replaceAll(".*:(\\d+).*", "$1"));
	}

	/** Opens all six protocols at the ports of CliCfg's addresses. */
	public static void start() throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(SslClientContextFactory.load("stubs/gateway.jks", "gateway"), "gateway".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(LOOPBACK, port(CliCfg.https)), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : new HttpServer[] {HttpServer.create(new InetSocketAddress(LOOPBACK, port(CliCfg.http)), 0), https}) {
			server.createContext("/", exchange -> {
				byte[] reply = handle(new String(exchange.getRequestBody().readAllBytes(), UTF_8), null).getBytes(UTF_8);
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			});
			server.start();
		}
		lines(new ServerSocket(port(CliCfg.tcp), 50, LOOPBACK));
		lines(tls.getServerSocketFactory().createServerSocket(port(CliCfg.ssl), 50, LOOPBACK));
		webSockets(tls);
	}

	static void lines(ServerSocket server) {
		thread(() -> {
			while (true) {
				Socket socket = server.accept();
				thread(() -> {
					PrintWriter out = new PrintWriter(socket.getOutputStream(), true, UTF_8);
					Consumer<String> session = out::println;
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
					try (socket) {
						for (String line = in.readLine(); line != null; line = in.readLine()) {
							session.accept(handle(line, session));
						}
					} finally {
						leave(session);
					}
				});
			}
		});
	}

	/** ws and wss on Jetty's WebSocket server; each connection is a session of its own. */
	static void webSockets(SSLContext tls) throws Exception {
		Server server = new Server();
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setSslContext(tls);
		ServerConnector ws = new ServerConnector(server), wss = new ServerConnector(server, ssl);
		ws.setPort(port(CliCfg.ws));
		wss.setPort(port(CliCfg.wss));
		for (ServerConnector connector : new ServerConnector[] {ws, wss}) {
			connector.setHost(LOOPBACK.getHostAddress());
			server.addConnector(connector);
		}
		server.setHandler(WebSocketUpgradeHandler.from(server, container -> {
			container.setIdleTimeout(Duration.ZERO); // sessions stay open while idle
			container.addMapping("/", (request, response, callback) -> new WebSocketSession());
		}));
		server.start();
	}

	/** One ws or wss connection; Jetty calls it, so it is public. */
	public static class WebSocketSession extends Session.Listener.AbstractAutoDemanding {
		final Consumer<String> session = text -> getSession().sendText(text, Callback.NOOP);

		@Override
		public void onWebSocketText(String message) {
			session.accept(handle(message, session));
		}

		@Override
		public void onWebSocketClose(int statusCode, String reason) {
			leave(session);
		}
	}

	static synchronized void leave(Consumer<String> session) {
		online.remove(session);
	}

	static JSONObject obj(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}

	static JSONArray list(Object id, String kind) {
		return lists.computeIfAbsent(id + "/" + kind, k -> new JSONArray());
	}

	/** Whether the entry was stored after the time stamp ts (always for null). */
	static boolean newer(Object entry, Object ts) {
		return ts == null || ((Number) ((JSONObject) entry).get("TS")).longValue() > Long.parseLong(ts.toString());
	}

	/** The entries of a list stored after the time stamp ts (all of them for null). */
	static JSONArray since(JSONArray entries, Object ts) {
		JSONArray newer = new JSONArray();
		for (Object entry : entries) {
			if (newer(entry, ts)) {
				newer.add(entry);
			}
		}
		return newer;
	}

	/** Appends the PL, stamped with ts, to the list; the reply says how many it holds. */
	static JSONObject append(JSONArray entries, JSONObject pl, long ts) {
		pl.put("TS", ts);
		entries.add(pl);
		return obj("count", entries.size());
	}

	/** Answers one request {CID, SN, SID, PL} from a ws or TCP session, or from HTTP (session null). */
	static synchronized String handle(String text, Consumer<String> session) {
		JSONObject reply = new JSONObject();
		try {
			JSONObject request = (JSONObject) JSONValue.parseWithException(text);
			reply.put("CID", request.get("CID"));
			reply.put("SN", request.get("SN"));
			int cid = ((Number) request.get("CID")).intValue();
			String eid = sidEids.get(request.get("SID"));
			if (cid != LOGIN && eid == null) {
				reply.put("RC", -1);
				reply.put("PL", obj("error", "unknown SID"));
			} else {
				reply.put("PL", answer(cid, request, eid, session, reply));
				reply.put("RC", 1);
			}
		} catch (Exception e) {
			reply.put("RC", -2);
			reply.put("PL", obj("error", e.toString()));
		}
		return reply.toJSONString();
	}

	static JSONObject answer(int cid, JSONObject request, String eid, Consumer<String> session, JSONObject reply) {
		JSONObject pl = (JSONObject) request.get("PL");
		long ts = lastTS = Math.max(lastTS + 1, System.currentTimeMillis());
		// the EID or GID that the PL names, else the sender's EID
		Object id = pl.get("EID") != null ? pl.get("EID") : pl.get("GID") != null ? pl.get("GID") : eid;
		JSONObject record = records.get(id);
		switch (cid) {
			case LOGIN: {
				String device = serialEids.computeIfAbsent((String) pl.get("serial"), serial -> {
					String newEid = "E" + records.size(), gid = "G" + records.size();
					records.put(newEid, obj("EID", newEid, "GID", gid, "bind", false, "attr", new JSONObject(), "map", new JSONObject()));
					records.put(gid, obj("GID", gid, "members", new JSONArray().appendElement(newEid), "map", new JSONObject()));
					return newEid;
				});
				String sid = UUID.randomUUID().toString();
				sidEids.put(sid, device);
				if (session != null) {
					online.put(session, device);
				}
				reply.put("SID", sid);
				return obj("SID", sid, "EID", device, "GID", records.get(device).get("GID"), "bind", records.get(device).get("bind"));
			}
			case DEVICE_INFO:
			case DEVICE_INFO_AND_HEAD_IMAGE:
				return obj("EID", id, "GID", record.get("GID"), "bind", record.get("bind"), "attr", record.get("attr"),
						"head", cid == DEVICE_INFO ? null : record.get("head"));
			case SET_DEVICE_ATTRIBUTE:
			case DEVICE_SIM_CHANGE:
				((JSONObject) record.get("attr")).putAll((JSONObject) pl.get("attr"));
				return obj("EID", id, "attr", record.get("attr"));
			case SET_HEAD_IMAGE:
				record.put("head", pl.get("head"));
			case GET_HEAD_IMAGE:
				return obj("EID", id, "head", record.get("head"));
			case GROUP_INFO:
				return obj("GID", pl.get("GID"), "members", records.get(pl.get("GID")).get("members"));
			case CONTACTS: {
				JSONArray contacts = list(id, "contacts");
				if (pl.get("sync") != null) {
					for (Object contact : (List<?>) pl.get("sync")) {
						contacts.add(obj("TS", ts, "contact", contact));
					}
				}
				return obj("EID", id, "contacts", since(contacts, pl.get("lastTS")));
			}
			case SET_MAP_VALUE: {
				List<?> keys = (List<?>) pl.get("keys"), values = (List<?>) pl.get("values");
				for (int i = 0; i < keys.size(); i++) {
					((JSONObject) record.get("map")).put((String) keys.get(i), obj("value", values.get(i), "TS", ts));
				}
				return obj("count", keys.size());
			}
			case GET_MAP_VALUE: {
				// the EID's own value, else its family group's
				JSONObject own = (JSONObject) record.get("map"), group = (JSONObject) records.get(record.get("GID")).get("map");
				JSONObject values = new JSONObject();
				for (Object key : (List<?>) pl.get("keys")) {
					JSONObject entry = (JSONObject) (own.containsKey(key) ? own.get(key) : group.get(key));
					if (entry != null && newer(entry, pl.get("updateTime"))) {
						values.put((String) key, entry.get("value"));
					}
				}
				return values;
			}
			case UPLOAD_IMAGE:
			case UPLOAD_VIDEO:
				return append(list(pl.get("GID"), "media"), pl, ts);
			case DOWNLOAD_LIST:
				return obj("list", since(list(pl.get("GID"), "media"), pl.get("lastTS")));
			case TRACE_DATA:
			case LOCATION:
			case CURRENT_LOCATION:
			case CALL_LOG:
			case SCAN_BLUETOOTH_ADDRESS:
			case EFENCE_STATUS:
			case NOTICE:
			case DOWNLOAD_MSG_OPERATION:
				return append(list(eid, "report" + cid), pl, ts);
			case TRACK_STATUS: {
				JSONArray trace = list(id, "report" + TRACE_DATA);
				return obj("EID", id, "count", trace.size(), "last", trace.isEmpty() ? null : trace.get(trace.size() - 1));
			}
			case STEPS_RANK:
			case PET_RANK: {
				JSONArray rank = new JSONArray();
				for (JSONObject device : records.values()) {
					JSONObject entry = (JSONObject) ((JSONObject) device.get("map")).get(pl.get("key"));
					if (device.containsKey("EID") && entry != null) {
						rank.add(obj("EID", device.get("EID"), "value", entry.get("value")));
					}
				}
				rank.sort(Comparator.comparingDouble(o -> -Double.parseDouble(((JSONObject) o).get("value").toString())));
				return obj("key", pl.get("key"), "rank", rank);
			}
			case WEATHER_INFO:
				return obj("bts", pl.get("bts"), "weather", Objects.requireNonNull(WEATHER.get(pl.get("bts")), "no weather for this bts"));
			case OFFLINE_MESSAGE: {
				JSONArray kept = new JSONArray();
				for (Object message : list(id, "offline")) {
					if (pl.get("endkey") == null || ((Number) ((JSONObject) message).get("TS")).longValue() < Long.parseLong(pl.get("endkey").toString())) {
						kept.add(message);
					}
				}
				return obj("EID", id, "messages", kept.subList(Math.max(0, kept.size() - ((Number) pl.get("size")).intValue()), kept.size()));
			}
			case BIND_RESULT:
				if (((Number) pl.get("RC")).intValue() == 1) {
					JSONArray members = (JSONArray) records.get(records.get(eid).get("GID")).get("members");
					for (Object asker : (List<?>) pl.get("to")) {
						if (!members.contains(asker)) {
							members.add(asker);
						}
					}
					records.get(eid).put("bind", true);
				}
				return obj("bind", records.get(eid).get("bind"), "relayed", relay(request, eid, session, ts));
			case VERIFY_CODE:
			case BIND_REQUEST:
			case DEVICE_NOTICE:
			case E2E_MESSAGE:
			case BYTE_MESSAGE:
			case JSON_MESSAGE:
				return obj("relayed", relay(request, eid, session, ts));
			default:
				throw new IllegalArgumentException("unknown CID " + cid);
		}
	}

	/**
	 * Sends the message to every open session of the EIDs and GIDs in its PL's "to" but the
	 * sender's own, and keeps it as those EIDs' offline messages. Returns how many EIDs it names.
	 */
	static int relay(JSONObject request, String from, Consumer<String> session, long ts) {
		JSONObject pl = (JSONObject) request.get("PL");
		JSONObject message = obj("CID", request.get("CID"), "SN", request.get("SN"), "EID", from, "PL", pl, "TS", ts);
		Set<Object> eids = new LinkedHashSet<>();
		for (Object id : (List<?>) pl.get("to")) {
			JSONObject group = records.get(id);
			if (group != null && group.containsKey("members")) {
				eids.addAll((List<?>) group.get("members"));
			} else {
				eids.add(id);
			}
		}
		for (Object eid : eids) {
			list(eid, "offline").add(message);
		}
		online.forEach((other, eid) -> {
			if (other != session && eids.contains(eid)) {
				other.accept(message.toJSONString());
			}
		});
		return eids.size();
	}
}
