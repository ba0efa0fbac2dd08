// Stand-in for the 7-Zip Java archive class of this name (not served by any registry):
// writes each extracted entry under the working folder.
package SevenZip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import SevenZip.Archive.IArchiveExtractCallback;
import SevenZip.Archive.IInArchive;
import SevenZip.Common.StreamUtils;

public class ArchiveExtractCallback implements IArchiveExtractCallback {

	public boolean PasswordIsDefined;

	/** Each entry arrives with its data in WriteEntry, so there is nothing to keep. */
	public void Init(IInArchive archive) {
	}

	public void WriteEntry(String path, boolean isDirectory, InputStream data) throws IOException {
		File target = new File(path);
		if (isDirectory) {
			target.mkdirs();
			return;
		}
		if (target.getParentFile() != null)
			target.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(target);
		byte[] buffer = new byte[4096];
		int read;
		while ((read = StreamUtils.ReadStream(data, buffer, 0, buffer.length)) != -1)
			out.write(buffer, 0, read);
		out.close();
		data.close();
	}
}
