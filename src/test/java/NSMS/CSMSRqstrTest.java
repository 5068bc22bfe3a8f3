/*
 * Runs CSMSRqstr end to end against an SMSServer that keeps its volumes as folders under a
 * temporary folder, with a fresh server, folder and connection for every test. StartServer binds a
 * free port below 32768, starts the server on a daemon thread and connects; StopServer disconnects
 * and then closes the server socket, which ends the server's accept loop. The helpers Write and
 * Read always use the volume "vol", so a test must create that label before calling them. Tests
 * compare returned status codes and m_errStr with SMSServer's error ids and texts, and two bare
 * sockets that never answer fully drive the timeout paths.
 */
package NSMS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

/**
 * Each test runs CSMSRqstr against a new SMSServer stand-in on a free port of 32767 or less.
 */
public class CSMSRqstrTest{

	private static final String HOST = "127.0.0.1";

	/**
	 * Holds the volume folders the server serves; JUnit gives each test a new empty folder and
	 * deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder m_Volumes = new TemporaryFolder();

	// A reply the client and the server disagree on leaves the client waiting: fail instead.
	@Rule
	public Timeout m_Timeout = Timeout.seconds(30);

	private ServerSocket m_ServerSocket;
	/**
	 * Kept as a short because every Connect overload used here takes the port as a short.
	 */
	private short m_nPort;
	private CSMSRqstr m_Rqstr = new CSMSRqstr();

	/**
	 * The client takes its port as a short, so the port is looked for below 32768.
	 */
	static ServerSocket FreeServerSocket() throws IOException{
		// A random start in 20000 to 29999 makes it less likely that tests running at the same
		// time probe the same ports. A busy port moves the search up by one. Past 32767 the last
		// bind failure is thrown, because a higher port would turn negative when cast to short.
		int nPort = 20000 + new Random().nextInt(10000);
		while(true){
			try{
				return new ServerSocket(nPort);
			} catch (IOException e){
				if(++nPort > 32767)
					throw e;
			}
		}
	}

	@Before
	public void StartServer() throws IOException{
		m_ServerSocket = FreeServerSocket();
		// The cast keeps the number, since FreeServerSocket never binds above 32767.
		m_nPort = (short)m_ServerSocket.getLocalPort();
		Thread pThread = new Thread(new SMSServer(m_ServerSocket, m_Volumes.getRoot()));
		// A daemon thread cannot keep the JVM alive while it is blocked in accept.
		pThread.setDaemon(true);
		pThread.start();
		// Every test starts connected with the plain two-argument Connect.
		assertEquals(0, m_Rqstr.Connect(HOST, m_nPort));
	}

	@After
	public void StopServer() throws IOException{
		// Disconnect comes first, while the server still runs; closing the socket afterwards makes
		// accept throw, and run then returns.
		m_Rqstr.Disconnect();
		m_ServerSocket.close();
	}

	/**
	 * Builds the stretch of m_nSize bytes from m_nOffset in the file m_sFileName on the volume
	 * m_sVolLabel. Size-only calls such as GetFileSize, DeleteFile and MoveFile pass 0 for both
	 * numbers.
	 */
	static CSMSFileStruct FileStruct(String sVolLabel, String sFileName, int nOffset, int nSize){
		CSMSFileStruct pFile = new CSMSFileStruct();
		pFile.m_sVolLabel = sVolLabel;
		pFile.m_sFileName = sFileName;
		pFile.m_nOffset = nOffset;
		pFile.m_nSize = nSize;
		return pFile;
	}

	private void Write(String sFileName, byte[] bData){
		// m_errStr is the assertion message, so a failed write reports the server's text rather
		// than just the status code.
		assertEquals(m_Rqstr.m_errStr, 0, m_Rqstr.WriteFile(FileStruct("vol", sFileName, 0, bData.length), bData));
	}

	private byte[] Read(String sFileName, int nOffset, int nSize){
		byte[] bData = new byte[nSize];
		assertEquals(m_Rqstr.m_errStr, 0, m_Rqstr.ReadFile(FileStruct("vol", sFileName, nOffset, nSize), bData));
		return bData;
	}

	@Test
	public void ConnectDisconnectAndReconnect() throws IOException{
		// The assertions expect a Connect on a live connection to succeed, with or without the
		// longer argument list.
		assertEquals(0, m_Rqstr.Connect(HOST, m_nPort, "UTF-8"));
		assertEquals(0, m_Rqstr.Connect(HOST, m_nPort, "UTF-8", 1000, 0, 1, false));
		assertEquals(0, m_Rqstr.Disconnect());
		// The assertion expects a request made after Disconnect to still succeed.
		assertEquals(0, m_Rqstr.CreateLabel("vol", ""));

		// Binding and then closing a socket gives a port on which nothing listens, so the connect
		// is refused and Connect returns -1.
		ServerSocket pClosed = FreeServerSocket();
		pClosed.close();
		assertEquals(-1, m_Rqstr.Connect(HOST, (short)pClosed.getLocalPort()));
		assertTrue(m_Rqstr.m_errStr, m_Rqstr.m_errStr.startsWith("SMS[Connect] Err Msg: Connection refused"));
	}

