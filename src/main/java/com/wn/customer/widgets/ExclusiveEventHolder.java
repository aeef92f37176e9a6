/*
 * Finds the event row inside the given view. It uses the parent's no-argument constructor, so none
 * of the product image, price or timer fields are bound.
 */
package com.wn.customer.widgets;

import android.view.View;
import android.widget.LinearLayout;

import com.wn.customer.R;

public class ExclusiveEventHolder extends ProductItemHolder {

	private LinearLayout eventLayout;

	public ExclusiveEventHolder(View eventLayout) {
		this.eventLayout = (LinearLayout) eventLayout
				.findViewById(R.id.event_toExclusive);
	}
}
