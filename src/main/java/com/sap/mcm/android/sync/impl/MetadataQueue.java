package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmObjectType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;

/**
 * Queue which contains MetadataTasks.  As this queue is used by 2 or more threads simultaneously, the enqueue and
 * dequeue operations (and operations utilizing these) have been synchronized.
 */
public class MetadataQueue implements Iterable<MetadataTask> {
    private static final Logger logger = LogManager.getLogger(MetadataQueue.class);

    // A concurrent deque, so that the queue can be counted and iterated without the lock. dequeue
    // waits on this object's monitor.
    private BlockingDeque<MetadataTask> queue = new LinkedBlockingDeque<MetadataTask>();

    public int getQueueCount() {
        return queue.size();
    }

    /**
     * Enqueue logic, depending on the operation being executed and the state of the queue.
     */
    public void enqueue(MetadataTask task) {
        String msg = String.format(Locale.US, "Enqueue Task - Start (Q count %d): %s", queue.size(), task.toString());
        logger.debug(msg);

        // Lock this object while we iterate and process the queue
        synchronized (this) {
            processDuplicates(task);
            mergeTaskIntoQueue(task);
            notifyAll();
        }

        msg = String.format(Locale.US, "Enqueue Task - End (Q count %d)", queue.size());
        logger.debug(msg);
    }

