/*
 * Collects byte arrays and strings into one growing buffer and hands the joined bytes back as a
 * new array.
 */
package jp.co.evrevan.framework;

import java.io.ByteArrayOutputStream;

public class ByteBuilder {
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public ByteBuilder(byte[] data) {
		// The constructor skips null, but append itself needs a non-null array.
		if (data != null) {
			append(data);
		}
	}

	public ByteBuilder append(byte[] data) {
		buffer.write(data, 0, data.length);
		return this;
	}

	public ByteBuilder append(String text) {
		// Uses the platform default charset, so non-ASCII text may encode differently between
		// runtimes.
		return append(text.getBytes());
	}

	public byte[] getBytes() {
		return buffer.toByteArray();
	}
}
