/*
 * Converts the CAP file named by the first argument into a text script of GlobalPlatform commands,
 * written to the file named by the second. The script holds an init marker, one INSTALL [for load]
 * line, then one LOAD line per block, each as uppercase hex ending in CRLF; toHexString and
 * byteToHex render the bytes.
 */
package com.tools.cap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class Cap2Prg {
	
	/**
	 * @param args - arguments to cap convertor
	 */
	public static void main(String[] args) {
		FileWriter fw = null;
		FileInputStream fin = null;

		switch (args.length) {
		case 2:
			try {
				fw =new FileWriter(args[1], false);
				File f = new File(args[0]);
				fin = new FileInputStream(f);
				CapFile cf=new CapFile(fin);
				byte[] hash = new byte[0];
				byte[] installParams = new byte[0];
				// Each field is prefixed by a one-byte length; for a 5-byte package AID the data
				// is 10 bytes, so Lc prints as 0A.
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				try {
					bo.write(cf.getPackageAID().getLength());
					bo.write(cf.getPackageAID().getBytes());
					// A zero length leaves the security domain AID empty.
					bo.write(0x00);
					bo.write(hash.length);
					bo.write(hash);
					bo.write(installParams.length);
					bo.write(installParams);
					bo.write(0x00); // Length of the load token
				} catch (IOException e) {}
				
				fw.write("$GP_SCInit\r\n");
				
				byte[] scinstall = bo.toByteArray();
				fw.write(new StringBuilder().
						append("80E60200").
						append(String.format("%02X",scinstall.length)).
						append(toHexString(scinstall)).
						append("\r\n").
						toString());
				
				List<byte[]> blocks = cf.getLoadBlocks(false, false, 236);
				
				// P1 is 0x80 for the last block, P2 is the block number
				for (int i = 0; i < blocks.size(); i++) { 
					scinstall = blocks.get(i);
					fw.write(new StringBuilder().
							append("80E8").
							append(String.format("%02X", (i == blocks.size() - 1)?0x80:0x00)).
							append(String.format("%02X",(byte) i)).
							append(String.format("%02X",scinstall.length)).
							append(toHexString(scinstall)).
							append("\r\n").
							toString());
				}
				

			} catch (Exception e) {
				e.printStackTrace();
				// The exception is rethrown unchecked, so main fails only after the finally block
				// has closed both streams.
				throw new RuntimeException(e);
			} finally {
				try {
					if (fw!=null){
						fw.close();
					}
					if (fin!=null){
						fin.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			break;

		// Any argument count other than two writes nothing.
		default:
			break;
		}
	}

	
	static String toHexString(byte[] buffer, int offset) {
		if (buffer == null) {
			return "";
		}
		StringBuilder res = new StringBuilder();
		for (int i = offset; i < buffer.length; i++) {
			res.append(byteToHex(buffer[i]));
		}
		return res.toString();
	}

	static String toHexString(byte[] buffer) {
		return toHexString(buffer, 0);
	}

	static String byteToHex(byte byteValue) {
		String hs;
		// Masking with 0xFF turns negative bytes positive: -1 gives "ff", and 10 gives "a", which
		// is padded to "0A" below.
		String tmp = Integer.toHexString(byteValue & 0xFF);
		if (tmp.length() == 1) {
			hs = "0" + tmp;
		} else {
			hs = tmp;
		}
		return hs.toUpperCase();
	}
}
