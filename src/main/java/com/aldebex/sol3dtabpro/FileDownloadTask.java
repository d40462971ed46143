/*
 * Downloads one deck file on a background thread and prints progress as dots in the downloader's
 * log. onPreExecute adds the task to activeTasks and prints its position out of 56. The background
 * step fetches the file unless it is not the manifest and its local size already matches the
 * manifest. onPostExecute checks the size and decrements activeTasks. Once fileIndex is 56 and no
 * task is left, it registers the deck or fails.
 */
package com.aldebex.sol3dtabpro;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.aldebex.sol3dtabpro.database.AppInfo;
import com.aldebex.sol3dtabpro.database.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

class FileDownloadTask extends AsyncTask<Object, Object, Object> {
	final Downloader downloader;
	FileDownloadTask(Downloader downloader) {
		super();
		this.downloader = downloader;
	}
	@Override
	protected Object doInBackground(Object[] params) {return downloadFile((String[])params);}

	@Override
	@SuppressLint("NewApi")
	protected void onPostExecute(Object result) {onDownloadFinished((String)result);}

	@Override
	protected void onProgressUpdate(Object[] params) {reportProgress((String[])params);}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		downloader.activeTasks++;
		// When fileIndex+1 has one digit (fileIndex below 9), an extra space keeps the counter
		// column aligned.
		if (downloader.fileIndex<9)
			downloader.appendText(" ");
		downloader.appendText(String.format(Locale.US," %d/%d ",downloader.fileIndex+1,56));
		downloader.scrollView.scrollBy(0,160);}

	protected String downloadFile(String... params) {
		// The manifest is always fetched. Any other file is fetched only when its local length
		// differs from currentSize, so a 1000-byte file already on disk with a manifest size of
		// 1000 is skipped.
		if ("manifest.txt".equals(downloader.currentName)||(new File(downloader.deckDir,downloader.currentName).length()!=downloader.currentSize)){
			HttpURLConnection _connection=null;
			InputStream _input=null;
			OutputStream _output=null;
			try {
				URL _url=new URL(params[0]);
				_connection=(HttpURLConnection)_url.openConnection();
				_connection.setRequestProperty("Connection","close"); // ask the server to close the connection after the transfer
				_connection.connect();
				int _fileSize=_connection.getContentLength();
				// Avoids dividing by zero in the percentage below; an unknown length (-1) takes the
				// manifest's size.
				if (_fileSize<=0)
					_fileSize=Math.max(1,downloader.currentSize);
				_input=new BufferedInputStream(_url.openStream(),4096);
				_output=new FileOutputStream(downloader.deckDir+params[1]);
				byte data[]=new byte[4096];
				long total=0;
				String percent_old="";
				int count;
				while((count=_input.read(data))!=-1){
					total+=count;
					// Progress is published only when the whole percentage changes; for example,
					// 4096 of 40960 bytes gives "10", and later reads stay silent until 11 is
					// reached.
					String percent_new=""+(int)(total*100/_fileSize);
					if (!percent_old.equals(percent_new)){
						percent_old=percent_new;
						publishProgress(new String[]{percent_new});}
					_output.write(data,0,count);}
				_output.flush();
				Logger.info("Downloader",params[0]);
			} catch (Exception|Error e) {Logger.error("Downloader","doInBackground() 1",e);}
			finally {
				if (_connection!=null)
					try{_connection.disconnect();}
					catch(Exception|Error e) {Logger.error("Downloader","doInBackground() 2",e);}
				if (_input!=null)
					try{_input.close();}
					catch (Exception|Error e) {Logger.error("Downloader","doInBackground() 3",e);}
				if (_output!=null)
					try{_output.close();}
					catch (Exception|Error e) {Logger.error("Downloader","doInBackground() 4",e);}}}
		else
			for (long progress=0;progress<downloader.currentSize;progress+=4096)	// file already complete: show progress without downloading
				publishProgress(new String[]{""+(int)(progress*100/downloader.currentSize)});
		return null;}

	/**
	 * Each progress update appends one dl_dot string, whatever percentage is passed.
	 */
	protected void reportProgress(String... msg) {downloader.appendText(downloader.getText(R.string.dl_dot).toString());}

	@SuppressLint("NewApi")
	protected void onDownloadFinished(String msg) {
		downloader.appendText(downloader.getText(R.string.dl_dash)+"\n");
		// The manifest has no listed size to check. Every other file must match currentSize
		// exactly, or it is deleted and fileIndex jumps to 56.
		if ("manifest.txt".equals(downloader.currentName)) {}
		else {
			File _fileDownloaded=new File(downloader.deckDir,downloader.currentName);
			if (_fileDownloaded.length()!=downloader.currentSize) {
				_fileDownloaded.delete();
				Logger.info("Downloader",downloader.fileIndex+" "+downloader.currentName+" "+_fileDownloaded.length()+" "+downloader.currentSize);
				downloader.fileIndex=56;}} //stops the poller: the file's size does not match the manifest
		downloader.activeTasks--;
		// The wrap-up needs both the end index and no running task, so it is done by whichever
		// task finishes last.
		if (downloader.fileIndex==56&&downloader.activeTasks==0) {
			downloader.appendText(downloader.getText(R.string.dl_Download)+" :)\n\n\n");
			// The deck is registered and selected only if isDeckInstalled confirms it after all
			// files are done.
			if (Downloader.isDeckInstalled(Downloader.DeckName)) {
				AppInfo.registerDeck(Downloader.DeckName);
				Common.instance.setDownloadDeck(Downloader.DeckName);
				downloader.finish();}
			else
				downloader.fail("!DeckInstalled(DeckName)");}}
 }
