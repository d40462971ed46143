/*
 * Polls on the downloader's handler every 50 ms and starts one file download at a time: it waits
 * until activeTasks drops below 1, starts the file at fileIndex, then advances the index. At
 * fileIndex 1 it first parses the manifest already saved in deckDir into fileNames and fileSizes.
 * At fileIndex 56 it returns without reposting, which ends polling.
 */
package com.aldebex.sol3dtabpro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class DownloadPoller implements Runnable {
	final Downloader downloader;

	DownloadPoller(Downloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public void run() {
		// Removing queued posts of downloader.poller before reposting at the end keeps a single
		// callback queued.
		downloader.handler.removeCallbacks(downloader.poller);
		if (downloader.activeTasks < 1) {
			if (downloader.fileIndex == 56)
				return;
			else if (downloader.fileIndex == 1) {
				File _manifest = new File(downloader.deckDir, "manifest.txt");
				if (!_manifest.exists()) {
					downloader.fail("!_manifest.exists()");
					return;
				} else
					try {
						BufferedReader _br = new BufferedReader(new FileReader(_manifest));
						String[] info;
						String line;
						// Entries start at index 1, so exactly 55 valid name=size lines leave i at
						// 56; any other count fails.
						int i = 1;

						while ((line = _br.readLine()) != null) {
							info = line.split("=");
							if (info.length != 2) {
								_br.close();
								downloader.fail("info.length!=2");
								return;
							}
							// Each name must resolve to a canonical path below deckDir, so an
							// entry such as ../x is rejected.
							if (!isInsideDeckDir(info[0])) {
								_br.close();
								downloader.fail("!isInsideDeckDir(info[0])");
								return;
							}
							downloader.fileNames[i] = info[0];
							downloader.fileSizes[i++] = Integer.parseInt(info[1]);
						}
						_br.close();
						if (i != 56) {
							downloader.fail("i!=Common.FilesInDeckDownload");
							return;
						}
					} catch (IOException e) {
						downloader.fail("IOException e");
						return;
					} catch (NumberFormatException e) {
						downloader.fail("NumberFormatException e");
						return;
					}
			}
			// If another activity is in front, polling stops without reposting.
			if (Common.currentActivity != Downloader.activity)
				return;
			downloader.currentName = downloader.fileNames[downloader.fileIndex];
			downloader.currentSize = downloader.fileSizes[downloader.fileIndex];
			new FileDownloadTask(downloader).execute(new String[]{downloader.baseUrl + downloader.currentName, downloader.currentName});
			downloader.fileIndex++;
		}
		downloader.handler.postDelayed(this, 50);
	}

	/**
	 * Walks the parents of the canonical target and returns true only if one equals the canonical
	 * deckDir, so deckDir itself does not count as inside.
	 */
	private boolean isInsideDeckDir(String name) throws IOException {
		File base = new File(downloader.deckDir, ".").getCanonicalFile();
		File target = new File(downloader.deckDir, name).getCanonicalFile();
		for (File p = target.getParentFile(); p != null; p = p.getParentFile())
			if (p.equals(base))
				return true;
		return false;
	}
}
