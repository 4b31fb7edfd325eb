/*
 * Encodes ints as little-endian base-128 values, seven bits per byte with the high bit set on
 * every byte but the last, and decodes them back.
 */
package org.zeroturnaround.eclipse.debug.util.log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PackUtils {

	public static void writeCompactInt(OutputStream outStream, int data) throws IOException {
		int d = data;
		// The unsigned shift makes negative values end after five bytes; for example 300 is
		// written as 0xAC 0x02.
		while ((d & ~0x7F) != 0) {
			final int portion = (d & 0x7F) | 0x80;
			outStream.write(portion);
			d >>>= 7;
		}
		outStream.write(d);
	}
	
	public static int readCompactInt(InputStream inStream) throws IOException {
		int result = 0, offset = 0;
		
		while (true) {
			final int nextByte = inStream.read();
			
			if (nextByte < 0) {
				throw new EOFException();
			}
			
			result |= (nextByte & 0x7F) << offset;
			
			if ((nextByte & 0x80) == 0) { // a clear high bit marks the last byte
				return result;
			}
			
			offset += 7;
		}
	}
}
