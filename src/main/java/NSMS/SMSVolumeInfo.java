package NSMS;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One volume on the server: its label, how many files it holds and how many bytes they take.
 */
public class SMSVolumeInfo{

	public String label;
	public int fileCount;
	public int usedSize;

	/**
	 * Reads the label (a 16-bit byte length, then its bytes in sEncoding), then fileCount and
	 * usedSize as 32-bit ints.
	 */
	void RecvVolInfo(DataInputStream pRecvStream, String sEncoding) throws IOException{
		byte[] bLabel = new byte[pRecvStream.readShort()];
		pRecvStream.readFully(bLabel);
		label = new String(bLabel, sEncoding);
		fileCount = pRecvStream.readInt();
		usedSize = pRecvStream.readInt();
	}
}
