/*
 * Common frame for Bluetooth ID card readers: subclasses supply the device calls, and two
 * AsyncTasks run them off the UI thread. LinkTask passes the MAC address to inBackGroundConnect
 * and hands the result to onPostExecuteConnect. ReadTask clears picBitmap, calls inBackGroundRead
 * and passes the bean, which may be null, to onPostExecuteCardInfo. Subclasses share the connected
 * flag, the context and the pop window, and they report their results to that window.
 */
package com.ai.readcard.bluetooth;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

public abstract class BaseReadCard {
    protected boolean connected;
    protected Context context;
    /**
     * The photo of the last read; null when it returned none.
     */
    protected Bitmap picBitmap;
    protected ReadCardPopWindow readCardPopWindow;
    protected String macAddress;
    protected String name;

    public BaseReadCard(Context context,ReadCardPopWindow readCardPopWindow) {
        this.context = context;
        this.readCardPopWindow = readCardPopWindow;
    }

    public Bitmap getPicBitmap() {
        return picBitmap;
    }

    protected class LinkTask extends AsyncTask<String, Boolean, Boolean> {
        private String devicename = "";
        @Override
        protected void onPreExecute() {

        }
        @Override
        protected Boolean doInBackground(String... params) {
            // Only the first argument is used, as the MAC address; executing with no arguments
            // would throw.
            return inBackGroundConnect(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onPostExecuteConnect(result);
        }
    }
    public class ReadTask extends AsyncTask<String, Void, IdentificationCardBean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected IdentificationCardBean doInBackground(String... params) {
            // Cleared first so that a read with no photo does not leave the previous card's
            // picture behind.
            picBitmap = null;
            return inBackGroundRead();
        }

        @Override
        protected void onPostExecute(IdentificationCardBean result) {
            onPostExecuteCardInfo(result);
        }
    }
    protected abstract void connectedDevice(String macAddress, String name);
    protected abstract void readCardInfo();
    protected abstract void close();
    protected abstract void onPostExecuteConnect(Boolean connected);
    protected abstract boolean inBackGroundConnect(String macAddress);
    protected abstract IdentificationCardBean inBackGroundRead();
    protected abstract void onPostExecuteCardInfo(IdentificationCardBean identificationCardBean);
    public abstract boolean getConnected();
    public interface ReadCardCallBack {
        public void connectedState(boolean isConnected);
        public void cardInfo(IdentificationCardBean identificationCardBean);
    }
}
