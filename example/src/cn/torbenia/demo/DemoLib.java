/*
 * Exercises the demo device library end to end. It builds the library from the first argument or a
 * default configuration path, then sends three ASCII commands to the device pool and prints the
 * device serials. It swaps one buffer over an opened session, and releases the library in a
 * finally block.
 */
package cn.torbenia.demo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.net.Session;

/**
 * Example caller's library: an HSM library for the "demo" device model.
 */
public class DemoLib extends BaseHardLib {

	public DemoLib(String conf) throws TAException {
		super(conf);
	}

	@Override
	protected void setDriverModel() {
		driverModel = "demo";
	}

	/** Sends one command to a device of the pool and returns its reply. */
	public byte[] command(byte[] cmd) throws TAException {
		return comm.buffSwap(cmd);
	}

	public static void main(String[] args) throws Exception {
		DemoLib lib = new DemoLib(args.length > 0 ? args[0] : "example/demo.ini");
		try {
			for (String cmd : new String[] { "A0hello", "B2world", "C4three" }) {
				System.out.println(cmd + " -> " + new String(lib.command(cmd.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII));
			}
			System.out.println("serials: " + Arrays.toString(lib.comm.getDeviceSerial()));
			Session session = lib.openSession();
			System.out.println("session S1 -> " + new String(session.bufferSwap("S1session".getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII));
			// Skipped when an earlier step throws; the finally block then only calls finalize.
			lib.closeSession(session);
		} finally {
			lib.finalize();
		}
	}
}
