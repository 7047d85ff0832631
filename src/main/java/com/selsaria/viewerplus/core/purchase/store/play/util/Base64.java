/*
 * Wraps android.util.Base64. encode writes padded text with no line breaks. decode reports null or
 * malformed input as the checked Base64DecoderException.
 */
package com.selsaria.viewerplus.core.purchase.store.play.util;

/**
 * Base64 (RFC 2045 alphabet, padded, no line breaks) for store receipts.
 */
public class Base64 {

	private Base64() {
	}

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		// Null gets the same checked exception as malformed text, so callers handle one failure
		// type.
		if (s == null) {
			throw new Base64DecoderException("null input");
		}
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