    /**
     * Determines if a specified folderId is queued.
     */
    public Boolean isFolderQueued(String folderId) {
        Boolean result = false;

        if (!queue.isEmpty()) {
            // Lock this object while we iterate and process the queue
            synchronized (this) {
                for (MetadataTask t : queue) {
                    if (t.getObjectType() == McmObjectType.Folder && t.getObjectIds().contains(folderId)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Determines if the queue contains a specific MetadataTaskType
     */
    public Boolean containsTaskType(MetadataTaskType taskType) {
        Boolean result = false;

        if (!queue.isEmpty()) {
            // Lock this object while we iterate and process the queue
            synchronized (this) {
                for (MetadataTask t : queue) {
                    if (t.getMetadataTaskType() == taskType) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Method to merge a new task into the queue by iterating existing items and combining tasks where possible or
     * required.
     */
    private void mergeTaskIntoQueue(MetadataTask task) {
        MetadataTaskType[] WRITE_OPERATIONS = {
                MetadataTaskType.CreateFolderItem,
                MetadataTaskType.DeleteItems,
                MetadataTaskType.RenameItem,
                MetadataTaskType.ShareDocuments
        };

        // A task whose ids were all removed as duplicates by processDuplicates is dropped here
        // rather than queued.
        if (task.getObjectIds().size() == 0)
            return;

        MetadataTask taskToAdd = null;
        ArrayList<MetadataTask> tasks;
        QueuePriority priority = task.getPriority();
        // The limit is read on every call, so a changed setting applies to the next enqueue.
        int maxBatchSize = SettingsManager.getInstance().getInt("internal.maxBatchSize");

        // Searches, public folder creates and any task on an empty queue jump to the head, even
        // ahead of High tasks. Oversized ones go through addAll, which appends the batches at the
        // tail instead.
        if (queue.isEmpty() || task.getMetadataTaskType() == MetadataTaskType.PublicFolderItemCreate || task.getMetadataTaskType() == MetadataTaskType.SearchItems) {
            // Simple add of the current task if it is within MAX_BATCH_SIZE, otherwise it will be split for processing
            if (task.getObjectIds().size() > maxBatchSize)
                queue.addAll(processSplitTasks(task));
            else
                queue.addFirst(task);

            return;
        }

        // First, if this is a "write" operation, simply add it to the queue, potentially further split it
        if (Arrays.asList(WRITE_OPERATIONS).contains(task.getMetadataTaskType())) {
            if (task.getObjectIds().size() > maxBatchSize)
                queue.addAll(processSplitTasks(task));
            else
                addHighTask(task);
        }
        else {
            if (priority == QueuePriority.High) {
                // Iterate the existing queue to identify if this is:
                // (1) A low priority task reached first, where we should add the task to the head
                // (2) A matching object type, where we attempt to add ObjectIds to the current queued task

                taskToAdd = null;

                // Only the leading High run is scanned. Merging happens into the first task of the
                // same object type and task type.
                for (MetadataTask t : queue) {
                    if (t.getPriority() == QueuePriority.Low) {
                        // Different task "priority" type...
                        taskToAdd = task;
                        break;
                    }

                    if (task.getObjectType() == t.getObjectType() && task.getMetadataTaskType() == t.getMetadataTaskType()) {
                        // If we get here, the task can be added to the current traversed task
                        queue.remove(t);
                        logger.debug("task {} removed", task);
                        taskToAdd = t;
                        // The queued task absorbs the new ids and is re-queued at the head after
                        // splitting, so its old position is lost.
                        taskToAdd.getObjectIds().addAll(task.getObjectIds());
                        break;
                    }
                }

                if (taskToAdd == null) {
                    taskToAdd = task;
                }

                // Process and add the split tasks...
                tasks = processSplitTasks(taskToAdd);

                // addFirst over the split list reverses it, so the head ends up as [0..49], then
                // [50..149], then [150..249], in the original id order.
                for (MetadataTask t : tasks) {
                    queue.addFirst(t);
                    logger.debug("task {} added", t);

                }
            }
            else if (priority == QueuePriority.Low) {
                // Iterate the existing queue specifically looking for Tasks with LowPriority to combine...
                taskToAdd = null;

                // Only Low tasks below maxBatchSize accept more ids. The merged list may exceed
                // the limit, and the split below brings it back within it.
                for (MetadataTask t : queue) {
                    if (priority == t.getPriority()) {
                        if (task.getObjectType() == t.getObjectType()) {
                            if (t.getObjectIds().size() < maxBatchSize) {
                                queue.remove(t);
                                taskToAdd = t;
                                taskToAdd.getObjectIds().addAll(task.getObjectIds());

                                if (task.getMetadataTaskType() == MetadataTaskType.SyncedItemsRefresh) {
                                    taskToAdd.setMetadataTaskType(MetadataTaskType.SyncedItemsRefresh);
                                }
                                break;
                            }
                        }
                    }
                }

                if (taskToAdd == null) {
                    taskToAdd = task;
                }

                tasks = processSplitTasks(taskToAdd);

                // Low batches are appended in split order, so the tail chunk of ids is processed
                // first.
                for (MetadataTask t : tasks) {
                    queue.addLast(t);
                }
            }
        }
    }

    /**
     * Method which processes duplicates from an incoming new MetadataTask, these rules are implemented depending on
     * the priority of the task, operation, and contents.  There are cases where differing priority operations may
     * be performed on the same ObjectId (or set of ObjectIds) and this method will manage reordering appropriately.
     */
    private void processDuplicates(MetadataTask task) {
        // Only the first queued search is removed, so the new search criteria replace it instead
        // of running after it.
        if (task.getMetadataTaskType() == MetadataTaskType.SearchItems) {
            MetadataTask metadataTaskToRemove = null;

            // If we find a SearchItems task already in the queue, we must remove it in order to honor the searchCriteria
            for (MetadataTask t : queue) {
                if (t.getMetadataTaskType() == MetadataTaskType.SearchItems) {
                    metadataTaskToRemove = t;
                    break;
                }
            }

            if (metadataTaskToRemove != null) {
                queue.remove(metadataTaskToRemove);
            }

            return;
        }

        String logAction;
        QueuePriority newPriority = task.getPriority();

        for (MetadataTask t : queue) {

            QueuePriority taskPriority = t.getPriority();
            List<String> objectIds = t.getObjectIds();

            if (t.getMetadataTaskType() == task.getMetadataTaskType() && t.getObjectType() == task.getObjectType()) {

                // Must make a copy of the task ObjectId string array, because we remove items from it,
                // therefore the iterator needs to not be tied to the MetadataTask object tied to the object on the queue.
                ArrayList<String> objIds = new ArrayList<String>(task.getObjectIds());

                for (String newTaskObjectId : objIds) {
                    // Check duplicates
                    if (objectIds.contains(newTaskObjectId)) {

                        // With both High, the id stays on the new task, which is queued at the
                        // head, and is removed from the older task. The older task stays queued
                        // even if its list becomes empty.
                        if (taskPriority == QueuePriority.High && newPriority == QueuePriority.High) {
                            // Remove the ObjectId from the current task
                            t.getObjectIds().remove(newTaskObjectId);
                            logAction = "Both High, removing from existing task";
                        }
                        else if (taskPriority == newPriority) {
                            // Remove the ObjectId from the new task
                            task.getObjectIds().remove(newTaskObjectId);
                            logAction = "Both Low, removing from new task";

                            // Carry a SyncedItemsRefresh type over to the queued task
                            if (task.getMetadataTaskType() == MetadataTaskType.SyncedItemsRefresh) {
                                t.setMetadataTaskType(MetadataTaskType.SyncedItemsRefresh);
                            }
                        }
                        else {
                            // Differing priorities, just process the task normally using mergeTaskIntoQueue, do nothing
                            logAction = "Differing priorities, do nothing and treat separately";
                        }

                        String msg = String.format(Locale.US, "Duplicate detected for RepositoryId %s, ObjectId %s. Action: %s", t.getRepositoryId(), newTaskObjectId, logAction);
                        logger.debug(msg);
                    }
                }
            }
        }
    }

    /**
     * Method used to process task queue splits, based on the ObjectId list exceeding the MAX_BATCH_SIZE setting.
     */
    private ArrayList<MetadataTask> processSplitTasks(MetadataTask task) {
        int maxBatchSize = SettingsManager.getInstance().getInt("internal.maxBatchSize");
        ArrayList<MetadataTask> tasks = new ArrayList<MetadataTask>();

        // Check to see if we need to break up this task into multiple tasks
        while (task.getObjectIds().size() > maxBatchSize) {
            String msg = String.format(Locale.US, "MAX_BATCH_SIZE exceeded, current Task size is %d.  Creating additional task.", task.getObjectIds().size());
            logger.debug(msg);

            int startIndex = task.getObjectIds().size() - maxBatchSize;
            int endIndex = task.getObjectIds().size();

            ArrayList<String> newIds = new ArrayList<String>(task.getObjectIds().subList(startIndex, endIndex));
            MetadataTask t = new MetadataTask(task.getRepositoryId(),
                    task.getObjectType(),
                    newIds,
                    task.getPriority(),
                    task.getMetadataTaskType());

            // removeAll drops every equal id, so a duplicate of a moved id that sits earlier in
            // the list is dropped as well.
            task.getObjectIds().removeAll(newIds);
            tasks.add(t);
        }

        // Add the remainder of the original task
        if (task.getObjectIds().size() > 0)
            tasks.add(task);

        return tasks;
    }

    // Inserts the task after the leading high priority tasks and before the first low priority one
    private void addHighTask(MetadataTask taskToAdd) {
        // Works on a snapshot and rebuilds the deque with clear and addAll, so callers must hold
        // the lock to avoid losing concurrent additions.
        MetadataTask[] array = queue.toArray(new MetadataTask[queue.size()]);
        List<MetadataTask> list = Arrays.asList(array);
        int addlocation = -1;

        for (int i = 0; i<list.size(); i++){
            MetadataTask task = list.get(i);
            if (task.getPriority() == QueuePriority.Low) {
                addlocation = i;
                break;
            }
        }

        // With no Low task present, the task simply goes to the tail.
        if (-1 == addlocation)
            queue.addLast(taskToAdd);
        else {
            List<MetadataTask> listHighTask = list.subList(0, addlocation);
            List<MetadataTask> listLowTask = list.subList(addlocation, list.size());
            List<MetadataTask> list1 = new ArrayList<MetadataTask>();
            list1.addAll(listHighTask);
            list1.add(taskToAdd);
            list1.addAll(listLowTask);
            queue.clear();
            queue.addAll(list1);
        }
    }

    /**
     * High tasks go straight to the head with no duplicate check or batch split. Low tasks skip
     * processDuplicates.
     */
    public synchronized void addFirst(MetadataTask taskToAdd){
        if (taskToAdd.getPriority() == QueuePriority.High) {
            queue.addFirst(taskToAdd);
        }
        else {
            mergeTaskIntoQueue(taskToAdd);
        }
        notifyAll();
    }

    /**
     * Retrieve first element of the queue and remove it.
     * The method will block until the queue is not empty.
     *
     * @return First element of the queue
     * @throws InterruptedException if interrupted while waiting
     */
    public MetadataTask dequeue() throws InterruptedException {
        MetadataTask task;

        // Lock this object while we process the queue
        synchronized (this) {
            // wait releases the lock, so an enqueue or addFirst can add while the queue is empty
            // and then wakes this thread.
            while (queue.isEmpty()) {
                wait();
            }
            task = queue.removeFirst();
        }

        String msg = String.format(Locale.US, "Dequeuing Task [%s] (Q count %d): %s", Thread.currentThread().getName(), queue.size(), task);
        logger.debug(msg);

        return task;
    }

    /**
     * Provides access to the structure's iterator
     * Warning: You should synchronize on this queue instance if you want to iterate it.
     * Otherwise, concurrent access can lead to undefined results.
     */
    public Iterator<MetadataTask> iterator() {
        return queue.iterator();
    }
}
