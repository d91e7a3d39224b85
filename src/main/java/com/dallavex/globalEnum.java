package com.dallavex;

/**
 * Results of BtReaderClient.ReadCard.
 */
public enum globalEnum {
	GetDataSuccess, // card record received and saved
	D_ERROR, // nothing received in time
	D_VALIDATE_ERROR // record received but its status byte is not 0x90
}
