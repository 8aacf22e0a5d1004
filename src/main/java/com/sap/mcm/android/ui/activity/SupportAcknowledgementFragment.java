/*
 * Shows the bundled acknowledgements HTML from the app assets in a WebView and, on phones, puts
 * the acknowledgements title in the action bar. onCreate runs before onCreateView, so the title is
 * set before the page loads.
 */
package com.sap.mcm.android.ui.activity;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sap.mcm.android.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SupportAcknowledgementFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout's root must be a WebView for this cast; it is inflated without a parent.
		WebView v = (WebView) inflater.inflate(R.layout.fragment_acknowledgements, null);
		v.loadUrl("file:///android_asset/Acknowledgements.html");
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Requires the activity's action bar to have a custom view. On tablets the existing header
	    // text is left unchanged.
	    TextView headerTxtView = (TextView)getActivity().getActionBar().getCustomView().findViewById(R.id.text_repository_action_bar_name);
	    if (!SettingsActivity.isTablet() && headerTxtView != null) {
	    	headerTxtView.setText(R.string.preferences_support_acknowledgements);
	    }
	}
}
