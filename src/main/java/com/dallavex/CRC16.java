/*
 * Computes 16-bit CRCs two ways: get_crc16 runs a bitwise LSB-first loop with the reflected
 * polynomial 0x8408 and writes the result into a caller's two-byte array, while getCrc16 runs an
 * MSB-first nibble table over polynomial 0x1021 and returns the value. The two methods share no
 * state and give different checksums for the same bytes.
 */
package com.dallavex;

public class CRC16 {

	private static final String TAG = "crc";
	
	/**
	 * Starts from 0xFFFF with no final XOR and writes the CRC low byte first into pcrc, which
	 * needs at least two elements; the return value is 0 in every case, and buflen 0 returns
	 * before pcrc is touched.
	 */
	public static int get_crc16(byte[] bufData, int buflen, byte[] pcrc)
	{
	    int ret = 0;
	    int CRC = Integer.parseInt("FFFF", 16);
	    int POLYNOMIAL = Integer.parseInt("8408", 16);
	    int i, j;
	     
	    if (buflen == 0)
	    {
	        return ret;
	    }
	    
	    for (i = 0; i < buflen; i++)
	    {
	        // Masking with 0x00ff stops sign extension, so byte 0x80 adds 0x0080 rather than
	        // 0xFF80.
	        CRC ^= 0x00ff & (int)bufData[i];
	        for (j = 0; j < 8; j++)
	        {
	            if ((CRC & 0x01) != 0)
	            {
	                CRC = (CRC >> 1) ^ POLYNOMIAL;
				
	            } 
				else 
				{
	                CRC = CRC >> 1;
	            }
	        }
	    }
	    
	    System.out.println(Integer.toHexString(CRC));
	    pcrc[0] = (byte)(CRC&0xff);
	    pcrc[1] = (byte)(CRC>>8);
	    
	    return ret;
	}
	
	/**
	 * Entry i is i times 0x1021 without carries, for example 3 gives 0x3063; the (short) casts
	 * hold entries at or above 0x8000.
	 */
	private final static short Crc16CCITT_Table[] =
					   {
					 0x0000,
					 0x1021,
					 0x2042,
					 0x3063,
					 0x4084,
					 0x50a5,
					 0x60c6,
					 0x70e7,
					 (short)0x8108,
					 (short)0x9129,
					 (short)0xa14a,
					 (short)0xb16b,
					 (short)0xc18c,
					 (short)0xd1ad,
					 (short)0xe1ce,
					 (short)0xf1ef
					   };
	
	/**
	 * Starts from 0 and takes the high nibble, then the low nibble, of each byte; the result is a
	 * signed short, so CRCs of 0x8000 and above come back negative.
	 */
	public static short getCrc16(byte[] pDataIn, int DataLen)
	{                                                                                                         
	 
		byte temp;                                   
		int n;                                      
		int tempIndex;                           
		
		short crc=0x0000;                                  
		
		for(n=0;n<DataLen;n++)                           
		{   
			temp = (byte)(crc>>8&0xff);                            //作无符号运算                               
			temp = (byte)((temp&0xff)>>4);                            //右移4位，保留0~15，作无符号运算                   
			crc = (short) (crc<<4);                                //先移4位为计算做准备                                   
			tempIndex = (byte)(temp^((pDataIn[n]&0xff)/16));          //作无符号运算                                 
			crc = (short)(Crc16CCITT_Table[tempIndex] ^ crc);   
			
			temp = (byte)(crc>>8&0xff);                            //作无符号运算                               
			temp = (byte)((temp&0xff)>>4);                            //右移4位，保留0~15，做无符号运算                    
			crc = (short)(crc<<4);                                 //先移4位为计算做准备                                  
			tempIndex = (byte)(temp^(pDataIn[n]&0xf));                 //作无符号运算                                 
			crc = (short)(Crc16CCITT_Table[tempIndex] ^ crc);       
		}                                                                                                           
		
		return (short)(0xFFFF & crc);                            
	}               

}
