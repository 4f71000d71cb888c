/*
 * Adds empty add, stop and delete callbacks for subclasses to override.
 */
package com.renrovan.media.tools.downloader;

public class DownloadListener<Id, Task> extends TaskListener<Id, Task>{

	public void onAdd(Task task) {
	}

	public void onStop(Task task) {
	}

	public void onDelete(Task task) {
	}

}
