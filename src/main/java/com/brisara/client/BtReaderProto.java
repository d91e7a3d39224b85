/*
 * Builds the byte frames sent to the reader and converts reply bytes to text. Each frame is A5 A5,
 * a sequence byte, a command byte, a two-byte big-endian body length, the body, and an XOR
 * checksum. FormatDownLinkData and FormatDownIsKaerData take the sequence byte from the shared
 * proto_series counter and advance it; ReturnLinkData uses the value the caller passes.
 */
package com.brisara.client;

public class BtReaderProto 
{
    /**
     * Only the low 8 bits are sent, so after 0xFF the sequence byte wraps to 0x00 while the int
     * keeps counting.
     */
    public static int proto_series = 0x55;
	
	public static byte[] FormatDownIsKaerData(byte cmd, byte[] body)
	{
		byte[] outdata;
		int outlen = 0;
		
		if(body != null){
			outlen = body.length;
		}
		outdata = new byte[outlen + 7];
		
		int index = 0;
		outdata[index++] = (byte)0xA5;
		outdata[index++] = (byte)0xA5;
		outdata[index++] = (byte)(proto_series&0x000000ff);
		proto_series++;
		outdata[index++] = cmd;
		outdata[index++] = (byte)(outlen / 256);
		outdata[index++] = (byte)(outlen);
		
		if (outlen > 0) {
			for (int i = 0; i < outlen; i++) {
				outdata[index++] = body[i];
			}
		}
			
		byte checkSum = checksum(outdata);
		outdata[index++] = checkSum;
		
		return outdata;
	}
	/**
	 * Example with proto_series at 0x55, command 0x10 and no body: A5 A5 55 10 00 00 45, because
	 * 0x55 ^ 0x10 = 0x45.
	 */
	public static byte[] FormatDownLinkData(byte cmd, byte[] body)
	{
		byte[] outdata;
		int outlen = 0;
		
		if(body != null){
			outlen = body.length;
		}
		outdata = new byte[outlen + 7];
		
		int index = 0;
		outdata[index++] = (byte)0xA5;
		outdata[index++] = (byte)0xA5;
		outdata[index++] = (byte)(proto_series&0x000000ff);
		proto_series++;
		outdata[index++] = cmd;
		// Example: a 300-byte body gives 0x01 then 0x2C. A length above 65535 loses its high bits.
		outdata[index++] = (byte)(outlen / 256);
		outdata[index++] = (byte)(outlen);
		
		if (outlen > 0) {
			for (int i = 0; i < outlen; i++) {
				outdata[index++] = body[i];
			}
		}
			
		byte checkSum = checksum(outdata);
		outdata[index++] = checkSum;
		
		return outdata;
	}

	public static byte[] ReturnLinkData(byte cmd, byte[] body, int reserved)
	{
		byte[] outdata;
		int outlen = 0;
		
		if(body != null){
			outlen =body.length;
		}
		outdata = new byte[outlen + 7];
		
		int index = 0;
		outdata[index++] = (byte)0xA5;
		outdata[index++] = (byte)0xA5;
		outdata[index++] = (byte)reserved;
		outdata[index++] = cmd;
		outdata[index++] = (byte)(outlen / 256);
		outdata[index++] = (byte)(outlen);
		
		for (int i = 0; i < outlen; i++) {
			outdata[index++] = body[i];
		}
			
		byte checkSum = checksum(outdata);
		outdata[index++] = checkSum;
		
		return outdata;
	}
	
	/**
	 * XORs every byte from index 2 to the end; the A5 A5 prefix is not covered. The last slot is
	 * still 0 when this runs, so it does not change the sum.
	 */
	private static byte checksum(byte[] data) 
	{
		byte sum = data[2];
		for(int i = 3; i < data.length; i++)
		{
			sum = (byte) (sum ^ data[i]);
		}
		return sum;
	}
	
	/**
	 * Each byte is cast straight to char, so bytes 0x80-0xFF sign-extend to U+FF80-U+FFFF. Null or
	 * empty input gives null.
	 */
	public static String bytesToASCString(byte[] bytes) {
		int len = bytes != null ? bytes.length : 0;
		if (bytes != null && len > 0) {
			char[] dst = new char[len];
			for (int i = 0; i < len; i++) {
				dst[i] = (char)bytes[i];
			}
			return String.valueOf(dst);
		}
		return null;
	}
	
	/**
	 * Gives two lowercase digits per byte: {0x0A, 0xFF} gives 0aff. Null or empty input gives
	 * null.
	 */
	public static String bytesToHexString(byte[] bytes) {
		int len = bytes != null ? bytes.length : 0;
		if (bytes != null && len > 0) {
			StringBuilder ret = new StringBuilder("");
			for (int i = 0; i < len; i++) {
				String hex = Integer.toHexString(bytes[i] & 0xFF);
				if (hex.length() < 2) {
					ret.append(0);
				}
				ret.append(hex);
			}
			return ret.toString();
		}
		return null;
	}

}
