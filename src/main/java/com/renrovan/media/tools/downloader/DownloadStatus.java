package com.renrovan.media.tools.downloader;

/**
 * Compare these codes with ==; 3 shares bits with 1 and 2, so they don't work as flags.
 */
public class DownloadStatus {
	
	/**
	 * Download task is pending.
	 */
	public static final int STATUS_PENDING = 1;
	/**
	 * This download has been started and the data is being downloaded in download function.
	 */
	public static final int STATUS_RUNNING = 1 << 1;

	public static final int STATUS_STOPPED = 3;

	/**
	 * Download task has completed. 
	 */
	public static final int STATUS_FINISHED = 5;
	
	/**
	 * Download failed
	 */
	public static final int STATUS_FAILED = 6;

	public static final int STATUS_DELETED = 7;
	
}
