package com.sap.mcm.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: the host's part only. Robolectric creates the manifest's
 * Application; this starts the LAUNCHER activity that the package manager resolves, starts each
 * activity the app itself asks for, then prints the visible texts of the screen it reaches and
 * writes a PNG screenshot of it (target/start-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = HostActivities.runFrom(launch);
		View view = screen.getWindow().getDecorView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			view = dialog.getWindow().getDecorView();
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName()
				+ (view != screen.getWindow().getDecorView() ? " with " + dialog.getClass().getSimpleName() : ""));
		for (String text : HostActivities.visibleTexts(view)) {
			System.out.println("  " + text);
		}
		File png = new File(System.getProperty("start.screenshot", "target/start-screen.png"));
		HostActivities.screenshot(view, png);
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/** The host's part of starting activities, shared with the job tests. */
	public static class HostActivities {

		/** The activities the host started, in their order: the task's back stack. */
		private static final List<ActivityController<? extends Activity>> task = new ArrayList<ActivityController<? extends Activity>>();

		/**
		 * Starts the activity of the intent, then each one the app starts, until none is asked for;
		 * each in a new instance (the job tests written before {@link #runInTask} take that path).
		 */
		public static Activity runFrom(Intent intent) throws Exception {
			return run(intent, false);
		}

		/**
		 * As {@link #runFrom}, but as on a device: a singleTask activity that runs gets the intent in
		 * onNewIntent, after the top activity has paused and those above it in the task have ended.
		 */
		public static Activity runInTask(Intent intent) throws Exception {
			return run(intent, true);
		}

		private static Activity run(Intent intent, boolean singleTask) throws Exception {
			Activity current = null;
			while (intent != null) {
				ActivityController<? extends Activity> controller = singleTask ? running(intent) : null;
				if (controller != null) {
					List<ActivityController<? extends Activity>> above = task.subList(task.indexOf(controller) + 1, task.size());
					for (ActivityController<? extends Activity> ended : above) {
						ended.get().finish();
					}
					if (!above.isEmpty()) {
						// the top one: the only one of them that a device has resumed
						above.get(above.size() - 1).pause();
					}
					above.clear();
					controller.newIntent(intent);
				} else {
					controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
					task.add(controller);
				}
				current = controller.get();
				shadowOf(Looper.getMainLooper()).idle();
				intent = nextStarted();
			}
			return current;
		}

		/** The running instance (the latest) the intent goes to when its activity is singleTask, or null. */
		private static ActivityController<? extends Activity> running(Intent intent) throws Exception {
			if (RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
				for (int i = task.size() - 1; i >= 0; i--) {
					if (task.get(i).get().getClass().getName().equals(intent.getComponent().getClassName()) && !task.get(i).get().isFinishing()) {
						return task.get(i);
					}
				}
			}
			return null;
		}

		/** Pauses the activity and resumes it, as when a window comes over it for a while. */
		public static void pauseAndResume(Activity activity) {
			for (ActivityController<? extends Activity> controller : task) {
				if (controller.get() == activity) {
					controller.pause().resume();
				}
			}
		}

		/** Implicit intents the app started (choosers, SEND, VIEW), which the host leaves to other apps. */
		public static final List<Intent> implicitStarted = new ArrayList<Intent>();

		/** The next explicit activity intent the app started, or null. */
		public static Intent nextStarted() {
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (next.getComponent() != null) {
					return next;
				}
				implicitStarted.add(next);
			}
			return null;
		}

		public static List<String> visibleTexts(View view) {
			List<String> texts = new ArrayList<String>();
			collect(view, texts);
			return texts;
		}

		private static void collect(View view, List<String> texts) {
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof TextView) {
				TextView text = (TextView) view;
				String shown = text.getText().length() > 0 ? text.getText().toString()
						: text.getHint() != null ? "[" + text.getHint() + "]" : "";
				if (!shown.trim().isEmpty()) {
					texts.add(shown.trim());
				}
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					collect(group.getChildAt(i), texts);
				}
			}
		}

		public static void screenshot(View view, File png) throws Exception {
			int width = Math.max(view.getWidth(), 1);
			int height = Math.max(view.getHeight(), 1);
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			view.draw(canvas);
			png.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(png);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		}
	}
}