	@Test
	public void ConnectEncodingCarriesText(){
		// Holds characters outside Latin-1. With the connection set to UTF-8, the key and the
		// value must survive the round trip through the server, which stores the bytes unchanged.
		String sText = "Grüße aus Köln, 東京";
		assertEquals(0, m_Rqstr.Connect(HOST, m_nPort, "UTF-8"));
		assertEquals(0, m_Rqstr.SetSiterecoveryInfo("schlüssel", sText.getBytes(StandardCharsets.UTF_8)));
		JPDBString sValue = new JPDBString();
		assertEquals(0, m_Rqstr.GetSiterecoveryInfo("schlüssel", sValue));
		assertEquals(sText, sValue.value);
	}

	@Test
	public void CreateLabelAndVolumeList(){
		assertEquals(0, m_Rqstr.CreateLabel("alpha", "archive"));
		assertEquals(0, m_Rqstr.CreateLabel("beta", "archive"));
		JPDBShort nCount = new JPDBShort();
		Vector pList = new Vector();
		assertEquals(0, m_Rqstr.GetVolumeList(nCount, pList));
		assertEquals(2, nCount.value);
		String[] sLabels = {((SMSVolumeInfo)pList.get(0)).label, ((SMSVolumeInfo)pList.get(1)).label};
		// The server lists folders in whatever order the file system returns them, so the labels
		// are sorted before they are compared.
		Arrays.sort(sLabels);
		assertArrayEquals(new String[]{"alpha", "beta"}, sLabels);

		// ERR_VOLUME_EXISTS is 3, and ERR_TEXT[3] is "Volume exists", the text that the next
		// assertion expects after the client's prefix.
		assertEquals(SMSServer.ERR_VOLUME_EXISTS, m_Rqstr.CreateLabel("alpha", "archive"));
		assertEquals("SMS[CreateLabel] Err Msg: Volume exists", m_Rqstr.m_errStr);
	}

	@Test
	public void VolumeInfoCountsFilesAndType(){
		assertEquals(0, m_Rqstr.CreateLabel("vol", "archive"));
		Write("a", new byte[10]);
		Write("b", new byte[20]);
		SMSVolumeInfo pInfo = new SMSVolumeInfo();
		pInfo.label = "vol";
		assertEquals(0, m_Rqstr.GetVolumeInfo(pInfo));
		assertEquals(2, pInfo.fileCount);
		// The two files hold 10 and 20 bytes, so 30 bytes are used.
		assertEquals(30, pInfo.usedSize);

		SMSVolumeInfo pComplete = new SMSVolumeInfo();
		pComplete.label = "vol";
		JPDBString sType = new JPDBString();
		assertEquals(0, m_Rqstr.GetCompleteVolumeInfo(pComplete, sType));
		assertEquals("vol", pComplete.label);
		assertEquals(2, pComplete.fileCount);
		assertEquals(30, pComplete.usedSize);
		// The type given to CreateLabel comes back only through GetCompleteVolumeInfo.
		assertEquals("archive", sType.value);

		pInfo.label = "none";
		assertEquals(SMSServer.ERR_NO_VOLUME, m_Rqstr.GetVolumeInfo(pInfo));
		assertEquals("SMS[GetVolumeInfo] Err Msg: No such volume", m_Rqstr.m_errStr);
	}

	@Test
	public void WriteThenReadFile(){
		assertEquals(0, m_Rqstr.CreateLabel("vol", ""));
		// A seeded generator makes the million bytes the same on every run, so a failure can be
		// repeated.
		byte[] bData = new byte[1000000];
		new Random(7).nextBytes(bData);
		Write("big", bData);
		assertArrayEquals(bData, Read("big", 0, bData.length));

		Write("text", "short text".getBytes());
		JPDBString sText = new JPDBString();
		// In "short text" the bytes from offset 6 for 4 bytes are t, e, x and t, that is "text".
		assertEquals(0, m_Rqstr.ReadFile(FileStruct("vol", "text", 6, 4), sText));
		assertEquals("text", sText.value);
	}

