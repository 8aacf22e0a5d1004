package com.sap.mcm.android.host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.persistence.SettingPersistence;
import com.sap.mcm.android.ui.activity.LoginActivity;
import com.sap.mcm.android.ui.activity.MainActivity;
import com.sap.mcm.android.ui.activity.PasscodeInitializeActivity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
	 * From a successful log-in to the main screen. Where the server's settings require a passcode,
	 * the app asks for the first one once the sync has brought those settings, which may be after
	 * the main screen showed: this waits for them and sets {@link #PASSCODE} when asked.
	 */
	public static MainActivity toMain() throws Exception {
		Activity next = HostActivities.runFrom(waitForStarted());
		if (!(next instanceof PasscodeInitializeActivity)) {
			// a while for the server's settings; without them the app asks for no passcode yet
			SettingPersistence settings = ReflectionHelpers.getField(SettingsManager.getInstance(), "settings");
			for (long until = System.currentTimeMillis() + 10000; settings.getString("passcode.required") == null
					&& System.currentTimeMillis() < until; Thread.sleep(20)) {
				idle();
			}
			Intent asked = HostActivities.nextStarted();
			if (asked != null) {
				next = HostActivities.runFrom(asked);
			}
		}
		if (next instanceof PasscodeInitializeActivity) {
			setPasscode(next, PASSCODE);
			next = HostActivities.runFrom(waitForStarted());
		}
		assertTrue(String.valueOf(next), next instanceof MainActivity);
		return (MainActivity) next;
	}

	/**
	 * The host's part: another app on the device, labelled "Mail", that takes the action on the
	 * type; returns its activity.
	 */
	public static ComponentName installMailApp(String action, String type) {
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = mail.getPackageName();
		info.activityInfo.name = mail.getClassName();
		info.activityInfo.exported = true;
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = mail.getPackageName();
		info.nonLocalizedLabel = "Mail";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action).setType(type), info);
		return mail;
	}

	/** Takes the device off the network, as airplane mode does: no active network, and the broadcast. */
	public static void goOffline() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	/** First run as alice to the main screen, once My Documents shows its content. */
	public static MainActivity loginAsAlice(String url) throws Exception {
		MainActivity main = loginAs(url, "alice", "alice123");
		waitForText(main.findViewById(R.id.content_frame), "Welcome.txt");
		return main;
	}

	/**
	 * From the main screen to Settings (options menu), and taps its row with the label; its screen
	 * (Account, for one) replaces the list in the same activity, which this returns.
	 */
	public static Activity openSettings(MainActivity main, String row) throws Exception {
		Activity settings = openSettings(main);
		tapRow(settings.getWindow().getDecorView(), row);
		return settings;
	}

	/** Waits until the app starts an activity of its own; returns its intent. */
	public static Intent waitForStarted() throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = HostActivities.nextStarted()) != null);
		return started[0];
	}

	/** On the passcode screen: the passcode, again, and Set Passcode. */
	public static void setPasscode(Activity passcode, String text) {
		type(passcode, R.id.edit_passcode, text);
		type(passcode, R.id.edit_passcode_reenter, text);
		passcode.findViewById(R.id.button_set_passcode).performClick();
	}

	public static void type(Activity activity, int id, String text) {
		EditText edit = (EditText) activity.findViewById(id);
		edit.requestFocus();
		edit.setText(text);
	}

	/** Types into a field of the dialog on screen. */
	public static void typeInDialog(int id, String text) {
		idle();
		EditText edit = (EditText) ShadowDialog.getLatestDialog().findViewById(id);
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
		pressDialogButton(which);
		ShadowDialog.reset();
		return texts;
	}

	/**
	 * Replaces the dialog under the tag by the one that the system restores when the user returns
	 * after the app's process ended: a new instance of its class with its arguments.
	 */
	public static void restoreDialog(Activity activity, String tag) {
		idle();
		FragmentManager fragments = activity.getFragmentManager();
		DialogFragment shown = (DialogFragment) fragments.findFragmentByTag(tag);
		DialogFragment restored = (DialogFragment) Fragment.instantiate(activity, shown.getClass().getName(), shown.getArguments());
		shown.dismiss();
		restored.show(fragments, tag);
		idle();
	}

	/** Waits until the latest dialog shows the text; returns its view. */
	public static View waitForDialog(String text) throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& HostActivities.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Taps a button of the dialog on screen, leaving it (or the dialog it opens) the latest. */
	public static void pressDialogButton(int which) {
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	/** Types the text into the field of the dialog on screen and taps its positive button. */
	public static void answerDialog(int fieldId, String text) {
		typeInDialog(fieldId, text);
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	/** Opens the side menu with the action bar's menu button and taps the entry with the label. */
	public static void tapMenuEntry(MainActivity main, String label) throws Exception {
		main.getActionBar().getCustomView().findViewById(R.id.image_open_menu).performClick();
		idle();
		tapRow(main.findViewById(R.id.menu_frame), label);
	}

	/**
	 * Opens Corporate in the side menu and its "Corporate Documents" repository, and long-presses
	 * the document there (the selection mode starts); returns the list's frame.
	 */
	public static View selectInCorporate(MainActivity main, String document) throws Exception {
		tapMenuEntry(main, "Corporate");
		View list = main.findViewById(R.id.content_frame);
		tapRow(list, "Corporate Documents");
		longPressRow(list, document);
		return list;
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

	/** The row of a list (or expandable list) inside root that shows the text. */
	public static View row(View root, String text) {
		AdapterView<?> list = rowOf(root, text);
		return list.getChildAt(indexOfRow(list, text));
	}

	/**
	 * Pulls the list inside root down far enough to refresh: the swipe layout, which must take the
	 * pull, tells its listener as it does at the end of such a pull.
	 */
	public static void pullToRefresh(View root) {
		SwipeRefreshLayout swipe = findPullable(root);
		assertTrue("no list to pull", swipe != null && swipe.isEnabled());
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
		idle();
	}

	/** Taps the view inside root that shows the text (a button, for example). */
	public static void tapText(View root, String text) {
		View view = viewWithText(root, text);
		assertNotNull("nothing shows " + text + " among " + HostActivities.visibleTexts(root), view);
		view.performClick();
		idle();
	}

	private static View viewWithText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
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

	/**
	 * The options menu the window shows in the action bar. Robolectric records it only when the
	 * activity's onCreateOptionsMenu calls its super; otherwise it is the window's options panel.
	 */
	public static Menu optionsMenu(Activity activity) {
		idle();
		Menu menu = shadowOf(activity).getOptionsMenu();
		if (menu == null) {
			Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
					ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
			menu = panel == null ? null : ReflectionHelpers.<Menu>getField(panel, "menu");
		}
		return menu;
	}

	/** Taps an item of the options menu, which must be shown. */
	public static void tapOptionsItem(Activity activity, int id) {
		Menu menu = optionsMenu(activity);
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

	/** Opens Settings from the main screen's options menu; returns the settings screen. */
	public static Activity openSettings(MainActivity main) throws Exception {
		tapOptionsItem(main, R.id.menu_settings);
		return HostActivities.runFrom(waitForStarted());
	}

	/** The switch of the list row that shows the text (Settings rows). */
	public static Switch switchOfRow(View root, String text) {
		AdapterView<?> list = rowOf(root, text);
		return (Switch) list.getChildAt(indexOfRow(list, text)).findViewById(R.id.switch_preference_enabled);
	}

	/** Types into the lock screen's passcode field and taps Unlock. */
	public static void unlockWith(Activity lock, String passcode) {
		type(lock, R.id.edit_passcode, passcode);
		lock.findViewById(R.id.button_unlock).performClick();
		idle();
	}

	/**
	 * A server settings file for a stand-in of a test's own ("--settings", file): the seed's
	 * settings with the given keys set to the given values (key, value, key, value, ...).
	 */
	public static String settingsFile(String... keysAndValues) {
		try {
			String text = new String(Files.readAllBytes(Paths.get("stubs/server/seed/settings/android.properties")), StandardCharsets.UTF_8);
			for (int i = 0; i < keysAndValues.length; i += 2) {
				text = text.replaceAll("(?m)^" + Pattern.quote(keysAndValues[i]) + "=.*$", keysAndValues[i] + "=" + keysAndValues[i + 1]);
			}
			Path file = Files.createTempFile("settings", ".properties");
			Files.write(file, text.getBytes(StandardCharsets.UTF_8));
			return file.toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The list inside root that shows the text, waiting for it while the list loads. */
	private static AdapterView<?> rowOf(View root, String text) {
		AdapterView<?> list = findList(root, text);
		for (long deadline = System.currentTimeMillis() + 30000; list == null && System.currentTimeMillis() < deadline; list = findList(root, text)) {
			idle();
			LockSupport.parkNanos(20000000);
		}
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

	/** The swipe layout around the list shown inside view, or null. */
	private static SwipeRefreshLayout findPullable(View view) {
		if (!(view instanceof ViewGroup) || !view.isShown()) {
			return null;
		}
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (view instanceof SwipeRefreshLayout && child instanceof AdapterView && child.isShown()) {
				return (SwipeRefreshLayout) view;
			}
			SwipeRefreshLayout found = findPullable(child);
			if (found != null) {
				return found;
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
