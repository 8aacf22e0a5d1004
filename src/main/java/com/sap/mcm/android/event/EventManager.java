package com.sap.mcm.android.event;

import android.os.Handler;
import android.os.Looper;

import com.sap.mcm.android.log.LogManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

/**
 * Routes events to the subscribers registered for their type.
 *
 * Delivery always happens on the main thread, because many subscribers are fragments, dialogs and
 * activities that touch their views in onEvent: an event published on the main thread reaches its
 * subscribers at once, before publish returns; one published on any other thread is posted to the
 * main Looper and delivered there in publishing order. The subscribers are looked up when the event
 * is delivered, so a subscriber that unsubscribed in the meantime (e.g. in onPause) gets nothing.
 * A subscriber is registered at most once per type.
 */
public class EventManager {
	private static final Logger logger = LogManager.getLogger(EventManager.class);

	private static final EventManager defaultManager = new EventManager();

	private final Map<EventType, CopyOnWriteArrayList<EventSubscriber>> subscribers = new EnumMap<EventType, CopyOnWriteArrayList<EventSubscriber>>(EventType.class);

	private Handler mainHandler;

	public static EventManager getDefault() {
		return defaultManager;
	}

	public void subscribe(EventSubscriber subscriber, EventType... eventTypes) {
		for (EventType eventType : eventTypes) {
			getSubscribers(eventType).addIfAbsent(subscriber);
		}
	}

	public void subscribe(EventType eventType, EventSubscriber subscriber) {
		subscribe(subscriber, eventType);
	}

	public void unsubscribe(EventSubscriber subscriber, EventType... eventTypes) {
		for (EventType eventType : eventTypes) {
			getSubscribers(eventType).remove(subscriber);
		}
	}

	public void unsubscribe(EventType eventType, EventSubscriber subscriber) {
		unsubscribe(subscriber, eventType);
	}

	public void publish(final Event event) {
		Looper mainLooper = Looper.getMainLooper();
		if (mainLooper.getThread() == Thread.currentThread()) {
			deliver(event);
		} else {
			getMainHandler(mainLooper).post(new Runnable() {
				@Override
				public void run() {
					deliver(event);
				}
			});
		}
	}

	private void deliver(Event event) {
		EventType eventType = event.getEventType();
		logger.debug("Delivering event {}", eventType);
		// The list copies itself on change, so subscribers may (un)subscribe from within onEvent.
		for (EventSubscriber subscriber : getSubscribers(eventType)) {
			subscriber.onEvent(event);
		}
	}

	private CopyOnWriteArrayList<EventSubscriber> getSubscribers(EventType eventType) {
		synchronized (subscribers) {
			CopyOnWriteArrayList<EventSubscriber> list = subscribers.get(eventType);
			if (list == null) {
				list = new CopyOnWriteArrayList<EventSubscriber>();
				subscribers.put(eventType, list);
			}
			return list;
		}
	}

	private synchronized Handler getMainHandler(Looper mainLooper) {
		if (mainHandler == null || mainHandler.getLooper() != mainLooper) {
			mainHandler = new Handler(mainLooper);
		}
		return mainHandler;
	}
}