	@Test
	public void FileSizeFollowsChangeFileSize(){
		assertEquals(0, m_Rqstr.CreateLabel("vol", ""));
		Write("f", new byte[100]);
		CSMSFileStruct pFile = FileStruct("vol", "f", 0, 0);
		JPDBInteger nSize = new JPDBInteger();
		assertEquals(0, m_Rqstr.GetFileSize(pFile, nSize));
		assertEquals(100, nSize.value);
		assertEquals(0, m_Rqstr.ChangeFileSize(pFile, 40));
		assertEquals(0, m_Rqstr.GetFileSize(pFile, nSize));
		assertEquals(40, nSize.value);
		// The server's setLength also grows the file, from 40 to 5000 bytes.
		assertEquals(0, m_Rqstr.ChangeFileSize(pFile, 5000));
		assertEquals(0, m_Rqstr.GetFileSize(pFile, nSize));
		assertEquals(5000, nSize.value);
	}

	@Test
	public void CopyMoveAndDeleteFile(){
		assertEquals(0, m_Rqstr.CreateLabel("vol", ""));
		assertEquals(0, m_Rqstr.CreateLabel("other", ""));
		Write("src", "0123456789".getBytes());
		Write("dst", "abcdefghij".getBytes());
		// Copies "234" (bytes 2 to 4 of the source) over bytes 5 to 7 of "abcdefghij", which gives
		// "abcde234ij".
		assertEquals(0, m_Rqstr.CopyFileChunk(FileStruct("vol", "src", 2, 3), FileStruct("vol", "dst", 5, 3)));
		assertArrayEquals("abcde234ij".getBytes(), Read("dst", 0, 10));

		// The move goes across volumes, so the old name must be gone and the new one must hold the
		// same ten bytes.
		assertEquals(0, m_Rqstr.MoveFile(FileStruct("vol", "dst", 0, 0), FileStruct("other", "moved", 0, 0)));
		assertEquals(SMSServer.ERR_NO_FILE, m_Rqstr.ReadFile(FileStruct("vol", "dst", 0, 10), new byte[10]));
		byte[] bMoved = new byte[10];
		assertEquals(0, m_Rqstr.ReadFile(FileStruct("other", "moved", 0, 10), bMoved));
		assertArrayEquals("abcde234ij".getBytes(), bMoved);

		assertEquals(0, m_Rqstr.DeleteFile(FileStruct("vol", "src", 0, 0)));
		assertEquals(SMSServer.ERR_NO_FILE, m_Rqstr.ReadFile(FileStruct("vol", "src", 0, 10), new byte[10]));
	}

	@Test
	public void FetchPageAndPageChecks() throws IOException{
		assertEquals(0, m_Rqstr.CreateLabel("vol", ""));
		// Two full pages plus 100 bytes make 3 pages, indexed 0 to 2.
		byte[] bData = new byte[2 * CSMSRqstr.CHK_SIZE + 100];
		new Random(3).nextBytes(bData);
		Write("paged", bData);
		CSMSFileStruct pFile = FileStruct("vol", "paged", 0, 0);

		ByteArrayOutputStream pBuffer = new ByteArrayOutputStream();
		// Two bytes are put in the buffer first, so the expected array proves that FetchPage
		// appends to the buffer rather than replacing it.
		pBuffer.write(new byte[]{1, 2});
		assertEquals(0, m_Rqstr.FetchPage(pFile, (short)1, (short)2, pBuffer));
		// Pages 1 and 2 are one full page plus the 100-byte last page, so CHK_SIZE + 100 bytes
		// follow the two marker bytes.
		byte[] bExpected = new byte[2 + CSMSRqstr.CHK_SIZE + 100];
		bExpected[0] = 1;
		bExpected[1] = 2;
		System.arraycopy(bData, CSMSRqstr.CHK_SIZE, bExpected, 2, CSMSRqstr.CHK_SIZE + 100);
		assertArrayEquals(bExpected, pBuffer.toByteArray());
		// Start index 3 equals the page count of 3, so the server answers ERR_PAGE_RANGE.
		assertEquals(SMSServer.ERR_PAGE_RANGE, m_Rqstr.FetchPage(pFile, (short)3, (short)3, pBuffer));

		JPDBString sChecks = new JPDBString();
		// The range covers pages 0 to 2, but the check count of 2 limits the reply to two lines,
		// for pages 0 and 1, both full pages.
		assertEquals(0, m_Rqstr.GetPageChkRange(pFile, (short)0, (short)2, (short)2, sChecks));
		String[] sLines = sChecks.value.split("\n");
		assertEquals(2, sLines.length);
		for(int iPage = 0; iPage < 2; iPage++){
			CRC32 pCrc = new CRC32();
			pCrc.update(bData, iPage * CSMSRqstr.CHK_SIZE, CSMSRqstr.CHK_SIZE);
			// Both sides format the CRC with Long.toHexString, so there are no leading zeros on
			// either side.
			assertEquals(iPage + " " + Long.toHexString(pCrc.getValue()), sLines[iPage]);
		}
	}

