/*
 * Adapter that shows each found reader's name as one text row of layout_list_item, in the order of
 * the given list.
 */
package com.ai.readcard.bluetooth;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.jalnovia.jkyxpt.R;

import java.util.List;

/**
 * Lists the names of the readers found; row i is the name of the reader at index i.
 */
public class DevicesAdapter extends ArrayAdapter<String> {

	public DevicesAdapter(Context context, List<String> devices) {
		super(context, R.layout.layout_list_item, devices);
	}
}
