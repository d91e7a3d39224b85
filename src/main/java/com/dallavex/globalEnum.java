/*
 * Outcome of a single card read, as ReadCard returns it.
 */
package com.dallavex;

/**
 * Results of BtReaderClient.ReadCard.
 */
public enum globalEnum {
	GetDataSuccess, // card record received and saved
	D_ERROR, // nothing received in time, or the record not saved
	D_VALIDATE_ERROR // record received but its status byte is not 0x90
}