	@Test
	public void SiteRecoveryInfoBothOverloads(){
		// Holds a zero byte and a byte above 127, neither of which is printable ASCII.
		assertEquals(0, m_Rqstr.SetSiterecoveryInfo("site", new byte[]{0, 65, (byte)200}));
		JPDBInteger nRet = new JPDBInteger();
		assertArrayEquals(new byte[]{0, 65, (byte)200}, m_Rqstr.GetSiterecoveryInfo("site", nRet));
		assertEquals(0, nRet.value);
		JPDBString sValue = new JPDBString();
		assertEquals(0, m_Rqstr.GetSiterecoveryInfo("site", sValue));
		// Each byte becomes one Latin-1 character, so 0 gives NUL, 65 gives 'A' and 200 gives
		// U+00C8.
		assertEquals("\0A\u00c8", sValue.value);

		// The byte overload reports failure through a null return, with the status code in nRet.
		assertNull(m_Rqstr.GetSiterecoveryInfo("unknown", nRet));
		assertEquals(SMSServer.ERR_NO_KEY, nRet.value);
		assertEquals("SMS[GetSiterecoveryInfo] Err Msg: No such key", m_Rqstr.m_errStr);
		assertEquals(SMSServer.ERR_NO_KEY, m_Rqstr.GetSiterecoveryInfo("unknown", sValue));
	}

	@Test
	public void FailedRequestGetsServerText(){
		assertEquals(0, m_Rqstr.CreateLabel("vol", ""));
		assertEquals(SMSServer.ERR_NO_FILE, m_Rqstr.ReadFile(FileStruct("vol", "missing", 0, 1), new JPDBString()));
		assertEquals("SMS[ReadFile] Err Msg: No such file", m_Rqstr.m_errStr);
		// Id 99 is past the end of ERR_TEXT, so the server sends empty text; the test expects the
		// client to return this fixed text instead.
		assertEquals("Error Message not found", m_Rqstr.getSMSLastErrMsg(99));
	}

	@Test
	public void TimeoutsRetryAndLog() throws IOException{
		File pLog = new File("SMSClient.Log");
		// A missing file has length 0. The length is stored so that only log lines added by this
		// test are checked.
		long nLogLength = pLog.length();
		// This socket never accepts. The connection still completes in the listen backlog, so
		// Connect returns 0, and each request then times out with -1.
		try(ServerSocket pSilent = FreeServerSocket()){
			assertEquals(0, m_Rqstr.Connect(HOST, (short)pSilent.getLocalPort(), "ISO8859_1", 200, 0, 2, true));
			assertEquals(-1, m_Rqstr.ReadFile(FileStruct("vol", "f", 0, 1), new byte[1]));
			assertEquals("SMS[ReadFile - Operation timed out]", m_Rqstr.m_errStr);
			assertEquals(-1, m_Rqstr.WriteFile(FileStruct("vol", "f", 0, 1), new byte[1]));
			assertEquals("SMS[WriteFile - Operation timed out]", m_Rqstr.m_errStr);
		}
		// Latin-1 maps one byte to one character, so the byte length taken earlier is also the
		// right character offset.
		String sLog = new String(Files.readAllBytes(pLog.toPath()), StandardCharsets.ISO_8859_1).substring((int)nLogLength);
		assertTrue(sLog, sLog.contains("SMS[ReadFile - Operation timed out]"));
		assertTrue(sLog, sLog.contains("SMS[WriteFile - Operation timed out]"));

		// The server takes each write but never sends its final status: the retries still end.
		Vector pAccepted = new Vector();
		try(ServerSocket pNoFinalStatus = FreeServerSocket()){
			Thread pThread = new Thread(() -> {
				try{
					while(true){
						Socket pSocket = pNoFinalStatus.accept();
						// Keeping each socket in the list means every connection, including any
						// the client opens again on a retry, is answered the same way.
						pAccepted.add(pSocket);
						// Sends only the first status of a write, the one after which the client
						// sends its data.
						new DataOutputStream(pSocket.getOutputStream()).writeInt(0);
					}
				} catch (IOException e){
				}
			});
			pThread.setDaemon(true);
			pThread.start();
			assertEquals(0, m_Rqstr.Connect(HOST, (short)pNoFinalStatus.getLocalPort(), "ISO8859_1", 200, 0, 2, false));
			assertEquals(-1, m_Rqstr.WriteFile(FileStruct("vol", "f", 0, 1), new byte[1]));
			assertEquals("SMS[WriteFile - Operation timed out]", m_Rqstr.m_errStr);
		}
	}
}
