package com.braneno.goodfonandroid.interfaces;

/**
 * The steps of one download, as MessageDispetcher hands them over on the handler's thread.
 */
public interface DownloadingHandling
{
	void sendConnecting();

	/**
	 * total is the expected length in bytes, 0 or less when unknown.
	 */
	void sendStartDownloading(int total);

	/**
	 * progress is the number of bytes copied so far.
	 */
	void sendProgress(int progress);

	void sendFinish();

	void sendError();

	void sendCustomAlert();
}
