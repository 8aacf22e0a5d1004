package com.sap.mcm.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.log.LogManager;

import org.slf4j.Logger;

/**
 * Used to manage all corporate branding.
 */
public class BrandingManager {
	private static final Logger logger = LogManager.getLogger(BrandingManager.class);
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static BrandingManager instance;
	private Context context;
	private Typeface defaultTypeFace;
	private Typeface defaultTypeFaceBold;
	private int highlightColorMain;
	private int highlightColorSecondary;
	private int notificationBackgroundColor;
	private int notificationTextColor;
	
	/**
	 * Constructor
	 */
	private BrandingManager() {
		logger.debug("BrandingManager started.");
	}
	
	/**
	 * Retrieve instance of BrandingManager
	 * @return BrandingManager
	 */
	public static BrandingManager getInstance() {
		if (instance == null) {
			instance = new BrandingManager();
		}
		
		return instance;
	}
	
	/**
	 * Used to inject application contexts to be used.
	 * @param context
	 */
	public void setContext(Context context) {
		// Must run before any branding call. Until then the fonts are null, the colors are 0, and
		// getColor throws NullPointerException. The context is held for the life of the singleton.
		this.context = context;
		
		// Light is used for normal text and Regular for headers. A missing asset file throws here.
		defaultTypeFace = Typeface.createFromAsset(this.context.getAssets(),"fonts/Roboto-Light.ttf");
		defaultTypeFaceBold = Typeface.createFromAsset(this.context.getAssets(),"fonts/Roboto-Regular.ttf");
		
		highlightColorMain = this.context.getResources().getColor(R.color.app_default_title_BGcolor);
		highlightColorSecondary = this.context.getResources().getColor(R.color.holo_blue_light);
		
		notificationBackgroundColor = this.context.getResources().getColor(R.color.red);
		notificationTextColor = this.context.getResources().getColor(R.color.white);
	}
	
	/**
	 * Retrieve default application font.
	 * @return Typeface
	 */
	public Typeface getDefaultFont(boolean isHeader) {
		Typeface typeFace;
		
		if (isHeader) {
			typeFace = defaultTypeFaceBold;
		} else {
			typeFace = defaultTypeFace;
		}
		
		return typeFace;
		
	}
	
	/**
	 * Used to brand an application activity.
	 * @param activity to brand.
	 */
	public void brandActivity(Activity activity) {
		// Brand top title bar.
		if (activity.getActionBar() != null) {
			activity.getActionBar().setBackgroundDrawable(new ColorDrawable(highlightColorMain));
		}
		
		// Starts from the window root, so views outside the content area are branded too.
		View root = activity.findViewById(android.R.id.content).getRootView();
		
		// Brand all views contained in activity.
		brandView(root);
	}
	
	/**
	 * Used to brand an application view.
	 */
	public void brandView(View view) {
		// Check for a text view.
		if (view instanceof TextView) {
			// Retrieve typeface.
			Typeface tf = ((TextView)view).getTypeface();
			
			// Identity check on purpose. The Regular face loaded from assets does not report
			// isBold, so without this a second pass would turn a header back to Light.
			if (tf == defaultTypeFace || tf==defaultTypeFaceBold) {
				// Leave typeface as it already is since it has been set.
			} else if ((tf != null) && tf.isBold()) {
				// If bold then apply bold font.
				((TextView)view).setTypeface(defaultTypeFaceBold);
			} else {
				// Otherwise, apply default font.
				((TextView)view).setTypeface(defaultTypeFace);
			}
		} else if (view instanceof ListView && view.getClass() == ListView.class)  {
			StateListDrawable sld = new StateListDrawable();
			// Only the pressed state is colored. Other states fall back to no drawable.
			sld.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(highlightColorSecondary));
			((ListView) view).setSelector(sld);
		} else if (view instanceof TabHost) {
			TabHost tabHost = (TabHost) view;
			
			int count = tabHost.getChildCount();
			// Recursion depth equals the depth of the view tree.
			for (int n = 0; n < count; n++) {
				View tabViews = tabHost.getChildAt(n);
				
				// Walk child views and brand each view based on its type.
				brandView(tabViews);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			
			int count = viewGroup.getChildCount();
			for (int n = 0; n < count; n++) {
				View childView = viewGroup.getChildAt(n);
				
				// Walk child views and brand each view based on its type.
				brandView(childView);
			}
		}
	}
	
	/**
	 * Used to brand an AlertDialog's buttons.
	 * @param alertDialog to brand buttons of.
	 */
	public void brandAlertDialogButtons(AlertDialog alertDialog) {
		// Buttons exist only after the dialog has been shown. Missing buttons are skipped.
		if (alertDialog != null) {
			Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (positiveButton != null) {
				brandView(positiveButton);
			}
			
			Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			if (negativeButton != null) {
				brandView(negativeButton);
			}
			
			Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			if (neutralButton != null) {
				brandView(neutralButton);
			}
		}
	}
	
	/**
	 * Used to apply branding to an in application notification view..
	 */
	public void brandInAppNotificationView(View view) {
		// Check for a text view.
		if (view instanceof TextView) {
			TextView textView = (TextView)view;
			
			textView.setTextColor(notificationTextColor);
			
			Drawable drawable = textView.getBackground();
			
			// The background is tinted only when it is a GradientDrawable, such as a shape
			// drawable. The text color is always set.
			if (drawable instanceof GradientDrawable) {
				GradientDrawable gradientDrawable = (GradientDrawable)drawable;
				gradientDrawable.setColor(notificationBackgroundColor);
			}
		}
	}
	
	
	/**
	 * Used to apply branding to a swipe refresh layout.
	 */
	public void brandSwipeRefreshLayout(SwipeRefreshLayout view) {
		// Set the colors animated within the layout.
		view.setColorScheme(
			android.R.color.holo_blue_bright,
			android.R.color.holo_orange_light,
			android.R.color.holo_blue_light,
			android.R.color.holo_orange_light
		);
	}
	
	/**
	 * Retrieves the color associated to the given resource id
	 * @param colorResurceId : The color resource id.
	 * @return int : The color
	 */
	public int getColor(int colorResurceId) {
		
		// Requires setContext first, since context is null until then.
		int color = this.context.getResources().getColor(colorResurceId);
		
		return color;
	}
}
