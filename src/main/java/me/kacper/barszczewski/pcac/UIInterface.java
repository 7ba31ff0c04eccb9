/*
 * Callbacks from the connection into the screen: refreshing the file list, keep-screen-on,
 * switching layouts, reporting transfer progress and results, showing ads, and starting the
 * transfer service.
 */
package me.kacper.barszczewski.pcac;

interface UIInterface
{
	void notifyDataSetChanged();

	void notifyNewData();

	void keepScreenOn();

	void removeKeepScreenOn();

	void showLayout(int layout);

	void filesTransferInitialize(int numbers, long size);

	void fileSendComplete(long bytes);

	void notifyAllFilesHasBeenSent(boolean success);

	void showInterstitialAd();

	/**
	 * SendFilesService.PC_TO_DEVICE follows "S_FILES", DEVICE_TO_PC follows "R_FILES".
	 */
	void startService(int mode);

	void closeSendingFileDialog();
}
