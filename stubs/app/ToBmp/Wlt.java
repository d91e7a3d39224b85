/*
 * Stand-in for the readers' licensed native photo decoder (wlt to bmp), which no registry serves.
 * Decoding needs a licence file bound to the device, and none is made here, so it always refuses:
 * it returns a failure code and writes no bitmap.
 */
package ToBmp;

public class Wlt {
	/** Licence refused. */
	public static final int ERR_LICENCE = -3;

	/** Would decode wltFile into a .bmp beside it with key and licenceFile; here always refuses. */
	public int GetBmp(String wltFile, String key, String licenceFile) {
		return ERR_LICENCE;
	}
}
