/*
 * Reads repeatedly until the requested byte count arrives or the stream ends.
 */
package SevenZip.Common;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtils
{
    public static int ReadStream(InputStream stream, byte[] data, int off, int size) throws IOException
	{
		int processedSize = 0;
		while(true)
		{
			if(size == 0)
				return (processedSize);
			int processedSizeLoc = stream.read(data, off + processedSize, size);
			if(processedSizeLoc > 0)
			{
				processedSize += processedSizeLoc;
				size -= processedSizeLoc;
			}
			// At end of stream, a partial count is returned, or -1 if nothing was read.
			if(processedSizeLoc == -1) 
				if(processedSize > 0)
					return (processedSize);
				else
					return (-1);
		}
	}
}
