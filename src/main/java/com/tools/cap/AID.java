package com.tools.cap;

/**
 * An application identifier, as the CAP file's Header component names the package.
 */
public class AID {

	private final byte[] bytes;

	/**
	 * Holds the given array itself; getBytes hands out that same array.
	 */
	public AID(byte[] bytes) {
		this.bytes = bytes;
	}

	public int getLength() {
		return bytes.length;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
