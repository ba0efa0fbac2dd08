// Stand-in for the 7-Zip Java archive class of this name (not served by any registry):
// reads a 7z archive through Commons Compress.
package SevenZip.Archive.SevenZip;

import java.io.IOException;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import SevenZip.MyRandomAccessFile;
import SevenZip.Archive.IArchiveExtractCallback;
import SevenZip.Archive.IInArchive;

public class Handler implements IInArchive {

	private SevenZFile archive;

	public int Open(MyRandomAccessFile stream) throws IOException {
		try {
			archive = SevenZFile.builder().setSeekableByteChannel(stream.getChannel()).get();
			return 0;
		} catch (IOException e) {
			stream.close();
			return 1;
		}
	}

	public int Extract(int[] indices, int numItems, int testMode, IArchiveExtractCallback callback) throws IOException {
		for (SevenZArchiveEntry entry : archive.getEntries()) {
			callback.WriteEntry(entry.getName(), entry.isDirectory(), archive.getInputStream(entry));
		}
		return 0;
	}

	public void close() throws IOException {
		archive.close();
	}
}
