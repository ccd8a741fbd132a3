/*
 * Sends signed requests through Communication to StandInHsm servers set up to check credentials,
 * and asserts on their replies. A matching MAC gives 00 plus the echoed data, and a secret that
 * differs from the server's gives 41MAC CHECK FAILED. The tests cover KMS over TCP and HTTP with
 * several HMAC algorithms, TASKMS field signing, sign-server requests keyed by sysname, uid
 * routing with failover, weighted uid routing, and Execute against a sign service URL. kmsHost
 * builds each [HOSTn] section with appId and ak numbered after the host.
 */
package cn.torbenia.net;

import static cn.torbenia.demo.DemoConf.*;
import static org.junit.Assert.*;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.TACryptConst;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.kmshmac.DataConvertUtil;
import standin.StandInHsm;

public class SignedRequestTest extends StandInTestBase
{
	private StandInHsm standIn(String host) throws Exception
	{
		return keep(new StandInHsm(host, 0, "HSM-" + host));
	}

	private static String kmsHost(int n, StandInHsm h, String alg, String sk, String extra)
	{
		// validateType is fixed at 1; the sk passed here may differ from the secret given to the
		// server, which forces a MAC failure.
		return "[HOST" + n + "]\nhsmModel = KMS\nhost = " + h.getHost() + "\nport = " + h.getPort() + "\nlinkNum = 1\n"
				+ "appId = app" + n + "\nak = ak" + n + "\nsk = " + sk + "\nvalidateType = 1\nhmacAlgorithm = " + alg + "\n" + extra;
	}

	@Test
	public void kmsRequestsOverTcpCarryACheckedMac() throws Exception
	{
		StandInHsm a = standIn("127.0.0.2").kms("app1", "ak1", "secret-one");
		StandInHsm b = standIn("127.0.0.3").kms("app2", "ak2", "c2NmjfS0HGS3ir==");
		StandInHsm wrong = standIn("127.0.0.4").kms("app3", "ak3", "other-secret");
		comm("demo", kmsHost(1, a, "HmacSHA256", "secret-one", "") + kmsHost(2, b, "SM3", "c2NmjfS0HGS3ir==", "")
				+ kmsHost(3, wrong, "HmacSM3", "secret-three", ""));
		assertEquals("00key-data", text(comm.buffSwapForKms("127.0.0.2", "KG|01|02|HEX", "key-data")));
		assertEquals("00key-data", text(comm.buffSwapForKms("127.0.0.3", "KG|01|02|BASE64", "key-data")));
		// The third server was given other-secret while the configuration sends secret-three, so
		// its check fails.
		assertEquals("41MAC CHECK FAILED", text(comm.buffSwapForKms("127.0.0.4", "KG|01|02|HEX", "key-data")));
		String any = text(comm.buffSwapForKms("KG|01|02|BASE64", "more|data"));
		// The pool may send the call to the mismatched third host, so either reply is accepted.
		assertTrue(any, any.equals("00more|data") || any.startsWith("41"));

		List<Communication.Ret> all = comm.bufferSwapAllForEkms("KG|01|02|HEX", "all");
		assertEquals("00all", text(all.get(0).getHsmReturn()));
		assertEquals("00all", text(all.get(1).getHsmReturn()));
		// Results follow configuration order, so index 2 is the host with the mismatched secret.
		assertEquals("41MAC CHECK FAILED", text(all.get(2).getHsmReturn()));
	}

	@Test
	public void taskmsRequestsAreSignedOverDigestAndFields() throws Exception
	{
		StandInHsm a = standIn("127.0.0.2").kms("unused", "tak", "task-secret");
		comm("taskms", "[HOST1]\nhsmModel = TASKMS\nhost = " + a.getHost() + "\nport = " + a.getPort()
				+ "\nlinkNum = 1\nak = tak\nsk = task-secret\nhmacAlgorithm = SHA256\n");
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("Action", "Encrypt");
		fields.put("Version", "1.0");
		fields.put("SignatureVersion", "2");
		// The JSON body contains a pipe, which must reach the server intact and come back after
		// 00.
		assertEquals("00{\"plain\":\"x|y\"}", text(comm.buffSwapTCPFor_TASKMS("{\"plain\":\"x|y\"}", fields)));
	}

