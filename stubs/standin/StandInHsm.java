/*
 * Stand-in HSM device and key service, not a real one: a small server on a loopback port for the
 * example and the tests. It keeps many connections open and answers requests one after another on
 * each. Over TCP (or TLS, when handed a TLS server socket) a frame is a 2-byte big-endian length
 * head and a body; in HTTP mode each request is an HTTP/1.1 POST whose body is the command.
 *
 * Replies are a 2-character status and data computed from the command: "SN" gives "00" and the
 * serial, "CL" gives the cluster list as JSON (when one is set), any other command (the heartbeat
 * "NC" among them) gives "00" and the command. With credentials set it checks signed requests the
 * way a key management service or a sign server would, recomputing the MAC or signature with its
 * own copy of the credentials: a match gives "00" and the content, a mismatch "41" and a reason.
 *
 * Run: java standin.StandInHsm <port> <serial>
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

public class StandInHsm implements Closeable
{
	private static final String FAILED = "41";

	private final ServerSocket server;
	private final String serial;
	private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();
	private volatile boolean http;
	private volatile String appId, ak, sk, sysname, signkey, clusterList;

	/** Starts listening on 127.0.0.1 at port (0 picks a free port). */
	public StandInHsm(int port, String serial) throws IOException
	{
		this("127.0.0.1", port, serial);
	}

	/** Starts listening on a loopback address (127.x.y.z) at port (0 picks a free port). */
	public StandInHsm(String host, int port, String serial) throws IOException
	{
		this(new ServerSocket(port, 100, InetAddress.getByName(host)), serial);
	}

	/** Serves on the socket given, for instance a TLS server socket. */
	public StandInHsm(ServerSocket server, String serial)
	{
		this.server = server;
		this.serial = serial;
		Thread t = new Thread(this::acceptLoop, "stand-in-hsm-" + getPort());
		t.setDaemon(true);
		t.start();
	}

	/** Speaks HTTP instead of length-headed frames. */
	public StandInHsm http()
	{
		http = true;
		return this;
	}

	/** Key management service credentials: KMS and TASKMS requests are checked with them. */
	public StandInHsm kms(String appId, String ak, String sk)
	{
		this.appId = appId;
		this.ak = ak;
		this.sk = sk;
		return this;
	}

	/** Sign server credentials. */
	public StandInHsm signServer(String sysname, String signkey)
	{
		this.sysname = sysname;
		this.signkey = signkey;
		return this;
	}

	/** The JSON answered to the cluster-list command. */
	public void setClusterList(String json)
	{
		this.clusterList = json;
	}

	public String getHost()
	{
		return server.getInetAddress().getHostAddress();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	/** Connections open now. */
	public int connectionCount()
	{
		return connections.size();
	}

	private void acceptLoop()
	{
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				connections.add(s);
				Thread t = new Thread(() -> serve(s), "stand-in-conn-" + getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket s)
	{
		try (Socket sock = s) {
			InputStream in = new BufferedInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			while (true) {
				if (http)
					serveHttp(in, out);
				else
					serveFrame(new DataInputStream(in), out);
			}
		} catch (EOFException e) {
			// the client closed the connection
		} catch (IOException e) {
			// the connection broke or the stand-in stopped
		} finally {
			connections.remove(s);
		}
	}

	private void serveFrame(DataInputStream in, OutputStream out) throws IOException
	{
		byte[] body = new byte[in.readUnsignedShort()];
		in.readFully(body);
		byte[] reply = answer(text(body)).getBytes(StandardCharsets.ISO_8859_1);
		out.write(new byte[] { (byte) (reply.length >> 8), (byte) reply.length });
		out.write(reply);
		out.flush();
	}

	private void serveHttp(InputStream in, OutputStream out) throws IOException
	{
		String requestLine = line(in);
		if (requestLine == null)
			throw new EOFException();
		Map<String, String> headers = new HashMap<String, String>();
		for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
			int colon = h.indexOf(':');
			if (colon > 0)
				headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
		}
		byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
		new DataInputStream(in).readFully(body);
		String reply = headers.containsKey("appid") ? checkHttpKms(headers, text(body)) : answer(text(body));
		byte[] data = reply.getBytes(StandardCharsets.ISO_8859_1);
		StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n");
		if ("chunked".equalsIgnoreCase(headers.get("x-reply"))) {
			// two chunks, so the client has to join them
			int half = data.length / 2;
			out.write((head + "Transfer-Encoding: chunked\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write((Integer.toHexString(half) + "\r\n" + reply.substring(0, half) + "\r\n"
					+ Integer.toHexString(data.length - half) + "\r\n" + reply.substring(half) + "\r\n0\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
		} else {
			out.write((head + "Content-Length: " + data.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(data);
		}
		out.flush();
	}

	private static String line(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			if (c != '\r')
				b.write(c);
		return c < 0 && b.size() == 0 ? null : b.toString("ISO-8859-1");
	}

	private static String text(byte[] b)
	{
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	/** The reply to one command. */
	protected String answer(String cmd)
	{
		String[] f = cmd.split("\\|", -1);
		if (appId != null) {
			for (int i = 1; i + 4 < f.length; i++)
				if (f[i].equals(appId) && f[i + 1].equals(ak))
					return checkKms(f, i);
			if (f.length >= 8 && f[3].equals(ak) && f[4].startsWith("HMAC-"))
				return checkTaskms(f);
		}
		if (sysname != null) {
			for (int i = 1; i + 2 < f.length; i++)
				if (f[i].equals(sysname))
					return checked(b64(hmac("SHA256", utf8(signkey), utf8(join(f, i + 2)))).equals(f[i + 1]), join(f, i + 2));
		}
		if (cmd.equals("SN"))
			return "00" + serial;
		if (cmd.equals("CL") && clusterList != null)
			return clusterList;
		return "00" + cmd;
	}

	/** preCmd|appId|ak|algorithm|MAC|content, appId at index i. */
	private String checkKms(String[] f, int i)
	{
		String alg = f[i + 2], mac = f[i + 3], content = join(f, i + 4);
		if (mac.isEmpty())
			return checked(true, content);
		if (alg.toLowerCase(Locale.ROOT).contains("hmac"))
			return checked(encode(hmac(alg, utf8(sk), utf8(content)), i > 3 ? f[3] : "BASE64").equals(mac), content);
		return checked(b64(hmac(alg, Base64.getDecoder().decode(sk), utf8(content))).equals(mac), content);
	}

	/** Action|Version|timestamp|ak|HMAC-ALG|SignatureVersion|signature|content. */
	private String checkTaskms(String[] f)
	{
		String alg = f[4].substring("HMAC-".length()), content = join(f, 7);
		String toSign = f[0] + "&" + f[1] + "&" + f[2] + "&" + f[3] + "&" + f[4] + "&" + f[5] + "&"
				+ hex(digest(alg, utf8(content))).toLowerCase(Locale.ROOT);
		return checked(b64(hmac(alg, utf8(sk), utf8(toSign))).equals(f[6]), content);
	}

	private String checkHttpKms(Map<String, String> h, String body)
	{
		boolean ok = appId.equals(h.get("appid"));
		if (h.containsKey("signalgorithm"))
			ok &= ak.equals(h.get("ak")) && encode(hmac(h.get("signalgorithm"), utf8(sk), utf8(body)), h.getOrDefault("format", "BASE64"))
					.equals(h.get("signature"));
		else if (h.containsKey("hmacalgorithm"))
			ok &= ak.equals(h.get("ak")) && b64(hmac(h.get("hmacalgorithm"), Base64.getDecoder().decode(sk), utf8(body))).equals(h.get("mac"));
		return checked(ok, body);
	}

	private static String checked(boolean ok, String content)
	{
		return ok ? "00" + content : FAILED + "MAC CHECK FAILED";
	}

	private static String join(String[] f, int from)
	{
		return String.join("|", java.util.Arrays.copyOfRange(f, from, f.length));
	}

	private static byte[] utf8(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static String b64(byte[] b)
	{
		return Base64.getEncoder().encodeToString(b);
	}

	private static String hex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x));
		return sb.toString();
	}

	private static String encode(byte[] mac, String charset)
	{
		return "HEX".equalsIgnoreCase(charset) ? hex(mac) : b64(mac);
	}

	/** HMAC with the digest named, "HmacSHA256", "SHA256" and "SM3" alike. */
	static byte[] hmac(String alg, byte[] key, byte[] data)
	{
		String name = alg.toUpperCase(Locale.ROOT).replace("HMAC", "").replace("-", "");
		try {
			if (name.equals("SM3")) {
				HMac m = new HMac(new SM3Digest());
				m.init(new KeyParameter(key));
				m.update(data, 0, data.length);
				byte[] out = new byte[m.getMacSize()];
				m.doFinal(out, 0);
				return out;
			}
			Mac m = Mac.getInstance("Hmac" + name);
			m.init(new SecretKeySpec(key, "Hmac" + name));
			return m.doFinal(data);
		} catch (Exception e) {
			throw new IllegalArgumentException("HMAC " + alg, e);
		}
	}

	static byte[] digest(String alg, byte[] data)
	{
		String name = alg.toUpperCase(Locale.ROOT);
		if (name.equals("SM3")) {
			SM3Digest d = new SM3Digest();
			d.update(data, 0, data.length);
			byte[] out = new byte[32];
			d.doFinal(out, 0);
			return out;
		}
		try {
			return MessageDigest.getInstance(name.startsWith("SHA") && !name.contains("-") ? "SHA-" + name.substring(3) : name).digest(data);
		} catch (Exception e) {
			throw new IllegalArgumentException("digest " + alg, e);
		}
	}

	/** Stops listening and drops every open connection. */
	@Override
	public void close() throws IOException
	{
		server.close();
		for (Socket s : connections)
			s.close();
	}

	public static void main(String[] args) throws Exception
	{
		StandInHsm hsm = new StandInHsm(Integer.parseInt(args[0]), args[1]);
		System.out.println("stand-in HSM " + args[1] + " listening on 127.0.0.1:" + hsm.getPort());
		Thread.currentThread().join();
	}
}
