package com.sap.mcm.android.sync.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sap.mcm.android.host.FreshProcessRunner;
import com.sap.mcm.android.model.McmObjectType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules of a repository's metadata queue, which the app's threads fill while its metadata
 * thread takes one task after another.
 */
@RunWith(FreshProcessRunner.class)
public class MetadataQueueTest {

	@Test
	public void aFolderRefreshKeepsToItselfBesideAQueuedFolderCreate() {
		MetadataQueue queue = new MetadataQueue();
		queue.enqueue(new MetadataTask("mydocuments", McmObjectType.Folder, "Reports", QueuePriority.High, MetadataTaskType.CreateFolderItem));
		queue.enqueue(new MetadataTask("mydocuments", McmObjectType.Folder, "Projects", QueuePriority.High, MetadataTaskType.ObjectRefresh));
		List<String> tasks = new ArrayList<String>();
		for (MetadataTask task : queue) {
			tasks.add(task.getMetadataTaskType() + " " + task.getObjectIds());
		}
		assertEquals(Arrays.asList("ObjectRefresh [Projects]", "CreateFolderItem [Reports]"), tasks);
	}

	@Test
	public void aTaskEnqueuedWhileTheMetadataThreadWaitsOnTheEmptyQueueReachesIt() throws Exception {
		MetadataQueue queue = new MetadataQueue();
		queue.enqueue(new MetadataTask("mydocuments", McmObjectType.Folder, "Projects", QueuePriority.High, MetadataTaskType.ObjectRefresh));
		MetadataTask create = new MetadataTask("mydocuments", McmObjectType.Folder, "Reports", QueuePriority.High, MetadataTaskType.CreateFolderItem);
		FutureTask<MetadataTask> metadataThread = new FutureTask<MetadataTask>(() -> {
			synchronized (queue) {
				// The enqueue has seen the refresh queued and waits for the queue; the refresh is
				// then taken, and the next dequeue finds the queue empty.
				Thread enqueue = new Thread(() -> queue.enqueue(create));
				enqueue.setDaemon(true);
				enqueue.start();
				while (enqueue.getState() != Thread.State.BLOCKED) {
					Thread.yield();
				}
				queue.dequeue();
				return queue.dequeue();
			}
		});
		Thread thread = new Thread(metadataThread);
		thread.setDaemon(true);
		thread.start();
		assertSame(create, metadataThread.get(20, TimeUnit.SECONDS));
	}
}