	@Test
	public void kmsRequestsOverHttpReadContentLengthAndChunkedReplies() throws Exception
	{
		StandInHsm a = standIn("127.0.0.2").http().kms("app1", "ak1", "http-secret");
		comm("demo", kmsHost(1, a, "HmacSM3", "http-secret", "socketProtocol = HTTP\n"));
		String body = "{\"keyId\":7}";
		// Content-Length is computed from the body, and the format:hex line is passed through as
		// given.
		String head = "POST /kms HTTP/1.1\r\nHost: 127.0.0.2\r\nContent-Length: " + body.length() + "\r\nformat:hex\r\n";
		assertEquals("00" + body, text(comm.buffSwapForKMS_HTTP(new StringBuffer(head), body)));
		// Adding X-Reply: chunked must still return the body whole, which covers decoding of a
		// chunked reply.
		assertEquals("00" + body, text(comm.buffSwapForKMS_HTTP(new StringBuffer(head + "X-Reply: chunked\r\n"), body)));
	}

	@Test
	public void httpKmsRetrySendsOneRequestWithTheNextHostsCredentials() throws Exception
	{
		StandInHsm a = standIn("127.0.0.2").http().kms("app1", "ak1", "s1");
		StandInHsm b = standIn("127.0.0.3").http().kms("app2", "ak2", "s2");
		// ifHeart = no leaves the closed host marked healthy, so a call that lands on it must fail
		// during the exchange and retry on the other host; timeout = 1 keeps that attempt short.
		comm("demo", kmsHost(1, a, "HmacSM3", "s1", "socketProtocol = HTTP\nifHeart = no\ntimeout = 1\n")
				+ kmsHost(2, b, "HmacSM3", "s2", "socketProtocol = HTTP\nifHeart = no\ntimeout = 1\n"));
		a.close();
		String body = "{\"keyId\":7}";
		String head = "POST /kms HTTP/1.1\r\nHost: kms\r\nContent-Length: " + body.length() + "\r\n";
		// one of the two calls starts on the closed host and is retried on the other
		for (int i = 0; i < 2; i++)
			assertEquals("00" + body, text(comm.buffSwapForKMS_HTTP(new StringBuffer(head), body)));
	}

	@Test
	public void signServerRequestsCarryTheSysnameMac() throws Exception
	{
		StandInHsm a = standIn("127.0.0.2").signServer("sys1", "sign-key-1");
		StandInHsm b = standIn("127.0.0.3").signServer("sys2", "sign-key-2");
		String conf = "";
		int n = 1;
		for (StandInHsm h : new StandInHsm[] { a, b })
			conf += "[HOST" + n + "]\nhsmModel = SHSM\nhost = " + h.getHost() + "\nport = " + h.getPort()
					+ "\nlinkNum = 1\nsysname = sys" + n + "\nsignkey = sign-key-" + n++ + "\n";
		comm("demo", conf);
		List<byte[]> one = comm.buffSwapForSignServer("SIGN|01", "to-sign");
		assertEquals("00to-sign", text(one.get(0)));
		// The second element is the key the answering server reports, from whichever host took the
		// call.
		assertTrue(text(one.get(1)).startsWith("sign-key-"));
		List<byte[]> toB = comm.buffSwapForSignServer("127.0.0.3", "SIGN|01", "to-b");
		assertEquals("00to-b", text(toB.get(0)));
		assertEquals("sign-key-2", text(toB.get(1)));
		// Both broadcast forms must return one entry per host, with the second host echoing all.
		for (List<Communication.Ret> all : List.of(comm.bufferSwapAllForSignServer("SIGN|01", "all"),
				comm.buffSwapForSignServerToAllOrPrimary("SIGN|01", "all"))) {
			assertEquals(2, all.size());
			assertEquals("00all", text(all.get(1).getHsmReturn()));
		}

		// a driver that gives no reply (here the cloud KMS parse of the base driver) fails after the retry window
		comm.finalize();
		comm("demo", "[GLOBAL]\nretryTime = 1\n" + conf);
		TACryptConst.IS_TENG_XUN_CLOUD_KMS = true;
		try {
			comm.buffSwapForSignServer("SIGN|01", "to-sign");
			fail("no reply is a failure");
		} catch (TAException e) {
			assertEquals(ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode(), e.getErrorCode());
		} finally {
			// The flag is a static, so finally clears it and later tests get the normal reply
			// parse.
			TACryptConst.IS_TENG_XUN_CLOUD_KMS = false;
		}
	}

