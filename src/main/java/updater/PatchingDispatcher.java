/*
 * Drives the update cycle for a list of packages and reports progress to observers.
 * performActualityCheck sends a HEAD request per item; matching items are marked up to date and
 * announced by key, while others keep the server's timestamp for later. enqueueDownloads and
 * enqueueExtractions feed two FIFO queues, and each queue hands one job object to observers at a
 * time, guarded by the downloading and extracting flags. The dispatcher listens to each job:
 * "finish" moves the item into the extraction queue, and "extracted" marks it current, deletes its
 * patch file and starts the next extraction. Observers therefore receive either a String key or a
 * job object.
 */
package updater;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.Observable;

import updater.extract.ExtractJob;
import updater.web.PatchDownloadJob;

/**
 * Manager of all updating tasks
 *
 */
public class PatchingDispatcher extends Observable implements PropertyChangeListener {

	private LinkedList<PatcherItem> items;
	/**
	 * True from dispatching a download job until its "finish" event, so only one download is
	 * outstanding.
	 */
	private boolean downloading = false;
	private boolean extracting = false;
	private LinkedList<PatcherItem> dlQueue = new LinkedList<PatcherItem>();
	private File tmpDir;
	private LinkedList<PatcherItem> exQueue = new LinkedList<PatcherItem>();
	
	public PatchingDispatcher(LinkedList<PatcherItem> items) {
		this.items = items;
	}
	
	/**
	 * Check all update packages if they are the most recent ones
	 * @throws IOException
	 * @throws ParseException
	 */
	public void performActualityCheck() throws IOException, ParseException {
		for(PatcherItem item : items) {
			HttpURLConnection con = (HttpURLConnection)item.getDownloadURL().openConnection();
			con.setRequestMethod("HEAD");
			con.connect();
			String timeStamp = Long.toString(con.getLastModified());
			// Compares in whole minutes: 1200000 and 1259999 ms both divide to 20 and count as
			// equal.
			if((Long.parseLong(item.getTimestamp()) / 60000) == (Long.parseLong(timeStamp) / 60000)) {
				item.setUptodate(true);
				// notifyObservers delivers nothing unless setChanged was called first.
				setChanged();
				notifyObservers(item.getKey());
				clearChanged();
			} else {
				item.setNew_timestamp(timeStamp);
			}
			con.getInputStream().close();
			con.disconnect();
		}
	}
	
	public static void main(String[] args) throws IOException, ParseException {
		PatchingDispatcher p = new PatchingDispatcher(ConfigList.loadItems());
		p.performActualityCheck();
	}

	/**
	 * Enqueue an update package and create a temporary directory (if necessary)
	 * @param item
	 */
	public void enqueueDownloads(PatcherItem item) {
		tmpDir = new File("patchtmp");
		// A regular file named patchtmp is skipped by appending underscores, e.g. patchtmp_, until
		// the name is free or a directory.
		while(tmpDir.isFile()) {
			tmpDir = new File(tmpDir.getName() + "_");
		}
		if(!tmpDir.exists()) {
			tmpDir.mkdir();
		}
		dlQueue.addLast(item);
		dispatchDownloadJob();
	}

	/**
	 * Download if no other package of this session is currently loading
	 */
	private void dispatchDownloadJob() {
		if(!downloading && dlQueue.size() > 0) {
			PatcherItem dlItem = dlQueue.removeFirst();
			// The target is the temp directory plus the URL's last path segment, so a URL ending
			// in /data.7z gives patchtmp/data.7z.
			PatchDownloadJob job = new PatchDownloadJob(dlItem, tmpDir.getName() + File.separatorChar + dlItem.getDownloadURL().toString().substring(dlItem.getDownloadURL().toString().lastIndexOf('/') + 1));
			job.addPropertyChangeListener(this);
			downloading = true;
			setChanged();
			// Observers receive the job itself; this class only creates it and reacts to its
			// property events.
			notifyObservers(job);
			clearChanged();
		}
	}

	/**
	 * Extract update package
	 * @param item Package to be extracted
	 */
	public void enqueueExtractions(PatcherItem item) {
		exQueue.addLast(item);
		dispatchExtractionJob();
	}

	/**
	 * Extract update package if no other package is extracted
	 */
	private void dispatchExtractionJob() {
		if(!extracting && exQueue.size() > 0) {
			PatcherItem exItem = exQueue.removeFirst();
			ExtractJob job = new ExtractJob(exItem);
			job.addPropertyChangeListener(this);
			extracting = true;
			setChanged();
			notifyObservers(job);
			clearChanged();
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if(evt.getPropertyName().equals("finish")) {
			// The flag is cleared before dispatchDownloadJob so the next queued download can
			// start.
			downloading = false;
			enqueueExtractions(((PatchDownloadJob)evt.getSource()).getItem());
			dispatchDownloadJob();
		} else if(evt.getPropertyName().equals("extracted")) {
			// extraction finished, clean up and inform GUI
			PatcherItem item = ((ExtractJob)evt.getSource()).getItem();
			item.setUptodate(true);
			// Only the in-memory timestamp changes here; versions.conf is rewritten only by
			// saveVersionsFile.
			item.setTimestamp(item.getNew_timestamp());
			item.getPatchFile().delete();
			item.setPatchFile(null);
			extracting = false;
			setChanged();
			notifyObservers(item.getKey());
			clearChanged();
			// Starts the next queued extraction, if any, now that the flag is cleared.
			dispatchExtractionJob();
		}
	}

}
