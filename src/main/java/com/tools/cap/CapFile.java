package com.tools.cap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A Java Card CAP file: a ZIP whose entries .../javacard/<Name>.cap hold the components.
 */
public class CapFile {

	// The load order; the last two are sent only with the debug information.
	static final String[] ORDER = { "Header", "Directory", "Import", "Applet", "Class", "Method",
			"StaticField", "Export", "ConstantPool", "RefLocation", "Descriptor", "Debug" };

	/**
	 * Keyed by the entry name between the last "javacard/" and ".cap", so "p/javacard/Method.cap"
	 * gives "Method".
	 */
	private final Map<String, byte[]> components = new HashMap<String, byte[]>();

	public CapFile(InputStream in) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
			String name = e.getName();
			int i = name.lastIndexOf("javacard/");
			if (i >= 0 && name.endsWith(".cap")) {
				// 9 is the length of "javacard/" and 4 of ".cap"; a later entry of the same name
				// replaces the earlier one.
				components.put(name.substring(i + 9, name.length() - 4), zip.readAllBytes());
			}
		}
		if (!components.containsKey("Header")) {
			throw new IOException("Not a CAP file: no Header component");
		}
	}

	public AID getPackageAID() {
		// Tag, size, magic, CAP minor and major, flags, package minor and major, then the AID.
		byte[] header = components.get("Header");
		// Byte 12 holds the AID length, and the AID follows from offset 13.
		return new AID(Arrays.copyOfRange(header, 13, 13 + header[12]));
	}

	/**
	 * @return the Load File Data Block (C4, BER length, components) cut into blocks of at most
	 *         blockSize bytes; with separateComponents no block holds bytes of two components
	 */
	public List<byte[]> getLoadBlocks(boolean includeDebug, boolean separateComponents, int blockSize) {
		List<byte[]> parts = new ArrayList<byte[]>();
		int length = 0;
		// Without debug the loop stops before Descriptor and Debug; absent components are skipped.
		for (int i = 0; i < ORDER.length - (includeDebug ? 0 : 2); i++) {
			byte[] component = components.get(ORDER[i]);
			if (component != null) {
				parts.add(component);
				length += component.length;
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xC4);
		// BER length: up to 0x7F in one byte, 81 LL up to 0xFF, else 82 HH LL; write keeps the low
		// eight bits, so 367 gives 82 01 6F.
		if (length >= 0x100) {
			out.write(0x82);
			out.write(length >> 8);
		} else if (length >= 0x80) {
			out.write(0x81);
		}
		out.write(length);
		List<byte[]> blocks = new ArrayList<byte[]>();
		for (byte[] component : parts) {
			out.writeBytes(component);
			// Cutting after each component ends a block at its boundary, so a block may be shorter
			// than blockSize.
			if (separateComponents) {
				cut(out, blockSize, blocks);
			}
		}
		cut(out, blockSize, blocks);
		return blocks;
	}

	/**
	 * Splits the buffer into blockSize pieces, the last one possibly shorter, then empties it; an
	 * empty buffer adds no block.
	 */
	private static void cut(ByteArrayOutputStream out, int blockSize, List<byte[]> blocks) {
		byte[] data = out.toByteArray();
		for (int i = 0; i < data.length; i += blockSize) {
			blocks.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + blockSize)));
		}
		out.reset();
	}
}
