/*
 * Drives a reader through a BtReaderClient that is started as soon as the object is built and
 * needs an Activity as context. Connecting runs connectBt on the LinkTask thread and stores the
 * outcome in connected. Every read connects again before calling id2ReadCard, so a read can
 * succeed even when no earlier connect did. A good read fills an IdentificationCardBean from the
 * card bytes and, when a photo file is produced, decodes it into picBitmap and a Base64 copy.
 */
package com.ai.readcard.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ai.utils.ImageUtil;
import com.dallavex.BtReaderClient;

public class SSReadCard extends BaseReadCard {
	private final String TAG = "SSReadCard";
	private BluetoothAdapter mAdapter;
	private BluetoothDevice mDevice;
	private BtReaderClient mClient;
	private ReceiveBtStateData mBtState;

	// 身份证返回字段
	public final String NAME = "name";
	public final String SEX = "sex_code";
	public final String NATIVE = "nation_code";
	public final String BIRTH = "birth";
	public final String ADDRESS = "address";
	public final String ID = "id_num";
	public final String SIGN_OFFICE = "sign_office";
	public final String START_DATE = "useful_s_date";
	public final String END_DATE = "useful_e_date";


	/**
	 * Receives the client's state changes but ignores them, so connected here depends only on
	 * connect results and close.
	 */
	class ReceiveBtStateData implements BtReaderClient.BtStateCallback {
		@Override
		public void onBtState(final int btNumber, final int state,
				final Activity activity) {
		}
	}

	public SSReadCard(Context context, ReadCardPopWindow readCardPopWindow) {

		super(context, readCardPopWindow);
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		// The cast throws ClassCastException unless the context is an Activity.
		mClient = new BtReaderClient((Activity) context);
		mBtState = new ReceiveBtStateData();
		mClient.setCallBack(mBtState);
		mClient.Start();
	}

	@Override
	protected void connectedDevice(String macAddress, String name) {
		new LinkTask().execute(macAddress);
		this.macAddress = macAddress;
		this.name = name;
	}

	@Override
	protected void readCardInfo() {
		new ReadTask().execute(macAddress);
	}

	@Override
	protected void close() {

		try {
			if (mClient != null)
				mClient.disconnect();
		} catch (Exception e) {
			Log.e(TAG, "Close device error: " + e.toString());
		}
        connected = false;
	}

	@Override
	protected boolean inBackGroundConnect(String macAddress) {

		boolean bRet = false;

		try {
			if (null != mClient) {
				bRet = mClient.connectBt(macAddress);
				// Waits two seconds after connectBt, whatever it returned, on the background
				// thread.
				Thread.sleep(2000);
			}
		} catch (Exception e) {
			Log.i(TAG, "Connect device error");
			bRet = false;
		}

		// Written from a background thread, both by LinkTask and again by each read.
		connected = bRet;
		return bRet;
	}

	@Override
	protected void onPostExecuteConnect(Boolean connected) {
        readCardPopWindow.connectedState(connected);
	}

	@Override
	protected IdentificationCardBean inBackGroundRead() {
		IdentificationCardBean identificationCardBean = null;

		// getRemoteDevice throws IllegalArgumentException for an invalid address, and this call
		// sits outside the try, so that exception reaches ReadTask.
		mDevice = mAdapter.getRemoteDevice(macAddress);

		if (null == mDevice) {
			return null;
		}

		try {

			// Reconnects on each read, which costs the two-second wait in inBackGroundConnect.
			if (inBackGroundConnect(macAddress)) {

				if (null != mClient) {
					int nRet = mClient.id2ReadCard();
					Log.w(TAG, "id2ReadCard nRet: " + nRet);

					// Only 0 from id2ReadCard counts as a read; other values return null.
					if (nRet == 0) {
						byte[] cardInfo = mClient.GetCardInfoBytes();
						if (null != cardInfo) {
							identificationCardBean = new IdentificationCardBean ();
							identificationCardBean.setName(mClient.GetName(cardInfo));
							// Gender 1 maps to 男; any other value maps to 女.
							identificationCardBean.setSex(mClient.GetGender(cardInfo) == 1?"男":"女");
							identificationCardBean.setNation(mClient.GetNational(cardInfo));
							identificationCardBean.setBirth(mClient.GetBirthday(cardInfo));
							identificationCardBean.setAddress(mClient.GetAddress(cardInfo));
							identificationCardBean.setAuthority(mClient.GetIssued(cardInfo));
							identificationCardBean.setValidate(mClient.GetStartDate(cardInfo)+"-"+mClient.GetEndDate(cardInfo));
							identificationCardBean.setIdCardNo(mClient.GetIndentityCard(cardInfo));
							
							// GetPic decodes zp.wlt, which Files wrote to getFilesDir(), into zp.bmp
							// beside it; a return above 0 means a photo was produced.
							String wltPath = context.getFilesDir().getAbsolutePath() + "/";
							String termBPath = "/mnt/sdcard/";
							int nret = mClient.GetPic(wltPath, termBPath);
							Log.w("ComShell", "In handler GetPic nRet is:" + nret);
							if(nret>0){
								
								picBitmap = BitmapFactory.decodeFile(wltPath + "zp.bmp");
								identificationCardBean.setImage(ImageUtil.bitmapToBase64(picBitmap));
								Log.e("字符串长度+图片大小", ImageUtil.bitmapToBase64(picBitmap).length()+"------"+picBitmap.getRowBytes()*picBitmap.getHeight());
								// The photo is already decoded into picBitmap, so the file can be
								// removed; deleteFile looks in the same files directory as
								// wltPath.
								context.deleteFile("zp.bmp");
							}
						}
					} else {
						Log.i(TAG, "Read ID card failed.");
					}

				}else{
					Log.i(TAG, "Shake hands with device failed.");
				}
			} else {
				Log.i(TAG, "Connect device failed.");
			}
		} catch (Exception e) {
			// If this happens after the bean was created, the partly filled bean is dropped.
			Log.e(TAG, "Read ID card error: " + e.toString());
			identificationCardBean = null;
		}
		return identificationCardBean;
	}

	@Override
	protected void onPostExecuteCardInfo(IdentificationCardBean identificationCardBean) {
        // Runs on the UI thread; a null bean means the device lookup, the connection or the read
        // failed.
        readCardPopWindow.cardInfo(identificationCardBean);
	}

	@Override
	public boolean getConnected() {
		return connected;
	}
}
