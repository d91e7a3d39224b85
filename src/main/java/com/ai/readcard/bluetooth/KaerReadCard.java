/*
 * Drives a BtReaderClient reader: connect and read run through the base class's tasks, and the
 * client's callback reports link changes. Connection state comes from two paths: onBtState sets
 * connected and notifies the pop window on the UI thread, while a failed connect is reported from
 * onPostExecuteConnect. A successful read maps the client's IdCardItem into an
 * IdentificationCardBean and keeps its photo in picBitmap.
 */
package com.ai.readcard.bluetooth;

import android.app.Activity;
import android.content.Context;

import com.ai.utils.ImageUtil;
import com.brisara.client.BtReaderClient;
import com.brisara.client.IClientCallBack;
import com.brisara.client.IdCardItem;
import com.litesuits.android.log.Log;

public class KaerReadCard extends BaseReadCard {
	private BtReaderClient mClient;
	public IClientCallBack mCallback = new IClientCallBack() {
		@Override
		public void onIddataHandle(IdCardItem data) {
		}

		@Override
		public void onBtState(final boolean is_connect) {
			// Only an Activity can post to the UI thread here, so with any other context, link
			// changes neither reach the window nor update connected.
			if(context instanceof Activity){
				Activity activity = (Activity) context;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						readCardPopWindow.connectedState(is_connect);
						connected = is_connect;
					}
				});
			}
		}
	};
	public KaerReadCard(Context context, ReadCardPopWindow readCardPopWindow) {
		super(context, readCardPopWindow);
		mClient = new BtReaderClient(context);
		mClient.setCallBack(mCallback);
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
		if(mClient != null){
			// stop, not disconnectBt: the client's monitor would link up again.
			mClient.stop();
		}
        connected = false;
	}

	@Override
	protected boolean inBackGroundConnect(String macAddress) {
		return mClient.connectBt(macAddress);
	}

	/**
	 * A link that comes up reaches the pop window through mCallback.onBtState; a failed connect
	 * fires no callback, so it is passed on here.
	 */
	@Override
	protected void onPostExecuteConnect(Boolean connected) {
		if (!connected)
			readCardPopWindow.connectedState(false);
	}

	@Override
	protected IdentificationCardBean inBackGroundRead() {
		IdentificationCardBean identificationCardBean = null;
		IdCardItem idcard = mClient.readIDCard();
		// Only result_code 0 counts as success; otherwise, or when there is no item, null is
		// returned and the window receives null.
		if (idcard != null && idcard.result_code == 0) {
			identificationCardBean = new IdentificationCardBean();
			identificationCardBean.setName(idcard.name);
			identificationCardBean.setAddress(idcard.address);
			identificationCardBean.setAuthority(idcard.sign_office);
			// For example, year 1990, month 5 and day 3 give 1990年5月3日.
			identificationCardBean.setBirth(idcard.birth_year + "年"
					+ idcard.birth_month + "月" + idcard.birth_day + "日");
			identificationCardBean.setIdCardNo(idcard.id_num);
			identificationCardBean.setNation(idcard
					.getNationStr(idcard.nation_code));
			identificationCardBean.setSex(idcard.getSexStr(idcard.sex_code));
			// Start and end dates are joined by a hyphen.
			identificationCardBean.setValidate(idcard.useful_s_date + "-"
					+ idcard.useful_e_date);
			if (idcard.picBitmap != null) {
				Log.e("KaerReadCard", idcard.picBitmap);
				identificationCardBean.setImage(ImageUtil
						.bitmapToBase64(idcard.picBitmap));
				// Kept as a Bitmap for getPicBitmap, alongside the Base64 copy in the bean.
				picBitmap = idcard.picBitmap;
			}
		}
        return identificationCardBean;
	}

	@Override
	protected void onPostExecuteCardInfo(IdentificationCardBean identificationCardBean) {
        readCardPopWindow.cardInfo(identificationCardBean);
	}

	@Override
	public boolean getConnected() {
		// Reflects the last callback state or close; the connect path never sets it in this class.
		return connected;
	}

}
