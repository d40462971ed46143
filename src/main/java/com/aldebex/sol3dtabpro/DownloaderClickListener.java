/*
 * Handles the downloader screen's taps: closing it, scrolling down when the sample or message is
 * tapped, and starting a download only after ImageCache.initKey succeeds.
 */
package com.aldebex.sol3dtabpro;

import android.view.View;

import com.aldebex.sol3dtabpro.images.ImageCache;

class DownloaderClickListener implements View.OnClickListener {
	final Downloader downloader;

	DownloaderClickListener(Downloader parent) {downloader = parent;}

	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.bDlClose) {
			downloader.finish();
			return;
		}
		if (viewId == R.id.ivDlSample || viewId == R.id.tvDlMessage) {
			downloader.scroller.scrollBy(0, 80);
			return;
		}
		if (viewId == R.id.bDlDownload) {
			// Disabling the download button and hiding close block a second start or leaving
			// mid-download; if the key fails, a popup shows and the error is reported.
			if (ImageCache.initKey()) {
				downloader.findViewById(R.id.bDlDownload).setEnabled(false);
				downloader.findViewById(R.id.bDlClose).setVisibility(View.GONE);
				downloader.startDownload();
			}
			else {
				Common.instance.showLongPopup("Encryption not supported on this device.");
				downloader.reportError("Images.prepareKey()");
			}
			return;
		}
	}
}
