/*
 * Stand-in for the maker's com.soltato.jcaos library, which cannot be had:
 * only the member that this project calls, handed on to BouncyCastle.
 */
package com.soltato.jcaos.util.encoders;

public class Hex {

	/** Decodes hexadecimal text (such as a PDF's /Contents) into bytes. */
	public static byte[] a(String hex) {
		return org.bouncycastle.util.encoders.Hex.decode(hex);
	}
}
