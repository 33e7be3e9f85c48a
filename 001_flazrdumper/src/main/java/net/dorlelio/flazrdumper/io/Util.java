package net.dorlelio.flazrdumper.io;

/**
 * FLV のバイト列を読むための関数。
 */
public class Util {
	/** An unsigned big-endian 24-bit integer, such as an FLV tag's body size. */
	public static int intFrom3bytes(byte[] b) {
		return (b[0] & 0xFF) << 16 | (b[1] & 0xFF) << 8 | (b[2] & 0xFF);
	}
	/** An unsigned big-endian 32-bit integer, such as an FLV PreviousTagSize. */
	public static int intFrom4bytes(byte[] b) {
		return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
	}
	/** The first n bytes (fewer when data is shorter) as two-digit hex separated by spaces. */
	public static String hexString(byte[] data, int n) {
		StringBuffer sb = new StringBuffer();
		for( int i = 0; i < n && i < data.length; i++ ) {
			if( i > 0 ) sb.append(' ');
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}
}
