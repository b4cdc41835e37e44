/* Stand-in for smack-android's AndroidSmackInitializer (org.igniterealtime.smack:smack-android is not
 * served at 4.1.0-alpha3, the Smack version the app builds against). smack-core's SmackInitialization
 * loads this class by name as an optional startup class; like the real one it gives Smack its Base64
 * encoders backed by android.util.Base64. Without them data.Message's Base64.decodeToString and SASL
 * PLAIN/DIGEST-MD5 fail, as smack-core ships no encoder of its own. */
package org.jivesoftware.smack.android;

import org.jivesoftware.smack.initializer.SmackInitializer;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.jivesoftware.smack.util.stringencoder.Base64UrlSafeEncoder;
import org.jivesoftware.smack.util.stringencoder.StringEncoder;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

public class AndroidSmackInitializer implements SmackInitializer {

	@Override
	public List<Exception> initialize() {
		Base64.setEncoder(new AndroidBase64Encoder());
		Base64UrlSafeEncoder.setEncoder(new AndroidBase64UrlSafeEncoder());
		return Collections.emptyList();
	}

	@Override
	public List<Exception> initialize(ClassLoader classLoader) {
		return initialize();
	}

	/** Plain Base64 without line breaks; decoding ignores line breaks and other whitespace. */
	private static class AndroidBase64Encoder implements Base64.Encoder {
		private static final int FLAGS = android.util.Base64.NO_WRAP;

		@Override
		public byte[] decode(String string) {
			return android.util.Base64.decode(string, android.util.Base64.DEFAULT);
		}

		@Override
		public byte[] decode(byte[] input, int offset, int len) {
			return android.util.Base64.decode(input, offset, len, android.util.Base64.DEFAULT);
		}

		@Override
		public String encodeToString(byte[] input, int offset, int len) {
			return android.util.Base64.encodeToString(input, offset, len, FLAGS);
		}

		@Override
		public byte[] encode(byte[] input, int offset, int len) {
			return android.util.Base64.encode(input, offset, len, FLAGS);
		}
	}

	/** URL-safe Base64 of UTF-8 strings, without line breaks. */
	private static class AndroidBase64UrlSafeEncoder implements StringEncoder {
		private static final int FLAGS = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;

		@Override
		public String encode(String string) {
			try {
				return android.util.Base64.encodeToString(string.getBytes("UTF-8"), FLAGS);
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException("UTF-8 not supported", e);
			}
		}

		@Override
		public String decode(String string) {
			try {
				return new String(android.util.Base64.decode(string, FLAGS), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException("UTF-8 not supported", e);
			}
		}
	}
}
