package NSMS;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Names one stretch of one file on the server: the file m_sFileName on the volume m_sVolLabel,
 * m_nSize bytes from m_nOffset.
 */
public class CSMSFileStruct{

	public String m_sVolLabel;
	public String m_sFileName;
	public int m_nOffset;
	public int m_nSize;

	/**
	 * Writes the label and then the file name, each as a 16-bit byte length followed by its bytes
	 * in sEncoding, then the offset and the size as 32-bit ints.
	 */
	void SendCSMSFileStruct(DataOutputStream pSendStream, String sEncoding) throws IOException{
		byte[] bVolLabel = m_sVolLabel.getBytes(sEncoding);
		byte[] bFileName = m_sFileName.getBytes(sEncoding);
		pSendStream.writeShort(bVolLabel.length);
		pSendStream.write(bVolLabel);
		pSendStream.writeShort(bFileName.length);
		pSendStream.write(bFileName);
		pSendStream.writeInt(m_nOffset);
		pSendStream.writeInt(m_nSize);
	}
}
