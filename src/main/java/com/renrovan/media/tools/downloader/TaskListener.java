package com.renrovan.media.tools.downloader;

/**
 * Hooks a task manager calls as tasks of type Task, known by ids of type Id, change state. All of
 * them do nothing here.
 */
public class TaskListener<Id, Task> {

    public TaskListener() {
    }

    public void onAdd(Task task) {
    }

    public void onStop(Task task) {
    }

    public void onDelete(Task task) {
    }
}
