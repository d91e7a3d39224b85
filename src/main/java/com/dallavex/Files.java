/*
 * Reads, writes, checks and deletes files in the app's private storage through the Context given
 * to the constructor, and appends hex dumps to Log.txt there.
 */
package com.dallavex;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Files {
	private static final String TAG = "\ufffd\ufffd\u0434\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd";
    private Context context = null;
    
    public Files(Context context) {
    	this.context = context;
    }
    
    /**
     * Passes a new len-byte array with buffer, offset and len to Util.memcpy, then writes that
     * array; isAppend chooses between appending and replacing the file.
     */
    public void WriteByteToFile(String fileName, byte []buffer, int offset, int len, boolean isAppend) throws IOException {
    	
    	FileOutputStream fos = context.openFileOutput(fileName, isAppend ? Context.MODE_APPEND : Context.MODE_PRIVATE);
    	
    	byte []tmpData = new byte[len];
    	
    	Util.memcpy(tmpData, 0, buffer, offset, len);
    	
		try {
			fos.write(tmpData);
			fos.close();
		} catch (IOException e) {
			Log.w(TAG, e.getMessage());
			throw e;
		}
		finally{
			fos.close();
		}
    }
       
    public void WriteStringToFile(String fileName, String content, boolean isAppend) throws IOException {
    	
    	FileOutputStream fos = context.openFileOutput(fileName, isAppend ? Context.MODE_APPEND : Context.MODE_PRIVATE);
    	
    	try {
			fos.write(content.getBytes());
			fos.close();
		} catch (IOException e) {
			Log.w(TAG, e.getMessage());
			throw e;
		}
		finally{
			fos.close();
		}	
    }
    
    /**
     * Reads one byte at a time until end of file, so buffer must hold the whole file or the store
     * throws ArrayIndexOutOfBoundsException; returns the byte count, 0 for an empty file.
     */
    public int ReadByteToBuf(String fileName, byte []buffer) throws IOException {
    	
    	FileInputStream fis = context.openFileInput(fileName);
    	
    	int	nReadBytes = 0;
    	int len;
		try {
			while ((len = fis.read()) != -1) {
				buffer[nReadBytes] = (byte)len;
				nReadBytes++;
			}
		} finally {
			fis.close();
		}
    	
    	return nReadBytes;
    }
    
    public boolean DeleteFile(String fileName) {

    	return context.deleteFile(fileName);
    }
    
    /**
     * Checks the app's files directory, the same one openFileOutput writes to.
     */
    public boolean IsExist(String fileName) {
    	String path = context.getFilesDir().getAbsolutePath() + "/";
    	File f = new File(path + fileName);
    	return f.exists();
    }
    
    /**
     * Each call appends one line: key, then Util.toHexStringWithSpace(buffer, len), then a
     * newline.
     */
    public void DEBUGTOLOG(byte []buffer, int len, String key) throws IOException {
    	key += Util.toHexStringWithSpace(buffer, len);
    	key += '\n';
    	WriteStringToFile("Log.txt", key, true);
    }
}
