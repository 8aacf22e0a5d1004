package com.sap.mcm.android.app;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.sap.mcm.android.R;

/**
 * A branding preference.
 * An instance of this type is responsible for applying any branding when binding the preference view.
 */
public class BrandingPreference extends Preference {
	/**
	 * Empty by default, so the view shows blank text rather than "null".
	 */
	private String fileSize = "";
	private TextView fileSizeText;
	
	public BrandingPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @return the fileSize
	 */
	public String getFileSize() {
		return fileSize;
	}

	/**
	 * @param fileSize the File size to set
	 */
	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
		notifyChanged();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		// Implement branding below.
		BrandingManager.getInstance().brandView(view);
		
		this.fileSizeText = (TextView) view.findViewById(R.id.file_size);
		
		// Display file size if present.
		if (this.fileSizeText != null) {
			this.fileSizeText.setText(getFileSize());
		}
	}
}
