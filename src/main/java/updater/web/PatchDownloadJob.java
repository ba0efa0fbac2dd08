/*
 * Downloads a patch file over HTTP in a background Swing worker and hands the saved file back to
 * its PatcherItem. doInBackground sends a GET and streams the body into the target file in
 * 4096-byte chunks through readBytes. It raises progress as the byte count grows against the
 * reported content length. When a read fails, readBytes reconnects with a Range request that
 * starts at the bytes already written. The fields rsp and in carry the current response and stream
 * between these methods. Success sets the patch file on the item and fires "finish".
 */
package updater.web;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.SwingWorker;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

import updater.ErrorMessageWindow;
import updater.PatcherItem;

public class PatchDownloadJob extends SwingWorker<Void, Void> {

	private URL downloadURL=null;
	private PatcherItem item;
	private String downloadTargetFile; 
	/**
	 * Holds the response of the latest request; retrieveResponse overwrites it, and readBytes
	 * opens a new input stream from it after a reconnect.
	 */
	private HttpResponse rsp;
	/**
	 * Counts read failures over the whole download, not per reconnect, so the eleventh failure
	 * aborts the job.
	 */
	private int connectionCount=0;
	private BufferedInputStream in;
	

	public PatchDownloadJob(PatcherItem item, String downloadTargetFile) {
		this.item=item;
		// Trailing slashes and backslashes are stripped so the path names a file, e.g.
		// "updates/patch.7z/" becomes "updates/patch.7z".
		while(downloadTargetFile.endsWith("/") || downloadTargetFile.endsWith("\\")){
			downloadTargetFile=downloadTargetFile.substring(0,downloadTargetFile.length()-1);
		}
		this.downloadTargetFile = downloadTargetFile;
		this.downloadURL=item.getDownloadURL();
		this.setProgress(0);
	}
	
	public PatcherItem getItem(){
		return this.item;
	}

	@Override
	protected Void doInBackground() {
		HttpClient client = new DefaultHttpClient();
		HttpGet getCmd= new HttpGet(downloadURL.toString());
		HttpParams params = client.getParams();
		// A 10000 ms socket timeout makes a stalled read throw, which readBytes treats as a
		// failure and resumes from.
		params.setIntParameter("http.socket.timeout", 10000);
		
		File target = new File(this.downloadTargetFile);
	
		
		// retrieveResponse leaves the response in rsp; if it fails, the job ends without touching
		// the item.
		if(!retrieveResponse(client, getCmd)){
			new ErrorMessageWindow("Updateserver nicht erreichbar.\nVersuche es später nocheinmal").display();
			return null;
		}
		long size = rsp.getEntity().getContentLength();
		System.out.println("Groesse:"+size);

		in =null;
		BufferedOutputStream out = null;
		try{
				in = new BufferedInputStream(rsp.getEntity().getContent());
				out = new BufferedOutputStream(new FileOutputStream(target));
				
		} catch(IllegalStateException e){
			new ErrorMessageWindow(e.getLocalizedMessage()).display();
			return null;
		} catch(IOException e){
			new ErrorMessageWindow(e.getLocalizedMessage()).display();
			return null;
		}
		
		byte[] buffer = new byte[4096];
		int curr = -1;
		// byteCount is held as a double so byteCount/size is floating-point division; 2048 of 8192
		// bytes gives 25 percent.
		double byteCount=0;
		try {
			while((curr=readBytes(buffer,byteCount))!= -1){
				out.write(buffer,0,curr);
				byteCount+=curr;
				// Progress only moves upward and is truncated to an int, so a third of the file
				// sets 33.
				if(getProgress()<(byteCount/size)*100){
					setProgress((int) ((byteCount/size)*100));
				}
			}
			if (curr>0){
				out.write(buffer,0,curr);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			new ErrorMessageWindow(e.getLocalizedMessage()).display();
			return null;
		}
		
		// The item only receives the file after both streams are closed and the loop has finished.
		item.setPatchFile(target);
		firePropertyChange("finish", null,null);
		this.setProgress(100);
		return null;
	}
	
	private boolean retrieveResponse(HttpClient client, HttpGet getCmd){
		try {
			rsp=client.execute(getCmd);
			return true;
		} catch (ClientProtocolException e) {
			new ErrorMessageWindow("Url nicht http?").display();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} 
	}
	
	
	private int readBytes(byte[] buffer, double byteCount) throws IOException{
		int read = -1;

		try {
			read= in.read(buffer);
		} catch (IOException e) {
			// Past 10 failures the IOException propagates to doInBackground, which shows it in the
			// error window.
			connectionCount++;
			if(connectionCount>10){
				throw new IOException("Übertragung instabil.\nVersuche es später nochmal ...\n(10 Versuche und es klappte dennoch nicht)");
			} else {
				// resume the download from the bytes already received
				HttpClient client = new DefaultHttpClient();
				HttpGet getCmd= new HttpGet(downloadURL.toString());
				// Asks for the rest of the file from the first byte not yet written, e.g.
				// "bytes=40960-" after 40960 bytes.
				getCmd.setHeader("range","bytes="+(long)byteCount+"-");
				HttpParams params = client.getParams();
				params.setIntParameter("http.socket.timeout", 10000);

				boolean rspCheck=false;
				int recon=0;
				// Allows up to 5 attempts, each preceded by a "reconnect" property change and a
				// 15-second pause, so a full failure waits about 75 seconds.
				while(!rspCheck&&recon<5){
					try {
						firePropertyChange("reconnect", null, null);
						Thread.sleep(15000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					rspCheck=retrieveResponse(client, getCmd);
					System.out.println(rsp.getEntity().getContentLength() + " "+ byteCount);
					recon++;
				}
				if(!rspCheck){
					throw new IOException("Updateserver nicht mehr erreichbar.\nVersuche es später nocheinmal");
				}
				
				try{
					in = new BufferedInputStream(rsp.getEntity().getContent());
					// a server that ignores the range sends the whole file again
					if(rsp.getStatusLine().getStatusCode()==200){
						in.skipNBytes((long)byteCount);
					}
				} catch(IllegalStateException e2){
					e2.printStackTrace();
				} catch(IOException e2){
					e2.printStackTrace();
				}
			}
			// The read is retried on the new stream; another failure comes back into this branch
			// and is counted again.
			return readBytes(buffer,byteCount);		
		}
		return read;
	}
	
	
	
	private void downloadURLConnection(){
		

		File target = new File(this.downloadTargetFile);
		
		try {
			URLConnection con = downloadURL.openConnection();
			con.connect();
			int size = con.getContentLength();
	
			BufferedInputStream reader= new BufferedInputStream(con.getInputStream());
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(target));

			
			byte[] buffer = new byte[4096];
			int curr = -1;
			float byteCount=0;
			while((curr=reader.read(buffer))!= -1){
				out.write(buffer,0,curr);
				byteCount+=curr;
				if(getProgress()<(byteCount/size)*100){
					setProgress((int) ((byteCount/size)*100));
				}
			}
			if (curr>0)
			{
				out.write(buffer,0,curr);
			}
			out.close();
			item.setPatchFile(target);
			firePropertyChange("finish", null,null);
			this.setProgress(100);
		} catch (IOException e) {
			e.printStackTrace();
			new ErrorMessageWindow(e.getLocalizedMessage()).display();
		}
	}
	

}
