package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.log.LogManager;

import java.util.Locale;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;

/**
 * Deque of content tasks with High tasks at the front and Low at the back. Callers that dequeue or
 * wait synchronize on this object.
 */
public class ContentQueue {

	private static final Logger logger = LogManager.getLogger(ContentQueue.class);
	private final BlockingDeque<ContentTask> queue = new LinkedBlockingDeque<ContentTask>();
	
	public int getQueueCount() {
		return queue.size();
	}
	
	public void enqueue(ContentTask task) {
		String msg = String.format(Locale.US, "Enqueue Content Task %s - Start (Q count %d): %s", task.getContentTaskType().name(), queue.size(), task.toString());
		logger.debug(msg);
		synchronized(this) {
			if(queue.isEmpty()) {
				// Insert the new task in the right queue based on its priority
				mergeTaskIntoQueue(task);
			} else {
				// Additional logic to process duplicate tasks 
				processDuplicates(task);
				// We assume that we could remove an entry from the iterator safely without affecting the queue
				mergeTaskIntoQueue(task);
			}
			msg = String.format(Locale.US, "Enqueue Content Task %s - End (Q count %d)", task.getContentTaskType().name(), queue.size());
			logger.debug(msg);
			// Wakes content threads blocked in queue.wait(); it is legal only while the monitor is
			// held.
			notifyAll();
		}
	}

	/**
	 * Only a pending task with the same priority and document id counts. For two High tasks the
	 * older one is removed so the new one replaces it; Low duplicates both stay.
	 */
	private void processDuplicates(ContentTask task) {
		String msg; 
		QueuePriority taskPriority;
		QueuePriority newTaskPriority = task.getPriority();
		// Determine whether the new task is a duplicate of anything already in the queue
		for (ContentTask t : queue) {
			// [Scenario-1] We detected two tasks that has the same document specified in the task to be queued
			taskPriority = t.getPriority();
			if ((newTaskPriority == taskPriority) && task.getDocumentId().equals(t.getDocumentId())) {
				String decision = ""; 
				// [Scenario-1.1] When both the tasks are marked as high priority, we then need to make a decision to keep the latest and remove the earlier entry 
				if (taskPriority == QueuePriority.High) {
					// both tasks are high priority, remove the existing one from the queue
					queue.remove(t);
					decision = "Both High, removing from existing task";
				} else {
					// [Scenario-1.2] When both the tasks are not high priority, keep the queue as is and treat them independently
					decision = "Differing priorities, do nothing and treat separately";
				}
				
				// Log reasons
				msg = String.format(Locale.US, "Duplicate detected for RepositoryId %s, DocumentId %s. Action: %s", t.getRepositoryId(), task.getDocumentId(), decision);  
				logger.debug(msg);
			}
		}		
	}

	private void mergeTaskIntoQueue(ContentTask task) {
		// A task with an empty document id, or a priority other than High or Low, is not queued at
		// all.
		if (!task.getDocumentId().isEmpty()) {
			QueuePriority taskPriority = task.getPriority();
			if (taskPriority == QueuePriority.High) {
				// High priority tasks get executed first
				queue.addFirst(task);
			} else if (taskPriority == QueuePriority.Low){
				// Low priority tasks waits in the FIFO queue
				queue.addLast(task);
			}
		}
	}

	public ContentTask dequeue() {
		ContentTask task = queue.pollFirst();
		if(task != null) {
			String msg = String.format(Locale.US, "Dequeuing Content Task [%s] (Q count %d): %s", Thread.currentThread().getName(), queue.size(),task.getContentTaskType().name());
			logger.debug(msg);
		}
		return task;
	}
	
	/**
	 * Removes and returns the first task, in queue order, no longer than maxContentSize; null if
	 * none. The caller holds the queue lock.
	 */
	public ContentTask dequeue(long maxContentSize) throws InterruptedException {
		ContentTask task = null;

		for(ContentTask t : queue) {
			if(t.getContentLength() <= maxContentSize) {
				task = t;
				queue.remove(t);
				break;
			}
		}
		
		if(task != null) {
			String msg = String.format(Locale.US, "Dequeuing Content Small Task [%s] (Q count %d): %s", Thread.currentThread().getName(), queue.size(),task.getContentTaskType().name());
			logger.debug(msg);
		}
		return task;
	}
	/**
	 * Removes only the first pending task for the document and reports whether one was found.
	 */
	public boolean removeTask(String documentId){
		boolean found = false;
		synchronized(this) {
			for (ContentTask t : queue) {
				if(t.getDocumentId().equals(documentId)) {
					queue.remove(t);
					found = true;
					logger.info("found and cancelled document");
					break;
				}
			}

			return found;
		}
	}
	public ContentTask findTask(String documentId){
		synchronized(this) {
			for (ContentTask t : queue) {
				if(t.getDocumentId().equals(documentId)) {
					return t;
				}
			}
			return null;
		}
	}

}
