/*
 * Decrypts blocks with Triple DES in ECB mode.
 */
package com.dallavex;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Triple DES as the telecom read uses it: ECB, no padding, so data is a multiple of 8 bytes.
 */
public class Des3 {

	/** Decrypts data with the 24-byte key; a shorter key throws InvalidKeyException. */
	public static byte[] ees3DecodeECB(byte[] key, byte[] data) throws Exception {
		SecretKey deskey = SecretKeyFactory.getInstance("desede").generateSecret(
				new DESedeKeySpec(key));
		// ECB needs no IV, so init takes only the mode and the key.
		Cipher cipher = Cipher.getInstance("desede/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, deskey);
		// A data length that is not a multiple of 8 throws IllegalBlockSizeException.
		return cipher.doFinal(data);
	}
}
