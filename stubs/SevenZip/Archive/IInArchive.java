// Stand-in for the 7-Zip Java archive interface of this name (not served by any registry):
// only the members that ExtractJob calls.
package SevenZip.Archive;

import java.io.IOException;

import SevenZip.MyRandomAccessFile;

public interface IInArchive {

	/** @return 0 for a readable archive, non-zero otherwise */
	int Open(MyRandomAccessFile stream) throws IOException;

	/** Hands the archive's entries to the callback; null indices and -1 items mean every entry. */
	int Extract(int[] indices, int numItems, int testMode, IArchiveExtractCallback callback) throws IOException;

	void close() throws IOException;
}
