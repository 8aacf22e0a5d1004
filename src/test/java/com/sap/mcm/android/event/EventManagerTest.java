/*
 * Tests EventManager's delivery rules on its shared default instance. A publish on the main thread
 * reaches each subscriber of that type once, before publish returns. A publish from another thread
 * is delivered later on the main looper, only to those still subscribed. A subscriber may
 * unsubscribe inside onEvent. Recorder subscribers log each event with the thread it arrived on.
 */
package com.sap.mcm.android.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sap.mcm.android.sync.impl.MetadataTaskType;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The delivery rules the subscribers rely on: fragments and dialogs touch their views in onEvent
 * while sync threads publish, and a subscriber gone in onPause must hear nothing more.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventManagerTest {

	/**
	 * The default instance outlives each test, which is why unsubscribeAll drops both recorders
	 * from every type afterwards.
	 */
	private final EventManager manager = EventManager.getDefault();
	private final Recorder settings = new Recorder();
	private final Recorder network = new Recorder();

	@After
	public void unsubscribeAll() {
		manager.unsubscribe(settings, EventType.values());
		manager.unsubscribe(network, EventType.values());
	}

	@Test
	public void mainThreadPublishReachesOnlyTheSubscribedTypesBeforeReturning() {
		// Both argument orders of subscribe are used.
		manager.subscribe(settings, EventType.SettingChanged, EventType.SdCardStateChanged);
		// The same subscriber registered again (as onResume does after onCreate) hears it once.
		manager.subscribe(EventType.SettingChanged, settings);
		manager.subscribe(EventType.NetworkStateChanged, network);

		// Delivered before publish returns, so it can be counted right away.
		new SettingChangedEvent(ChangeType.Update, "policy.x").publish();
		assertEquals(1, settings.events.size());
		assertEquals(0, network.events.size());

		// Only SettingChanged is dropped: of the two events published next, the setting change is
		// not delivered and the SD-card change is, so the count goes from 1 to 2.
		manager.unsubscribe(EventType.SettingChanged, settings);
		manager.publish(new SettingChangedEvent(ChangeType.Update, "policy.x"));
		manager.publish(new SdCardStateChangedEvent(true, "/sd"));
		assertEquals(2, settings.events.size());
		assertSame(EventType.SdCardStateChanged, settings.events.get(1).getEventType());
	}

	@Test
	public void workerThreadPublishIsDeliveredOnTheMainThreadToThoseStillSubscribed() throws Exception {
		manager.subscribe(settings, EventType.NetworkStateChanged);
		manager.subscribe(network, EventType.NetworkStateChanged);

		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				new NetworkStateChangedEvent(NetworkState.Disconnected).publish();
			}
		});
		worker.start();
		// Nothing is delivered while the main looper is not idled, so the count is still 0 after
		// the worker finishes.
		worker.join();
		assertEquals(0, network.events.size());

		// Unsubscribed (e.g. in onPause) after publishing, before the main thread ran it.
		manager.unsubscribe(settings, EventType.NetworkStateChanged);
		// Runs the queued delivery; settings, unsubscribed in between, must receive nothing.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, network.events.size());
		assertSame(Looper.getMainLooper().getThread(), network.threads.get(0));
		assertEquals(0, settings.events.size());
	}

	@Test
	public void aSubscriberMayUnsubscribeWhileHandlingAnEvent() {
		// RepositoryMenuFragment drops its MetadataTaskStatus subscription from inside onEvent.
		EventSubscriber once = new EventSubscriber() {
			@Override
			public void onEvent(Event event) {
				manager.unsubscribe(EventType.MetadataTaskStatus, this);
			}
		};
		manager.subscribe(EventType.MetadataTaskStatus, once);
		manager.subscribe(EventType.MetadataTaskStatus, network);

		MetadataTaskStatusEvent event = new MetadataTaskStatusEvent(MetadataTaskType.SyncedItemsRefresh,
				MetadataTaskStatus.Completed, null);
		// Two publishes: the first removes once during dispatch, yet network still hears both.
		event.publish();
		event.publish();

		assertEquals(2, network.events.size());
	}

	private static class Recorder implements EventSubscriber {
		/**
		 * These are parallel lists: threads.get(i) is the thread that delivered events.get(i).
		 */
		final List<Event> events = new ArrayList<Event>();
		final List<Thread> threads = new ArrayList<Thread>();

		@Override
		public void onEvent(Event event) {
			events.add(event);
			threads.add(Thread.currentThread());
		}
	}
}
