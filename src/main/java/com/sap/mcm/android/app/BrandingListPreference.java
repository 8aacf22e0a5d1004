package com.sap.mcm.android.app;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A list preference that applies the branding when its view is bound, as BrandingPreference does.
 */
public class BrandingListPreference extends ListPreference {

	public BrandingListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		BrandingManager.getInstance().brandView(view);
	}
}
