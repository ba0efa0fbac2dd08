package updater;

import java.io.File;
import java.net.URL;

/**
 * Single components which manages the status of a certain update package
 *
 */
public class PatcherItem {
	
	private String key;
	private URL downloadURL;
	private String timestamp;
	private boolean uptodate;
	private File patchFile;
	private String new_timestamp;
	
	/**
	 * 
	 * @return True if current update package version the same as the current package available online
	 */
	public boolean isUptodate() {
		return uptodate;
	}

	public void setUptodate(boolean uptodate) {
		this.uptodate = uptodate;
	}

	/**
	 * 
	 * @return name of update package
	 */
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * 
	 * @return URL where update package is available
	 */
	public URL getDownloadURL() {
		return downloadURL;
	}

	public void setDownloadURL(URL downloadURL) {
		this.downloadURL = downloadURL;
	}

	/**
	 * 
	 * @return Timestamp of currently installed package
	 */
	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * 
	 * @return Local file which contains update package (null, if package is uptodate)
	 */
	public File getPatchFile() {
		return patchFile;
	}

	public void setPatchFile(File patchFile) {
		this.patchFile = patchFile;
	}

	/**
	 * 
	 * @param new_timestamp New timestamp of update package available online
	 */
	public void setNew_timestamp(String new_timestamp) {
		this.new_timestamp = new_timestamp;
	}

	/**
	 * 
	 * @return New timestamp of update package available online
	 */
	public String getNew_timestamp() {
		return new_timestamp;
	}

}
