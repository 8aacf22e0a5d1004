package com.sap.mcm.android.host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.ui.activity.LoginActivity;
import com.sap.mcm.android.ui.activity.MainActivity;
import com.sap.mcm.android.ui.activity.PasscodeInitializeActivity;

import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The steps a user takes that many job tests share: start from the launcher, log in, tap rows,
 * menu entries and dialog buttons, and wait while the app's background threads work.
 */
public class JobSteps {

	/** The passcode the login step sets when the server's settings ask for one. */
	public static final String PASSCODE = "2468";

	/** Starts the app from the launcher, as a user does; returns the screen it reaches. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		return HostActivities.runFrom(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** First run: from the launcher to the login screen, types the server URL and taps Next. */
	public static LoginActivity enterServer(String url) throws Exception {
		Activity screen = launch();
		assertTrue(screen.getClass().getName(), screen instanceof LoginActivity);
		final LoginActivity login = (LoginActivity) screen;
		type(login, R.id.edit_server, url);
		login.findViewById(R.id.button_login).performClick();
		waitFor(() -> login.findViewById(R.id.layout_username_password).isShown());
		return login;
	}

	/**
	 * First run to the main screen: server, user and password, Log In, and the first passcode
	 * ({@link #PASSCODE}) when the server's settings require one.
	 */
	public static MainActivity loginAs(String url, String user, String password) throws Exception {
		LoginActivity login = enterServer(url);
		type(login, R.id.edit_username, user);
		type(login, R.id.edit_password, password);
		login.findViewById(R.id.button_login).performClick();
		return toMain();
	}

	/**
	 * After a login was started: the screens the app starts, with the first passcode
	 * ({@link #PASSCODE}) when the app asks for one, up to the main screen.
	 */
	public static MainActivity toMain() throws Exception {
		Activity next = HostActivities.runFrom(waitForStarted());
		if (next instanceof PasscodeInitializeActivity) {
			type(next, R.id.edit_passcode, PASSCODE);
			type(next, R.id.edit_passcode_reenter, PASSCODE);
			next.findViewById(R.id.button_set_passcode).performClick();
			next = HostActivities.runFrom(waitForStarted());
		}
		assertTrue(String.valueOf(next), next instanceof MainActivity);
		return (MainActivity) next;
	}

	/**
	 * From the main screen to Settings (options menu), and taps its row with the label; its screen
	 * (Account, for one) replaces the list in the same activity, which this returns.
	 */
	public static Activity openSettings(MainActivity main, String row) throws Exception {
		// MainActivity builds its menu without the base method in which the shadow records it: the
		// host taps the item by its id
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Activity settings = HostActivities.runFrom(waitForStarted());
		tapRow(settings.getWindow().getDecorView(), row);
		return settings;
	}

	/** Waits until the app starts an activity of its own; returns its intent. */
	public static Intent waitForStarted() throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = HostActivities.nextStarted()) != null);
		return started[0];
	}

	public static void type(Activity activity, int id, String text) {
		EditText edit = (EditText) activity.findViewById(id);
		edit.requestFocus();
		edit.setText(text);
	}

	/** Runs the main looper, while the app's background threads work, until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			idle();
			Thread.sleep(20);
		}
	}

	/** Waits until the view shows the text; returns all it shows. */
	public static List<String> waitForText(final View root, final String text) throws Exception {
		waitFor(() -> HostActivities.visibleTexts(root).contains(text));
		return HostActivities.visibleTexts(root);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the dialog on screen, after tapping its button (DialogInterface.BUTTON_*). */
	public static List<String> tapDialogButton(int which) {
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("no dialog shown", dialog != null && dialog.isShowing());
		List<String> texts = HostActivities.visibleTexts(dialog.getWindow().getDecorView());
		((AlertDialog) dialog).getButton(which).performClick();
		idle();
		ShadowDialog.reset();
		return texts;
	}

	/** Opens the side menu with the action bar's menu button and taps the entry with the label. */
	public static void tapMenuEntry(MainActivity main, String label) throws Exception {
		main.getActionBar().getCustomView().findViewById(R.id.image_open_menu).performClick();
		idle();
		tapRow(main.findViewById(R.id.menu_frame), label);
	}

	/** Taps the row of a list (or expandable list) inside root that shows the text. */
	public static void tapRow(View root, String text) {
		AdapterView<?> list = rowOf(root, text);
		int index = indexOfRow(list, text);
		View row = list.getChildAt(index);
		int position = list.getFirstVisiblePosition() + index;
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Long-presses the row that shows the text, which starts the selection (action) mode. */
	public static void longPressRow(View root, String text) {
		AdapterView<?> list = rowOf(root, text);
		int index = indexOfRow(list, text);
		int position = list.getFirstVisiblePosition() + index;
		assertNotNull("the list takes no long press", list.getOnItemLongClickListener());
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(index), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Taps an item of the options menu, which must be shown. */
	public static void tapOptionsItem(Activity activity, int id) {
		idle();
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertNotNull("no options menu", menu);
		MenuItem item = menu.findItem(id);
		assertTrue("not offered: " + activity.getResources().getResourceEntryName(id), item != null && item.isVisible() && item.isEnabled());
		menu.performIdentifierAction(id, 0);
		idle();
	}

	/** The menu of the selection (action) mode shown in the activity's action bar, or null. */
	public static Menu actionModeMenu(Activity activity) {
		idle();
		ActionMode mode = ReflectionHelpers.getField(activity.getActionBar(), "mActionMode");
		return mode == null ? null : mode.getMenu();
	}

	/** Taps an item of the selection mode's menu, which must be shown. */
	public static void tapActionModeItem(Activity activity, int id) {
		Menu menu = actionModeMenu(activity);
		assertNotNull("no selection mode", menu);
		MenuItem item = menu.findItem(id);
		assertTrue("not offered: " + activity.getResources().getResourceEntryName(id), item != null && item.isVisible() && item.isEnabled());
		menu.performIdentifierAction(id, 0);
		idle();
	}

	private static AdapterView<?> rowOf(View root, String text) {
		AdapterView<?> list = findList(root, text);
		assertNotNull("no row shows " + text + " among " + HostActivities.visibleTexts(root), list);
		return list;
	}

	private static AdapterView<?> findList(View root, String text) {
		if (root instanceof AdapterView && indexOfRow((AdapterView<?>) root, text) >= 0) {
			return (AdapterView<?>) root;
		}
		if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				AdapterView<?> found = findList(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static int indexOfRow(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (HostActivities.visibleTexts(list.getChildAt(i)).contains(text)) {
				return i;
			}
		}
		return -1;
	}
}
