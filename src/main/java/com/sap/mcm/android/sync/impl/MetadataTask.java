package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.model.McmObjectType;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents one metadata task for a repository worker to process.
 */
public class MetadataTask {

    /**
     * Repository for this task to operate against.
     */
    private String repositoryId;

    /**
     * McmObjectType (folder or document) of the objects of this task.
     */
    private McmObjectType objectType;

    /**
     * List of object ids for this task.
     */
    private List<String> objectIds;

    /**
     * QueuePriority this task should operate against.
     */
    private QueuePriority priority;

    /**
     * Type of this metadata task.
     */
    private MetadataTaskType taskType;

    /**
     * Number of times this task has been attempted.
     */
    private int attempts;

    /**
     * Ctor for MetadataTask.
     *
     * @param repositoryId {@link #repositoryId}
     * @param objectType {@link #objectType}
     * @param objectIds {@link #objectIds}
     * @param priority {@link #priority}
     * @param taskType {@link #taskType}
     */
    public MetadataTask(String repositoryId, McmObjectType objectType, List<String> objectIds, QueuePriority priority, MetadataTaskType taskType) {
        this.repositoryId = repositoryId;
        this.objectType = objectType;
        // The list is stored as passed, not copied. Changes made by the caller, or through
        // getObjectIds, show up in this task.
        this.objectIds = objectIds;
        this.priority = priority;
        this.taskType = taskType;
    }

    /**
     * Ctor overload to handle a single object id.
     * 
     * @param repositoryId {@link #repositoryId}
     * @param objectType {@link #objectType}
     * @param objectId {@link #objectIds}
     * @param priority {@link #priority}
     * @param taskType {@link #taskType}
     */
    public MetadataTask(String repositoryId, McmObjectType objectType, String objectId, QueuePriority priority, MetadataTaskType taskType) {
        this.repositoryId = repositoryId;
        this.objectType = objectType;
        this.priority = priority;
        this.taskType = taskType;
        // This overload builds a mutable one-element list, so consumers can remove ids from it.
        objectIds = new ArrayList<String>(1);
        objectIds.add(objectId);
    }

    /**
     * @return the repositoryId
     */
    public String getRepositoryId() {
        return repositoryId;
    }

    /**
     * @return the objectType
     */
    public McmObjectType getObjectType() {
        return objectType;
    }

    /**
     * @return the objectIds
     */
    public List<String> getObjectIds() {
        return objectIds;
    }

    /**
     * @return the priority
     */
    public QueuePriority getPriority() {
        return priority;
    }

    /**
     * @return the type of this task
     */
    public MetadataTaskType getMetadataTaskType() {
    	return taskType;
    }
    
    /**
     * The task type can change after construction, and toString reflects the new value.
     */
    public void setMetadataTaskType(MetadataTaskType taskType) {
    	this.taskType = taskType;
    }
    
    /**
     * @return the attempts made for this task.
     */
    public int getAttempts() {
        // Starts at zero and only grows through incrementAttempts.
        return attempts;
    }

    /**
     * Increment the number of attempts made for this task.
     */
    public void incrementAttempts() {
        ++attempts;
    }

    /**
     * Overridden String representation of this task for logging purposes.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append("repository ");
        sb.append(repositoryId);
        sb.append(", ");
        // priority, taskType and objectType must be non-null, or toString throws.
        sb.append(priority.name());
        sb.append(", ");
        sb.append(taskType.name());
        sb.append(", ");
        sb.append(objectType.name());
        sb.append(": ");
        sb.append(objectIds.toString());
        sb.append(")");
        return sb.toString();
    }
}
