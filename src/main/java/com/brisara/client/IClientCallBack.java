/*
 * Callbacks from BtReaderClient for cards that have been read and for connection changes.
 */
package com.brisara.client;

/**
 * What BtReaderClient reports to its user: each card it reads and each change of the link.
 */
public interface IClientCallBack {
	void onIddataHandle(IdCardItem data);

	void onBtState(boolean is_connect);
}
