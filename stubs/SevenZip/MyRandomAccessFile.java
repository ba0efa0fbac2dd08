// Stand-in for the 7-Zip Java archive class of this name (not served by any registry):
// the archive file that Handler.Open reads.
package SevenZip;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class MyRandomAccessFile extends RandomAccessFile {

	public MyRandomAccessFile(String path, String mode) throws FileNotFoundException {
		super(path, mode);
	}
}
