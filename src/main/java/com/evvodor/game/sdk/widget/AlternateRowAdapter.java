/*
 * An ArrayAdapter that gives rows alternating background colors taken from two theme attributes,
 * which are read once in the constructor.
 */
package com.evvodor.game.sdk.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evvodor.game.sdk.R;

import java.util.List;

public class AlternateRowAdapter extends ArrayAdapter {

	private int oddColor;
	private int evenColor;

	public AlternateRowAdapter(Context context, int resource,
			int textViewResourceId, List objects) {
		super(context, resource, textViewResourceId, objects);
		TypedValue itemOddTypedValue = new TypedValue();
		TypedValue itemEvenTypedValue = new TypedValue();
		getContext().getTheme().resolveAttribute(R.attr.drop_item_odd_bg, itemOddTypedValue, true);
		getContext().getTheme().resolveAttribute(R.attr.drop_item_even_bg, itemEvenTypedValue, true);
		// The theme is read only here, so a later theme change does not reach an existing adapter.
		this.oddColor = itemOddTypedValue.data;
		this.evenColor = itemEvenTypedValue.data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Position 0 and the other even positions get evenColor; positions 1, 3, 5 and so on get
		// oddColor. The color is set on every call because a recycled view keeps the previous
		// row's background.
		if (position % 2 == 1) {
			view.setBackgroundColor(oddColor);
		} else {
			view.setBackgroundColor(evenColor);
		}
		return view;
	}
}
