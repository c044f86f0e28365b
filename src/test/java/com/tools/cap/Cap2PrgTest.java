/*
 * Checks CAP loading end to end and in parts: Cap2Prg must turn a sample CAP file into a four-line
 * script, and CapFile, built from small in-memory ZIPs, must order components, write the C4 length
 * and cut blocks by size and by component.
 */
package com.tools.cap;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class Cap2PrgTest {

	@Test
	public void writesScriptForSampleCap() throws Exception {
		File out = File.createTempFile("script", ".txt");
		Cap2Prg.main(new String[] { "src/test/resources/sample.cap", out.getPath() });
		String[] lines = new String(Files.readAllBytes(out.toPath()), ISO_8859_1).split("\r\n");
		assertEquals(4, lines.length);
		assertEquals("$GP_SCInit", lines[0]);
		assertEquals("80E602000B06A0000000010100000000", lines[1]);
		// The load file: C4, 82 016F for 367 bytes of components, then the Header component.
		assertTrue(lines[2].startsWith("80E80000ECC482016F010010DECAFFED"));
		assertTrue(lines[3].startsWith("80E8800187"));
		// Each hex line is twice its byte count, five command header bytes plus data; the 371 load
		// bytes (C4, three length bytes, 367) leave 135 = 0x87 for the last block.
		assertEquals(2 * (5 + 236), lines[2].length());
		assertEquals(2 * (5 + 135), lines[3].length());
	}

	@Test
	public void loadBlocksFollowTheRules() throws IOException {
		CapFile cap = new CapFile(new ByteArrayInputStream(cap("Method", "Debug", "Header", "Class", "Descriptor")));
		// Components come out in ORDER, not ZIP order: Header 6 + Class 5 + Method 6 = 17 = 0x11,
		// a one-byte length; Descriptor and Debug add 15 only with debug.
		assertEquals("\u00C4\u0011HeaderClassMethod|", text(cap.getLoadBlocks(false, false, 236)));
		assertEquals("\u00C4\u0020HeaderClassMethodDescriptorDebug|", text(cap.getLoadBlocks(true, false, 236)));
		// With separate components and blocks of 4, the first cut holds C4, 11 and Header, eight
		// bytes, giving He and ader; Class alone gives Clas and s.
		assertEquals("\u00C4\u0011He|ader|Clas|s|Meth|od|", text(cap.getLoadBlocks(false, true, 4)));
	}

	@Test(expected = IOException.class)
	public void refusesWhatIsNoCapFile() throws IOException {
		new CapFile(new ByteArrayInputStream("not a CAP file".getBytes()));
	}

	// A CAP file whose components each hold their own name.
	private static byte[] cap(String... names) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bo);
		for (String name : names) {
			zip.putNextEntry(new ZipEntry("p/javacard/" + name + ".cap"));
			zip.write(name.getBytes(ISO_8859_1));
		}
		zip.close();
		return bo.toByteArray();
	}

	/**
	 * A | after each block lets tests compare block boundaries as text, and ISO-8859-1 maps each
	 * byte to one char.
	 */
	private static String text(List<byte[]> blocks) {
		String res = "";
		for (byte[] block : blocks) {
			res += new String(block, ISO_8859_1) + "|";
		}
		return res;
	}
}
