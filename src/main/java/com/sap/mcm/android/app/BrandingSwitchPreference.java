package com.sap.mcm.android.app;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A switch preference that applies the branding when its view is bound, as BrandingPreference
 * does.
 */
public class BrandingSwitchPreference extends SwitchPreference {

	public BrandingSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		BrandingManager.getInstance().brandView(view);
	}
}
