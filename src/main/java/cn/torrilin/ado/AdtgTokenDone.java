/*
 * Reads and writes the single end-of-tablegram marker byte 0x0F; a different byte read from the
 * stream is printed to standard output rather than rejected.
 */
package cn.torrilin.ado;

import java.io.IOException;

public class AdtgTokenDone {
	/**
	 * This token always have the value 0x0F.
	 */
	private static final byte adtgTokenDone = 0x0F;

	public AdtgTokenDone(DataInputStream dis) throws IOException {
		byte token = (byte) dis.read();
		if (adtgTokenDone != token) {
			System.out.println("Invalid AdtgTokenDone token." + token);
		}
	}

	public void write(DataOutputStream dos) throws Exception {
		dos.write(adtgTokenDone);
	}
}
