import java.util.Vector;

import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSVolumeInfo;

/**
 * Connects, creates a label, writes a short text file on it, reads it back and prints the text,
 * its size and the volume list. Run: java -cp target/classes example/SMSExample.java <host> <port>
 */
public class SMSExample{

	public static void main(String[] args){
		CSMSRqstr pRqstr = new CSMSRqstr();
		if(pRqstr.Connect(args[0], Short.parseShort(args[1])) != 0){
			System.out.println(pRqstr.m_errStr);
			return;
		}
		byte[] bText = "Hello from the SMS example".getBytes();
		CSMSFileStruct pFile = new CSMSFileStruct();
		pFile.m_sVolLabel = "example";
		pFile.m_sFileName = "hello.txt";
		pFile.m_nSize = bText.length;
		JPDBString sText = new JPDBString();
		JPDBInteger nSize = new JPDBInteger();
		JPDBShort nVolumeCount = new JPDBShort();
		Vector pVolumes = new Vector();
		// On a second run the label is there already: say so and go on.
		if(pRqstr.CreateLabel("example", "text") != 0)
			System.out.println(pRqstr.m_errStr);
		if(pRqstr.WriteFile(pFile, bText) != 0
				|| pRqstr.ReadFile(pFile, sText) != 0 || pRqstr.GetFileSize(pFile, nSize) != 0
				|| pRqstr.GetVolumeList(nVolumeCount, pVolumes) != 0)
			System.out.println(pRqstr.m_errStr);
		else{
			System.out.println("Read back: " + sText.value);
			System.out.println("Size: " + nSize.value);
			for(Object pEach : pVolumes)
				System.out.println("Volume: " + ((SMSVolumeInfo)pEach).label);
		}
		pRqstr.Disconnect();
	}
}
