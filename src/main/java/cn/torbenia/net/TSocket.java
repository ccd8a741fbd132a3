/*
 * Opens and wraps one client connection to a host and port. The protocol string picks the kind:
 * plain TCP, SSL/TLS through SunJSSE, a GM SSL context from TaGmJsseProvider, or HTTP over plain
 * TCP or TLSv1.2. The constructor resolves the host and calls connect, which builds the socket in
 * createSocket, sets the read timeout and linger, and marks the object valid. close clears the
 * socket, cached streams and status, and reSet runs close then connect with the stored settings.
 * bufferSwap writes one request and collects the reply. For HTTP names it parses the response with
 * HttpCore and reads the body from the same session buffer; otherwise it reads raw bytes in
 * 2048-byte chunks.
 */
package cn.torbenia.net;

import cn.com.torbenia.security.jsse.TaGmJsseProvider;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicLineParser;
import org.apache.http.impl.io.ChunkedInputStream;
import org.apache.http.impl.io.ContentLengthInputStream;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.io.DefaultHttpResponseParser;
import org.apache.http.impl.io.EmptyInputStream;
import org.apache.http.util.EntityUtils;
import org.apache.http.impl.io.HttpTransportMetricsImpl;
import org.apache.http.impl.io.IdentityInputStream;
import org.apache.http.impl.entity.LaxContentLengthStrategy;
import org.apache.http.config.MessageConstraints;
import org.apache.http.impl.io.SessionInputBufferImpl;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TSocket {

	/**
	 * Protocol names the code matches against, upper-cased on both sides, so "tls" and "TLS"
	 * behave alike. createSocket uses contains() for TCP, SSL and TLS but equals() for HTTP, HTTPS
	 * and the GM names. So a name such as "TLSv1.2" reaches the TLS paths and is also passed to
	 * SSLContext.getInstance.
	 */
	public static enum PROTOCOL {
		TCP("TCP"), SSL("SSL"), TLS("TLS"), GMSSL("GMSSL"), GMSSL_DOUBLE(
				"GMSSL-DOUBLE"), HTTP("HTTP"), HTTPS("HTTPS"), HTTPS_DOUBLE(
						"HTTPS-DOUBLE");
		/**
		 * Text compared with the caller's protocol string; for the two DOUBLE entries it uses a
		 * hyphen where the constant name has an underscore.
		 */
		String name;

		PROTOCOL(String name) {
			this.name = name;
		}
	}

	/**
	 * 使用tcp通信套接字
	 */
	protected Socket sock;

	/**
	 * 通信输入
	 */
	protected InputStream ips = null;

	/**
	 * 通信输出
	 */
	protected OutputStream ops = null;
	/**
	 * 通信端点 ip
	 */
	private InetAddress netAddr;

	/**
	 * 通信端点 port
	 */
	private int port;

	/**
	 * 通信连接超时时间
	 */
	private int connTimeout;

	/**
	 * 通信读超时 时间
	 */
	private int readTimeout;

	/**
	 * 通信通讯协议 TCP EMPTY: TCP SSL: ssl TLS: tls GMSSL:国密 ssl GMSSL-DOUBLE:
	 * 双证书机制的国密 ssl
	 */
	private String protocol;

	/**
	 * Comma-separated suite names from the caller, read only by the GM branch and the final
	 * SSL/TLS branch of createSocket. split does not trim, so "A,B" gives two names but "A, B"
	 * gives "A" and " B".
	 */
	private String cipherSuites = null;

	/**
	 * 通信状态
	 */
	private boolean status; // 通信状态 valid

	/**
	 * SSL通信 秘钥
	 */
	private KeyManager[] KeyManagers;

	/**
	 * SSL通信 证书
	 */
	private TrustManager[] TrustManagers = null;

	/**
	 * Set from the first SunJSSE context built in the final branch of createSocket, and kept for
	 * every later instance because it is static; no other branch writes it.
	 */
	public static Provider pvd = null;

	/**
	 * Built only for the HTTP, HTTPS and HTTPS-DOUBLE names and stays null for the rest;
	 * bufferSwap uses it for any protocol containing HTTP.
	 */
	public DefaultHttpResponseParser httpResponseParser = null;

	/**
	 * 8192-byte buffer bound to the socket input. The parser reads headers through it, and
	 * prepareInput reads the body through it too, so body bytes buffered while parsing headers are
	 * not lost.
	 */
	private SessionInputBufferImpl inbuffer;

	/**
	 * Gives -2 for chunked transfer coding, -1 when no length is known, or else the Content-Length
	 * value; prepareInput and createInputStream switch on these codes.
	 */
	private LaxContentLengthStrategy incomingContentStrategy = LaxContentLengthStrategy.INSTANCE;

	private MessageConstraints messageConstraints = MessageConstraints.DEFAULT;

	/**
	 * Suites last chosen: the caller's split list, or null in the GM branch (meaning every
	 * supported suite), or the factory defaults in the final branch. The other branches leave it
	 * as it was.
	 */
	public String[] tlsSuite = null;

	/**
	 * 构造
	 * 
	 * @param host
	 * @param port
	 * @param connTimeout
	 *            连接超时时间
	 * @param readTimeout
	 *            读超时时间
	 * @param keyManagers
	 *            SSL秘钥
	 * @param trustManagers
	 *            SSL证书
	 * @exception TAException
	 *                Cannot find host [" + host + "]
	 */
	public TSocket(String sockProtocol, String cipherSuites, String host,
			int port, int connTimeout, int readTimeout, KeyManager[] keyManagers,
			TrustManager[] trustManagers) throws TAException {
		// The host is resolved before any connection attempt, so an unknown host fails with
		// FRMERR_SOCKET_SERVERPORT.
		try {
			netAddr = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			Logger.appendError(e, "Cannot find host [" + host + "].",
					ErrorCodes.FRMERR_SOCKET_SERVERPORT);
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET_SERVERPORT,
					"Cannot find host [" + host + "].");
		}
		this.port = port;
		this.connTimeout = connTimeout;
		this.readTimeout = readTimeout;
		this.protocol = sockProtocol;
		this.cipherSuites = cipherSuites;

		this.KeyManagers = keyManagers;
		this.TrustManagers = trustManagers;

		// Connecting here means a constructed TSocket is already open and valid, or the
		// constructor has thrown.
		connect();
	}

	/**
	 * @param s
	 *            Socket as accept
	 * @throws SocketException
	 */
	public TSocket(Socket s) throws SocketException {
		// Wraps an accepted socket as plain TCP. Both timeouts come from its SO_TIMEOUT, and status
		// stays false, so isOK() is false until setValid().
		this.protocol = PROTOCOL.TCP.name;
		this.sock = s;
		this.port = sock.getPort();
		this.netAddr = sock.getInetAddress();
		this.connTimeout = sock.getSoTimeout();
		this.readTimeout = sock.getSoTimeout();
	}

	/**
	 * 按协议创建连接
	 * 
	 * @return 创建的套接字
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 * @throws IOException
	 * @throws UnrecoverableKeyException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws NoSuchProviderException
	 */
	private Socket createSocket() throws NoSuchAlgorithmException,
			KeyManagementException, IOException, KeyStoreException,
			CertificateException, UnrecoverableKeyException,
			NoSuchProviderException {
		// Tested first and by contains(), so any name holding TCP gets a plain socket. connTimeout
		// bounds only the plain connects; the SSL paths call factory.createSocket(host, port),
		// which connects before returning and takes no timeout.
		if (this.protocol.toUpperCase().contains(PROTOCOL.TCP.name.toUpperCase())) {
			this.sock = new Socket();
			this.sock.connect(new InetSocketAddress(this.netAddr, port), this.connTimeout);
		} else if ((!this.protocol.toUpperCase().contains(PROTOCOL.SSL.name.toUpperCase())
				&& (!this.protocol.toUpperCase().contains(PROTOCOL.TLS.name.toUpperCase())
						|| (this.KeyManagers != null) || (this.TrustManagers == null)))
				|| isGMTLS(this.protocol)) {
			// TLS names given key managers or no trust managers arrive here, since the outer test
			// already sent SSL names to the final branch.
			if ((this.protocol.toUpperCase().contains(PROTOCOL.SSL.name.toUpperCase())
					|| this.protocol.toUpperCase().contains(PROTOCOL.TLS.name.toUpperCase()))
					&& !isGMTLS(this.protocol)) {
				// The protocol string itself picks the SunJSSE context, e.g. "TLSv1.2"; the
				// factory's default suites are enabled and the socket is set to client mode.
				SSLContext sslContext = SSLContext.getInstance(this.protocol,
						"SunJSSE");
				sslContext.init(this.KeyManagers, this.TrustManagers,
						new SecureRandom());
				SSLSocketFactory factory = sslContext.getSocketFactory();
				this.sock = factory.createSocket(this.netAddr.getHostAddress(),
						this.port);

				String[] defaultSuites = factory.getDefaultCipherSuites();
				((SSLSocket) sock).setEnabledCipherSuites(defaultSuites);
				((SSLSocket) sock).setUseClientMode(true);

			} else if (isGMTLS(this.protocol)) {
				// A null or empty list leaves tlsSuite null, which below enables every supported
				// suite rather than the defaults.
				if ((this.cipherSuites != null)
						&& (this.cipherSuites.length() != 0)) {
					tlsSuite = this.cipherSuites.split(",");
				} else {
					tlsSuite = null;
				}

				// The context is always GMSSLv1.1 from a new TaGmJsseProvider, whichever GM name
				// was given; the two GM names are handled alike here, with only the passed
				// managers differing.
				SSLContext ctx = SSLContext.getInstance(
						"GMSSLv1.1", new TaGmJsseProvider());

				ctx.init(KeyManagers, TrustManagers, new SecureRandom());

				SSLSocketFactory factory = ctx.getSocketFactory();

				this.sock = factory.createSocket(
						this.netAddr.getHostAddress(), this.port);

				if (null != tlsSuite) {
					((SSLSocket) this.sock).setEnabledCipherSuites(tlsSuite);
				} else {
					((SSLSocket) this.sock)
							.setEnabledCipherSuites(((SSLSocket) this.sock)
									.getSupportedCipherSuites());
				}

				((SSLSocket) this.sock).setTcpNoDelay(true);
			}
			else if (this.protocol.toUpperCase().equals(PROTOCOL.HTTP.name.toUpperCase())) {
				// Plain HTTP is a raw TCP connect plus the HttpCore buffer and parser that
				// bufferSwap needs to read responses.
				this.sock = new Socket();
				this.sock.connect(new InetSocketAddress(this.netAddr, port), this.connTimeout);
				
				inbuffer = new SessionInputBufferImpl(new HttpTransportMetricsImpl(), 8192, -1,
						messageConstraints, null);
				inbuffer.bind(sock.getInputStream());
				httpResponseParser = new DefaultHttpResponseParser(inbuffer,
						new BasicLineParser(), new DefaultHttpResponseFactory(), messageConstraints);
			} else if (this.protocol.toUpperCase().equals(PROTOCOL.HTTPS.name.toUpperCase() )
					|| this.protocol.toUpperCase().equals(PROTOCOL.HTTPS_DOUBLE.name.toUpperCase())) {
				// HTTPS and HTTPS-DOUBLE share this path and fix the context to TLSv1.2, whatever
				// the managers.
				SSLContext sslContext = SSLContext.getInstance("TLSv1.2",
						"SunJSSE");
				sslContext.init(this.KeyManagers, this.TrustManagers,
						new SecureRandom());
				SSLSocketFactory factory = sslContext.getSocketFactory();
				this.sock = factory.createSocket(this.netAddr.getHostAddress(),
						this.port);

				String[] defaultSuites = factory.getDefaultCipherSuites();
				((SSLSocket) sock).setEnabledCipherSuites(defaultSuites);
				((SSLSocket) sock).setUseClientMode(true);
				
				inbuffer = new SessionInputBufferImpl(new HttpTransportMetricsImpl(), 8192, -1,
						messageConstraints, null);
				inbuffer.bind(sock.getInputStream());
				httpResponseParser = new DefaultHttpResponseParser(inbuffer,
						new BasicLineParser(), new DefaultHttpResponseFactory(), messageConstraints);
				
			} else {
				// Names with no TCP, SSL, TLS, GM or HTTP match fall back to a plain TCP connect.
				this.sock = new Socket();
				this.sock.connect(
						new InetSocketAddress(this.netAddr, port), this.connTimeout);
			}
		} else {
			// Reached by names containing SSL that are not GM, and by TLS names when key managers
			// are null and trust managers are given. Unlike the other TLS paths, it does not call
			// setUseClientMode.
			SSLContext context = SSLContext.getInstance(this.protocol, "SunJSSE");
			if (pvd == null) {
				pvd = context.getProvider();
			}
			context.init(this.KeyManagers, this.TrustManagers, new SecureRandom());
			SSLSocketFactory factory = context.getSocketFactory();

			// Same comma list as the GM branch, but a null or empty list falls back to the factory
			// defaults, not to every supported suite.
			if ((cipherSuites != null)
					&& (this.cipherSuites.length() != 0)) {
				tlsSuite = this.cipherSuites.split(",");
			} else {
				tlsSuite = factory.getDefaultCipherSuites();
			}

			this.sock = factory.createSocket(this.netAddr.getHostAddress(), this.port);
			((SSLSocket) this.sock).setEnabledCipherSuites(tlsSuite);
		}

		return sock;
	}

	/**
	 * Exact case-insensitive match, so "gmssl" and "GMSSL-DOUBLE" match and "GMSSLv1.1" does not.
	 */
	private boolean isGMTLS(String protocol) {
		return ((PROTOCOL.GMSSL.name.toUpperCase().equals(protocol.toUpperCase())) || (PROTOCOL.GMSSL_DOUBLE.name.toUpperCase()
				.equals(protocol.toUpperCase())));
	}

	/**
	 * 建立连接并设置超时参数
	 * 
	 * @throws TAException
	 * 
	 */
	public void connect() throws TAException {
		// Each handler logs the endpoint and rethrows as TAException with FRMERR_SOCKET_CONNECT,
		// and the message names the kind of failure.
		try {
			createSocket();
		} catch (IOException e) {
			setInvalid();
			Logger.appendError(
					e,
					"Connect to {" + this.netAddr.toString() + ":" + this.port
							+ "} failed for a I/O problem.",
					ErrorCodes.FRMERR_SOCKET_CONNECT);
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET_CONNECT,
					"Connect to {" + this.netAddr.toString() + ":" + this.port
							+ "} failed for a I/O problem.");
		} catch (SecurityException e1) {
			setInvalid();
			Logger.appendError(
					e1,
					"Connect to {" + this.netAddr.toString() + ":" + this.port
							+ "} failed for a Security problem.",
					ErrorCodes.FRMERR_SOCKET_CONNECT);
			throw new TAException(e1, ErrorCodes.FRMERR_SOCKET_CONNECT,
					"Connect to {" + this.netAddr.toString() + ":" + this.port
							+ "} failed for a Security problem.");
		} catch (KeyManagementException e) {
			Logger.appendError(
					e,
					"Connect to {" + this.netAddr.toString() + ":" + this.port
							+ "} failed for a Security problem.",
					ErrorCodes.FRMERR_SOCKET_CONNECT);
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET_CONNECT,
					"Connect to {" + this.netAddr.toString() + ":" + this.port
							+ "} failed for a Security problem.");
		} catch (NoSuchAlgorithmException e) {
			Logger.appendError(
					e,
					"Connect to {" + this.netAddr.toString() + ":" + this.port
							+ "} failed for a Security problem.",
					ErrorCodes.FRMERR_SOCKET_CONNECT);
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET_CONNECT,
					"Connect to {" + this.netAddr.toString() + ":" + this.port
							+ "} failed for a Security problem.");
		} catch (KeyStoreException e) {
			setInvalid();
			Logger.appendError(
					e,
					"Connect to {" + this.netAddr.toString() + ":" + this.port
							+ "} failed for a KeyStore problem.",
					ErrorCodes.FRMERR_SOCKET_CONNECT);
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET_CONNECT,
					"Connect to {" + this.netAddr.toString() + ":" + this.port
							+ "} failed for a KeyStore problem.");
		} catch (CertificateException e) {
			setInvalid();
			Logger.appendError(
					e,
					"Connect to {" + this.netAddr.toString() + ":" + this.port
							+ "} failed for a Certificate problem.",
					ErrorCodes.FRMERR_SOCKET_CONNECT);
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET_CONNECT,
					"Connect to {" + this.netAddr.toString() + ":" + this.port
							+ "} failed for a Certificate problem.");
		} catch (UnrecoverableKeyException e) {
			setInvalid();
			Logger.appendError(
					e,
					"Connect to {" + this.netAddr.toString() + ":" + this.port
							+ "} failed for a UnrecoverableKey problem.",
					ErrorCodes.FRMERR_SOCKET_CONNECT);
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET_CONNECT,
					"Connect to {" + this.netAddr.toString() + ":" + this.port
							+ "} failed for a UnrecoverableKey problem.");
		} catch (NoSuchProviderException e) {
			setInvalid();
			Logger.appendError(
					e,
					"Connect to {" + this.netAddr.toString() + ":" + this.port
							+ "} failed for a NoSuchProvider+'SunJSEE'+ problem.",
					ErrorCodes.FRMERR_SOCKET_CONNECT);
			throw new TAException(
					e,
					ErrorCodes.FRMERR_SOCKET_CONNECT,
					"Connect to {" + this.netAddr.toString() + ":" + this.port
							+ "} failed for a NoSuchProvider+'SunJSEE'+ problem.");
		}
		// Options are applied after the switch, so every branch gets them. readTimeout becomes
		// SO_TIMEOUT, making blocked reads in bufferSwap fail instead of waiting forever. Linger
		// on with zero time makes close reset the connection and drop unsent data.
		try {
			// 设置超时时间
			this.sock.setSoTimeout(this.readTimeout);
			this.sock.setSoLinger(true, 0);
		} catch (SocketException e) {
			setInvalid();
			Logger.appendError(e, "Set parameters Failed.",
					ErrorCodes.FRMERR_SOCKET_SET);
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET_SET,
					"Set parameters Failed.");
		}
		// status becomes true only after the socket and both options succeed.
		setValid();
	}

	/**
	 * Builds an entity whose content streams from inbuffer, setting chunked and content length
	 * from the length code. For example, "Content-Length: 512" gives a non-chunked entity of
	 * length 512. Needs inbuffer, so it is only usable for the HTTP protocol names.
	 */
	protected HttpEntity prepareInput(HttpMessage message)
			throws TAException {
		BasicHttpEntity entity = new BasicHttpEntity();

		long len;
		try {
			len = this.incomingContentStrategy.determineLength(message);
		} catch (HttpException e) {
			throw new TAException(e, "Determine http content length failed.");
		}
		InputStream instream = createInputStream(len, this.inbuffer, messageConstraints);
		if (len == -2L) {
			entity.setChunked(true);
			entity.setContentLength(-1L);
			entity.setContent(instream);
		} else if (len == -1L) {
			entity.setChunked(false);
			entity.setContentLength(-1L);
			entity.setContent(instream);
		} else {
			entity.setChunked(false);
			entity.setContentLength(len);
			entity.setContent(instream);
		}

		// Only the first header of each name is copied, and only when present.
		Header contentTypeHeader = message.getFirstHeader("Content-Type");
		if (contentTypeHeader != null) {
			entity.setContentType(contentTypeHeader);
		}
		Header contentEncodingHeader = message
				.getFirstHeader("Content-Encoding");
		if (contentEncodingHeader != null) {
			entity.setContentEncoding(contentEncodingHeader);
		}
		return entity;
	}

	/**
	 * Picks the body reader by length code. -2 decodes chunks and -1 reads until the peer closes.
	 * 0 yields nothing, and a positive length stops after that many bytes, so the next response on
	 * the buffer starts where this one ended.
	 */
	protected InputStream createInputStream(long len, SessionInputBuffer buffer, MessageConstraints constraints) {
		if (len == -2L)
			return new ChunkedInputStream(buffer, constraints);
		if (len == -1) {
			return new IdentityInputStream(buffer);
		}
		return len == 0L ? EmptyInputStream.INSTANCE
				: new ContentLengthInputStream(buffer, len);
	}

	/**
	 * 关闭tcp
	 */
	public void close() {
		// ips and ops are only the streams cached by the getters; bufferSwap keeps its own in
		// locals. status is cleared in finally, so it ends false even if a close throws. The
		// fields are nulled so the getters fetch fresh streams after reSet, and a second close
		// finds sock null and does nothing.
		if (this.sock != null) {
			try {
				if (null != this.ips) {
					this.ips.close();
				}
				if (null != this.ops) {
					this.ops.close();
				}
				if (null != this.sock) {
					this.sock.close();
				}
			} catch (Exception e) {
				Logger.appendError("close socket error . %d",
						ErrorCodes.FRMERR_SOCKET.getCode());
			} finally {
				setInvalid();
			}
			this.sock = null;
			this.ips = null;
			this.ops = null;
		}
	}

	/**
	 * 关闭后重新连接
	 * 
	 * @throws TAException
	 */
	public void reSet() throws TAException {
		// Reuses the stored address without resolving the host again, along with the port,
		// timeouts, protocol, suites and managers.
		close();
		connect();
	}

	/**
	 * 判断当前通信状态
	 * 
	 * @return ok true not false
	 */
	public boolean isOK() {
		// Checks only the reference and the flag and does not probe the connection, so a socket
		// whose peer has closed still reads as OK.
		return ((this.sock != null) && (getStatus()));
	}

	/**
	 * Read buffer reused by every non-HTTP bufferSwap call; its length is also the loop's sign
	 * that more data may follow.
	 */
	private byte[] rspBa = new byte[2048];

	/**
	 * Caches the socket stream on the first call; sock must be set, since it is dereferenced
	 * without a check.
	 */
	public InputStream getInputStream() throws IOException {
		if (this.ips == null) {
			this.ips = this.sock.getInputStream();
		}
		return this.ips;
	}

	/**
	 * Returns null when there is no socket, e.g. after close.
	 */
	public OutputStream getOutputStream() throws IOException {
		if (this.ops == null) {
			if (this.sock != null) {
				this.ops = this.sock.getOutputStream();
			}
		}
		return this.ops;
	}

	/**
	 * 向网关发送数据并接收数据
	 * 
	 * @param ba
	 *            发送数据
	 * @return 返回网关响应数据
	 * @throws TAException
	 */
	public byte[] bufferSwap(byte[] ba) throws TAException {
		// Writes ba whole and flushes, then reads the reply. It does no framing, so for HTTP names
		// ba must already be a complete HTTP request.
		int retLength = 0;
		int rspLength = 0;
		byte[] retBa = null;
		InputStream ips = null;
		try {
			ips = this.sock.getInputStream();
		} catch (IOException e) {
			Logger.appendError(ErrorCodes.FRMERR_SOCKET,
					"Heart create InputStream failed.", e);
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET,
					"Heart create InputStream failed.");
		}
		OutputStream ops = null;
		try {
			ops = this.sock.getOutputStream();
		} catch (IOException e) {
			Logger.appendError(ErrorCodes.FRMERR_SOCKET,
					"Heart create OutputStream failed.", e);
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET,
					"Heart create OutputStream failed.");
		}
		try {
			ops.write(ba);
		} catch (IOException e) {
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_SEND,
					"Heart write data failed.", e);
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET_SEND,
					"Heart write data failed.");
		}
		try {
			ops.flush();
		} catch (IOException e) {
			Logger.appendError(ErrorCodes.FRMERR_SOCKET,
					"Heart flush socket failed.", e);
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET,
					"Heart flush socket failed.");
		}
		// contains covers HTTP, HTTPS and HTTPS-DOUBLE, the names for which createSocket built
		// httpResponseParser.
		if (this.protocol.toUpperCase().contains(PROTOCOL.HTTP.name.toUpperCase())) {
			HttpResponse response = null;
			try {
				// parse consumes only the status line and headers; the body is left in inbuffer
				// for prepareInput.
				response = this.httpResponseParser.parse();
				
			} catch (IOException | HttpException e) {
				Logger.appendError("Heart parse http response error." + e.getMessage(), e); 
				throw new TAException("Heart parse http response error." + e.getMessage());
			}
			try {
				HttpEntity httpEntity = prepareInput(response);
				byte[] data =EntityUtils.toByteArray(httpEntity);
				if (null == data) {
					return retBa;
				}
				// Prefixes a 4-byte big-endian body length. A 300-byte body (0x12C) gives 00 00 01
				// 2C followed by the body, and an empty body gives just four zero bytes.
				byte[] ret = new byte[4+data.length];
				ret[3] = (byte) (data.length & 0xFF);
			    ret[2] = (byte) ((data.length >> 8) & 0xFF);
			    ret[1] = (byte) ((data.length >> 16) & 0xFF);
			    ret[0] = (byte) ((data.length >> 24) & 0xFF);
				System.arraycopy(data, 0, ret, 4, data.length);
				return ret;
			} catch (Exception e) {
				Logger.appendError(e.getMessage(), e);
				throw new TAException(e.getMessage(), e);
			}
		}else{
			// Reads until one read returns fewer than 2048 bytes or end of stream. A 5000-byte
			// reply that arrives at once is read as 2048, 2048 and 904. For a reply that is an
			// exact multiple of 2048, the next read waits for more data or SO_TIMEOUT, and the
			// timeout surfaces as TAException. End of stream before any data returns null.
			do {
				try {
					rspLength = ips.read(this.rspBa);
				} catch (IOException e) {
					Logger.appendError(ErrorCodes.FRMERR_SOCKET_RECEIVE,
							"Heart read data failed.", e);
					throw new TAException(e, ErrorCodes.FRMERR_SOCKET_RECEIVE,
							"Heart read data failed.");
				}
				if (rspLength >= 0) {
					// Each extra chunk copies everything read so far out to tmp and back into a
					// larger array.
					if (retLength > 0) {
						byte[] tmp = new byte[retLength];
						System.arraycopy(retBa, 0, tmp, 0, retLength);
						retBa = new byte[retLength + rspLength];
						System.arraycopy(tmp, 0, retBa, 0, retLength);
					} else {
						retBa = new byte[rspLength];
					}
					System.arraycopy(this.rspBa, 0, retBa, retLength, rspLength);
					retLength += rspLength;
				}
			} while ((rspLength >= 0) && (rspLength == this.rspBa.length));
		}
		
		return retBa;
	}

	/**
	 * Only the flag changes; the socket stays open.
	 */
	public void setInvalid() {
		this.status = false;
	}

	/**
	 * connect calls this last; for a socket wrapped by the accepting constructor, calling it is
	 * what makes isOK true.
	 */
	public void setValid() {
		this.status = true;
	}

	public boolean getStatus() {
		return this.status;
	}

	/**
	 * netAddr is set by both constructors; sock prints as null after close.
	 */
	@Override
	public String toString() {
		return this.netAddr.getHostAddress() + ":" + this.port
				+ " readTimeout=" + this.readTimeout + " socket:" + this.sock
				+ "{" + getStatus() + "}";
	}

	/**
	 * Returns the string as given, not upper-cased; it is "TCP" for accepted sockets.
	 */
	public String getProtocol() {
		return this.protocol;
	}
}
