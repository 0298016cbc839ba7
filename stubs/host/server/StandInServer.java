/*
 * Stand-in for the two outside servers the app asks, which can't be had here, on 127.0.0.1 port 80
 * (stubs/hosts points their names at it):
 * - POST /glm/mmap: the cell location lookup. It reads the request as CellTracker.writeMmapRequest
 *   lays it out, finds the cell in stubs/cells.csv and answers as CellTracker.readMmapResponse
 *   reads it: status 0 with latitude, longitude (millionths of a degree) and range, or status 1.
 * - any other path: the address echo, the caller's address as text ending in a newline.
 * Run it alone with: java stubs/host/server/StandInServer.java
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInServer {

	private static HttpServer http;

	public static void main(String[] args) throws IOException {
		start();
	}

	/** Starts the server once; a port already bound is taken to be this server run elsewhere. */
	public static synchronized void start() throws IOException {
		if (http != null) {
			return;
		}
		Map<String, int[]> cells = new HashMap<>();
		List<String> lines = Files.readAllLines(Paths.get("stubs/cells.csv"));
		for (String line : lines.subList(1, lines.size())) {
			String[] f = line.split(",");
			cells.put(f[0] + "," + f[1] + "," + f[2] + "," + f[3], new int[] {
					Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]) });
		}
		try {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		} catch (BindException e) {
			return;
		}
		http.createContext("/glm/mmap", exchange -> lookup(exchange, cells));
		http.createContext("/", StandInServer::echo);
		http.start();
	}

	private static void lookup(HttpExchange exchange, Map<String, int[]> cells) throws IOException {
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		short header = in.readShort();
		in.readLong();
		for (int i = 0; i < 4; i++) {
			in.readUTF();
		}
		byte requestCode = in.readByte();
		in.readInt();
		in.readInt();
		in.readInt(); // radio type
		in.readUTF();
		int cellId = in.readInt();
		int lac = in.readInt();
		int mnc = in.readInt();
		int mcc = in.readInt();
		int[] cell = cells.get(mcc + "," + mnc + "," + lac + "," + cellId);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeShort(header);
		out.writeByte(requestCode);
		out.writeInt(cell == null ? 1 : 0);
		if (cell != null) {
			for (int value : cell) {
				out.writeInt(value);
			}
		}
		send(exchange, body.toByteArray());
	}

	private static void echo(HttpExchange exchange) throws IOException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		send(exchange, (address + "\n").getBytes(StandardCharsets.US_ASCII));
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
