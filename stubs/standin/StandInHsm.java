/*
 * Stand-in HSM device, not a real HSM: a small TCP server on a loopback port for the example and
 * the tests. It keeps many connections open and answers frames one after another on each: a
 * 2-byte big-endian length head, then the body. Replies are a 2-character status followed by data
 * computed from the command: "SN" gives "00" and the serial given on the command line, any other
 * command (the heartbeat "NC" among them) gives "00" followed by the command bytes.
 *
 * Run: java standin.StandInHsm <port> <serial>
 */
package standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInHsm implements Closeable
{
	private final ServerSocket server;
	private final String serial;
	private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();

	/** Starts listening on 127.0.0.1 at port (0 picks a free port). */
	public StandInHsm(int port, String serial) throws IOException
	{
		this("127.0.0.1", port, serial);
	}

	/** Starts listening on a loopback address (127.x.y.z) at port (0 picks a free port). */
	public StandInHsm(String host, int port, String serial) throws IOException
	{
		this.server = new ServerSocket(port, 100, InetAddress.getByName(host));
		this.serial = serial;
		Thread t = new Thread(this::acceptLoop, "stand-in-hsm-" + getPort());
		t.setDaemon(true);
		t.start();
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
			DataInputStream in = new DataInputStream(sock.getInputStream());
			DataOutputStream out = new DataOutputStream(sock.getOutputStream());
			while (true) {
				byte[] body = new byte[in.readUnsignedShort()];
				in.readFully(body);
				byte[] reply = answer(body);
				out.writeShort(reply.length);
				out.write(reply);
				out.flush();
			}
		} catch (EOFException e) {
			// the client closed the connection
		} catch (IOException e) {
			// the connection broke or the stand-in stopped
		} finally {
			connections.remove(s);
		}
	}

	/** The reply to one command body. */
	protected byte[] answer(byte[] command)
	{
		String cmd = new String(command, StandardCharsets.ISO_8859_1);
		if (cmd.equals("SN"))
			return ("00" + serial).getBytes(StandardCharsets.ISO_8859_1);
		return ("00" + cmd).getBytes(StandardCharsets.ISO_8859_1);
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