	@Test
	public void uidRoutingKeepsAUidOnOneHostAndMovesOnWhenItIsDown() throws Exception
	{
		StandInHsm a = standIn("127.0.0.2"), b = standIn("127.0.0.3");
		comm("demo", "[GLOBAL]\nretryTime = 1\nheartBeatInterval = 1\n" + hosts("linkNum = 1", a, b));
		String uid = "0A1B2C3D";
		String digest = Forms.byteToHexString(DataConvertUtil.getDigest(Forms.hexStringToByte(uid), "SHA256"));
		int last = Integer.parseInt(digest.substring(digest.length() - 1), 16);
		String expected = last == 0 ? "127.0.0.3" : (last % 2 == 0 ? "127.0.0.2" : "127.0.0.3");
		Map<String, String> data = new HashMap<String, String>();
		data.put("uid", uid);
		for (int i = 0; i < 3; i++)
			assertEquals(expected, comm.buffSwapWithUid("U1x".getBytes(), data).get("host"));

		StandInHsm down = expected.equals("127.0.0.2") ? a : b;
		// downNo is the index of the stopped host in comm.hsms; the test waits until heartbeats
		// mark it unhealthy.
		int downNo = down == a ? 0 : 1;
		down.close();
		assertTrue(await(() -> !comm.hsms[downNo].isHealthy()));
		Map<String, Object> moved = comm.buffSwapWithUid("U1x".getBytes(), data);
		assertNotEquals(expected, moved.get("host"));
		assertEquals("00U1x", text((byte[]) moved.get("result")));
	}

	@Test
	public void uidRoutingMovesOnFromAHealthyHostThatFailsAndThrowsWhenNoneAnswers() throws Exception
	{
		StandInHsm a = standIn("127.0.0.2"), b = standIn("127.0.0.3");
		// hosts() writes timeout = 2, which is lowered to 1 here, and heartbeats are off, so the
		// closed host stays healthy and its failure appears during the call.
		comm("demo", "[GLOBAL]\nretryTime = 1\n" + hosts("linkNum = 1\nifHeart = no", a, b).replace("timeout = 2", "timeout = 1"));
		Map<String, String> data = Map.of("uid", "0A1B2C3D");
		StandInHsm failing = a.getHost().equals(comm.buffSwapWithUid("U1x".getBytes(), data).get("host")) ? a : b;
		failing.close();
		// the host stays healthy without heartbeats; after one more try the other one answers
		assertEquals((failing == a ? b : a).getHost(), comm.buffSwapWithUid("U1x".getBytes(), data).get("host"));
		comm.finalize();

		// Only the surviving host is configured, so once it closes there is no other host to move
		// to and buffSwapWithUid must throw.
		comm("demo", "[GLOBAL]\nretryTime = 1\n" + hosts("linkNum = 1\nifHeart = no", failing == a ? b : a).replace("timeout = 2", "timeout = 1"));
		(failing == a ? b : a).close();
		try {
			comm.buffSwapWithUid("U1x".getBytes(), data);
			fail("a lone host that fails is reported");
		} catch (TAException e) {
		}
	}

	@Test
	public void gsbankUidRoutingPicksTheHostByWeight() throws Exception
	{
		StandInHsm a = standIn("127.0.0.2").kms("app1", "ak1", "s1");
		// b was given not-s2 while the configuration sends s2, so any request HOST2 handles fails
		// its MAC.
		StandInHsm b = standIn("127.0.0.3").kms("app2", "ak2", "not-s2");
		// kmsHost's extra text adds weight = 0, which the replace turns into 100; HOST2 gets no
		// weight line.
		comm("demo", kmsHost(1, a, "HmacSHA256", "s1", "weight = 0\n").replace("weight = 0", "weight = 100")
				+ kmsHost(2, b, "HmacSHA256", "s2", ""));
		// all the weight is on HOST1, so every uid goes there (HOST2 would refuse the MAC)
		for (String uid : new String[] { "u-1", "u-2", "u-3" })
			assertEquals("00data", text(comm.buffSwapWithUidForGsbankKms("KG|01|02|HEX", "data", uid)));
		// HOST1 stays healthy without heartbeats but fails: after one more try HOST2 answers
		comm.finalize();
		comm("demo", "[GLOBAL]\nretryTime = 1\n" + kmsHost(1, a, "HmacSHA256", "s1", "weight = 100\nifHeart = no\ntimeout = 1\n")
				+ kmsHost(2, b, "HmacSHA256", "s2", "ifHeart = no\ntimeout = 1\n"));
		a.close();
		// With a closed, the retry lands on HOST2, and its mismatched secret yields 41MAC CHECK
		// FAILED, which shows the request moved there.
		assertEquals("41MAC CHECK FAILED", text(comm.buffSwapWithUidForGsbankKms("KG|01|02|HEX", "data", "u-1")));
	}

	@Test
	public void executePostsToTheSignServiceUrl() throws Exception
	{
		StandInHsm a = standIn("127.0.0.2");
		StandInHsm service = standIn("127.0.0.3").http();
		comm("demo", hosts("linkNum = 1", a));
		// Every driver is pointed at the sign path on the HTTP StandInHsm, and Execute must return
		// the service's reply as text.
		for (HsmDriver d : comm.getHsms())
			d.initSignService(new URL("http://127.0.0.3:" + service.getPort() + "/sign"), "POST", "close", 2000, 2000, null);
		assertEquals("00sign-this", comm.Execute("sign-this"));
	}
}
