// Stand-in for the 7-Zip Java archive interface of this name (not served by any registry):
// receives each entry that an IInArchive extracts.
package SevenZip.Archive;

import java.io.IOException;
import java.io.InputStream;

public interface IArchiveExtractCallback {

	void WriteEntry(String path, boolean isDirectory, InputStream data) throws IOException;
}
