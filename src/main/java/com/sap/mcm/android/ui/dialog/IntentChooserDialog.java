package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.log.LogManager;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

/**
 * A class that displays an application picker (chooser, selection) dialog using a given intent and a title. This dialog will create an adapter using
 * <code>PackageManager.queryIntentActivities</code> to find all the applications on the device that are capable of completing the task represented by the intent. When an
 * application is selected in the dialog list, the intent is targeted at it and the listener is notified.
 */
public class IntentChooserDialog extends BaseDialog {
	/**
	 * Called with cancelled true when the dialog is cancelled; otherwise called with the intent
	 * aimed at the chosen component.
	 */
	public interface IntentChooserDialogListener {
		void onIntentChooserResult(Intent intent, boolean cancelled);
	}

	private static final Logger logger = LogManager.getLogger(IntentChooserDialog.class);

	protected static final String ARGUMENT_INTENT = "intent";
	protected static final String ARGUMENT_TITLE = "title";
	protected static final String ARGUMENT_HIDE_MOBILE_DOCS_AS_TARGET = "hideMobileDocsAsTarget";

	// the intent creating this dialog
	private Intent intent;

	private ListAdapter adapter;

	private IntentChooserDialogListener listener;

	// should the app as target be hidden in the ipc list
	private boolean hideMobileDocsAppAsTarget;

	/**
	 * This overload always hides the app's own passcode unlock activity from the list.
	 */
	public static void show(Activity activity, Intent intent, String title, IntentChooserDialogListener listener) {
		// create a temporarily bundle for passing the data to the new dialog
		// instance
		Bundle args = new Bundle();
		args.putParcelable(ARGUMENT_INTENT, intent);
		args.putString(ARGUMENT_TITLE, title);
		args.putBoolean(ARGUMENT_HIDE_MOBILE_DOCS_AS_TARGET, true);

		IntentChooserDialog dialog = new IntentChooserDialog();
		dialog.setArguments(args);
		// The listener is kept in a field rather than in the arguments Bundle, so only this
		// instance holds it.
		dialog.listener = listener;
		dialog.show(activity.getFragmentManager(), IntentChooserDialog.class.getName());
	}

	public static void show(Activity activity, Intent intent, String title, IntentChooserDialogListener listener, boolean hideMobileDocsAppAsTarget) {
		// create a temporarily bundle for passing the data to the new dialog
		// instance
		Bundle args = new Bundle();
		args.putParcelable(ARGUMENT_INTENT, intent);
		args.putString(ARGUMENT_TITLE, title);
		args.putBoolean(ARGUMENT_HIDE_MOBILE_DOCS_AS_TARGET, hideMobileDocsAppAsTarget);

		IntentChooserDialog dialog = new IntentChooserDialog();
		dialog.setArguments(args);
		dialog.listener = listener;
		dialog.show(activity.getFragmentManager(), IntentChooserDialog.class.getName());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		// get intent and title from the arguments
		intent = (Intent) arguments.getParcelable(ARGUMENT_INTENT);
		String title = arguments.getString(ARGUMENT_TITLE);
		hideMobileDocsAppAsTarget = arguments.getBoolean(ARGUMENT_HIDE_MOBILE_DOCS_AS_TARGET);

		Context context = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// create the adapter for the list of applications
		adapter = new ListAdapter();
		// The adapter reads intent and hideMobileDocsAppAsTarget in its constructor, so both
		// fields must be set from the arguments before it is created.
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listItemOnClick(dialog, which);
			}
		});

		AlertDialog alertDialog = builder.create();

		this.initializeDialog(alertDialog, title);

		return alertDialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		logger.info("[USER INTERACTION] Dialog cancelled (Intent Chooser Dialog)");

		// notify listener that window has just been cancelled
		if (this.listener != null) {
			try {
				this.listener.onIntentChooserResult(intent, true);
			}
			catch (Exception ex) {
				logger.error("Error calling onIntentChooserResult", ex);
			}
		}
	}

    /**
     * @param listener sets the Intent Chooser Dialog listener
     */
    public void setListener(IntentChooserDialogListener listener) { 
        this.listener = listener;
    }

	/**
	 * Called when an item in the list is clicked.
	 * 
	 * @param dialog
	 *            the Dialog in which the item was clicked
	 * @param position
	 *            the position of the item within the list that was clicked
	 */
	private void listItemOnClick(DialogInterface dialog, int position) {
		// get the package name of the application selected
		ResolveInfo info = adapter.getItem(position);
		ActivityInfo activityInfo = info.activityInfo;
		// Targets the exact activity chosen, so the listener receives an explicit intent. The
		// stored intent itself is modified in place.
		ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
		intent.setComponent(name);

		// notify listener that an intent has just been chosen
		if (this.listener != null) {
			try {
				this.listener.onIntentChooserResult(intent, false);
			}
			catch (Exception ex) {
				logger.error("Error calling onIntentChooserResult", ex);
			}
		}
	}

	/**
	 * Simple array adapter for building the list of applications. If no applications on device can handle intent, the list will be empty, but will still be
	 * visible in dialog.
	 */
	public class ListAdapter extends ArrayAdapter<ResolveInfo> {
		public ListAdapter() {
			// Resource ID 0 is never inflated, because getView inflates its own row layout.
			super(getActivity(), 0);
			PackageManager pm = getActivity().getPackageManager();
			// Flag 0 applies no extra match filter. If nothing can handle the intent, the list
			// stays empty but the dialog is still shown.
			List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

			checkForValidIntentChoosersAndHideMobileDocsAsTarget(list, hideMobileDocsAppAsTarget);
			addAll(list);
		}

		private void checkForValidIntentChoosersAndHideMobileDocsAsTarget(List<ResolveInfo> list, boolean hideMobileDocsAppAsTarget) {
			Iterator<ResolveInfo> iterator = list.iterator();

			while (iterator.hasNext()) {
				ResolveInfo currentChooser = iterator.next();
				// Activities that are not exported cannot be started by other apps, so they are
				// always removed. The passcode unlock activity is removed only when the flag is
				// set, because && binds tighter than ||.
				if (!currentChooser.activityInfo.exported || hideMobileDocsAppAsTarget && currentChooser.activityInfo.name.equals("com.sap.mcm.android.ui.activity.PasscodeUnlockActivity")) {
					iterator.remove();
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ResolveInfo info = getItem(position);
			Activity activity = getActivity();
			View view;
			// Reuses the recycled row when one is given, but reloads the icon and label for every
			// position.
			if (convertView == null) {
				LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflator.inflate(R.layout.item_open_in, parent, false);
			}
			else {
				view = convertView;
			}

			ImageView icon = (ImageView) view.findViewById(R.id.image_open_in_app_icon);
			TextView text = (TextView) view.findViewById(R.id.text_open_in_app_name);

			PackageManager pm = activity.getPackageManager();
			icon.setImageDrawable(info.loadIcon(pm));
			text.setText(info.loadLabel(pm).toString());

			BrandingManager.getInstance().brandView(view);

			return view;
		}
	}

}
