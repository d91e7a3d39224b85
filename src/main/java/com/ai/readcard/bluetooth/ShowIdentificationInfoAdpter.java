/*
 * Adapter that lists a read card's rows, each shown as its KeyValue.toString text.
 */
package com.ai.readcard.bluetooth;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.jalnovia.jkyxpt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the card's label/value rows; a null list shows no rows.
 */
public class ShowIdentificationInfoAdpter extends ArrayAdapter<IdentificationCardBean.KeyValue> {

	public ShowIdentificationInfoAdpter(Context context, List<IdentificationCardBean.KeyValue> list) {
		// A null list is swapped for a new empty one, so the adapter always has a list to count
		// and add to.
		super(context, R.layout.layout_list_item,
				list == null ? new ArrayList<IdentificationCardBean.KeyValue>() : list);
	}
}
