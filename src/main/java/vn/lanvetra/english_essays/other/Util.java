/*
 * Static helpers: an MD5 hex digest and three setters for view visibility.
 */
package vn.lanvetra.english_essays.other;

import android.view.View;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {

	/**
	 * MD5 of the text as 32 lower-case hex digits, used for API hashes and audio file names.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			// Signum 1 reads the digest as positive, and %032x pads with leading zeros, so a
			// digest starting with 0x0a still yields 32 digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	public static void showView(View view) {
		view.setVisibility(View.VISIBLE);
	}

	public static void hideView(View view) {
		view.setVisibility(View.GONE);
	}

	/**
	 * INVISIBLE keeps the view's layout space, while GONE in hideView frees it.
	 */
	public static void invisView(View view) {
		view.setVisibility(View.INVISIBLE);
	}
}
