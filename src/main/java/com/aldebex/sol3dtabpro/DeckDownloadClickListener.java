/*
 * Routes taps on the deck download screen. Close finishes it, and the facing and backing entries
 * finish it and switch to the face or back chooser. Each of the four downloadable decks follows
 * one pattern. If the deck is not installed, any of its views starts its download. If it is
 * installed, its action button asks to uninstall it, while its other views either make it the
 * download deck or, if it already is, set the current deck to 18 and close.
 */
package com.aldebex.sol3dtabpro;

import android.view.View;

class DeckDownloadClickListener implements View.OnClickListener {
	final DeckDownload download;
	
	DeckDownloadClickListener(DeckDownload parent) {download = parent;}

	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.bDdClose) {
			download.finish();
			return;
		}
		if (viewId == R.id.tvDdFacing || viewId == R.id.ivDdFacing) {
			download.finish();
			Common.switchActivity(DeckFaceChooser.class);
			return;
		}
		if (viewId == R.id.tvDdBacking || viewId == R.id.ivDdBacking) {
			download.finish();
			Common.switchActivity(DeckBackChooser.class);
			return;
		}
		if (viewId == R.id.bDdButterfliesAction || viewId == R.id.tvDdButterflies ||
				viewId == R.id.tvDdButterfliesInfo || viewId == R.id.ivDdButterflies) {
			// Example: with butterflies installed, a first tap on its picture makes it the
			// download deck and refreshes; a second tap, with it already the download deck, sets
			// current deck 18 and closes.
			if (Downloader.isInstalled("butterflies")) {
				if (viewId == R.id.bDdButterfliesAction) {
					Common.instance.showUninstallDialog("butterflies");
				}
				else {
					if ("butterflies".equals(Common.instance.getDownloadDeck())) {
						Common.instance.setCurrentDeck(18);
						download.finish();
					}
					else Common.instance.setDownloadDeck("butterflies");
					// Runs in both branches, including after finish(), so the list reflects the
					// change.
					download.refreshDecks();
				}
			}
			else download.startDownload("butterflies");
			return;
		}
		// Flowers, precious and space repeat the butterflies logic with their own view ids and
		// deck name.
		if (viewId == R.id.bDdFlowersAction || viewId == R.id.tvDdFlowers ||
				viewId == R.id.tvDdFlowersInfo || viewId == R.id.ivDdFlowers) {
			if (Downloader.isInstalled("flowers")) {
				if (viewId == R.id.bDdFlowersAction) {
					Common.instance.showUninstallDialog("flowers");
				}
				else {
					if ("flowers".equals(Common.instance.getDownloadDeck())) {
						Common.instance.setCurrentDeck(18);
						download.finish();
					}
					else Common.instance.setDownloadDeck("flowers");
					download.refreshDecks();
				}
			}
			else download.startDownload("flowers");
			return;
		}
		if (viewId == R.id.bDdPreciousAction || viewId == R.id.tvDdPrecious ||
				viewId == R.id.tvDdPreciousInfo || viewId == R.id.ivDdPrecious) {
			if (Downloader.isInstalled("precious")) {
				if (viewId == R.id.bDdPreciousAction) {
					Common.instance.showUninstallDialog("precious");
				}
				else {
					if ("precious".equals(Common.instance.getDownloadDeck())) {
						Common.instance.setCurrentDeck(18);
						download.finish();
					}
					else Common.instance.setDownloadDeck("precious");
					download.refreshDecks();
				}
			}
			else download.startDownload("precious");
			return;
		}
		if (viewId == R.id.bDdSpaceAction || viewId == R.id.tvDdSpace ||
				viewId == R.id.tvDdSpaceInfo || viewId == R.id.ivDdSpace) {
			if (Downloader.isInstalled("space")) {
				if (viewId == R.id.bDdSpaceAction) {
					Common.instance.showUninstallDialog("space");
				}
				else {
					if ("space".equals(Common.instance.getDownloadDeck())) {
						Common.instance.setCurrentDeck(18);
						download.finish();
					}
					else Common.instance.setDownloadDeck("space");
					download.refreshDecks();
				}
			}
			else download.startDownload("space");
			return;
		}
	}
}
