/*
 * Extracts a downloaded patch archive in a background Swing worker. The archive file is taken from
 * a PatcherItem and opened with the SevenZip Handler, and its entries are extracted through an
 * ArchiveExtractCallback. On success, progress goes from 0 to 100 and an "extracted" property
 * change is fired, so listeners can use the item from getItem. Any failure is printed and shown in
 * an ErrorMessageWindow, and no event is fired.
 */
package updater.extract;

import SevenZip.Archive.IInArchive;
import SevenZip.Archive.SevenZip.Handler;
import SevenZip.ArchiveExtractCallback;
import SevenZip.MyRandomAccessFile;

import java.io.File;
import java.io.IOException;

import javax.swing.SwingWorker;

import updater.ErrorMessageWindow;
import updater.PatcherItem;

public class ExtractJob extends SwingWorker<Void, Void> {
	
	private File pack;
	private PatcherItem item;
	
	/**
	 * The patch file is read from the item here, so it must already be set on the item when the
	 * job is constructed.
	 */
	public ExtractJob(PatcherItem item){
		this.item=item;
		this.pack=item.getPatchFile();
		this.setProgress(0);
	}

	@Override
	protected Void doInBackground() {
		try {
			MyRandomAccessFile istream = new MyRandomAccessFile(pack.getAbsolutePath(),"r");
			IInArchive archive = new Handler();
			// A nonzero status from Open is turned into an exception, so it ends in the same error
			// window as I/O failures.
			int errorState = archive.Open(istream);

	        if (errorState != 0) 
	        {
	        	System.err.println("Brutal Fehler");
	            throw new Exception("Kein Plan, was passiert is");
	        }
	        ArchiveExtractCallback callback = new ArchiveExtractCallback();
	        callback.Init(archive);
	        callback.PasswordIsDefined = false;
	        archive.Extract(null, -1, 0, callback);
	        archive.close();
	        // Progress is only set once extraction returns, so observers see 0 and then 100 with
	        // no steps between.
	        this.setProgress(100);
	        this.firePropertyChange("extracted", null,null);
	        
		} catch (IOException e) {
			e.printStackTrace();
			new ErrorMessageWindow(e.getLocalizedMessage()).display();
		} catch (Exception e) {
			e.printStackTrace();
			new ErrorMessageWindow(e.getLocalizedMessage()).display();
		}
		return null;
	}
	
	public PatcherItem getItem(){
		return this.item;
	}

}
