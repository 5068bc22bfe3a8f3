/*
 * Client for a remote storage server reached over one TCP socket, offering file, volume, label and
 * key/value operations. Each operation reconnects first if no socket is open, writes a 16-bit
 * function code and its arguments to a buffered data stream, flushes, and reads an int status.
 * Status 0 is followed by the reply data; any other status is sent back with a second request that
 * fetches the server's error text into m_errStr. An I/O failure closes the connection so the next
 * call reconnects to the stored address and port. ReadFile(byte[]) and WriteFile instead set a
 * read timeout and retry themselves after a timeout, logging to SMSClient.Log.
 */
package NSMS;

import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Function codes such as SMS_FILE_READ, the SMS_FAILED status and CHK_SIZE are taken from the
 * three implemented interfaces.
 */
public class CSMSRqstr implements SMSConst, SMSfOpenMode, SMSFunctionId{

	/**
	 * The port and the address are kept after Connect so that ConnectToSMS can reopen the same
	 * server after a failure has dropped the connection.
	 */
	private short m_nPortId;
	private String m_sIpAddress;
	/**
	 * Null means not connected; every operation tests it and calls ConnectToSMS before sending a
	 * request.
	 */
	private Socket m_Socket;
	private String m_ClientName;
	/**
	 * Both streams wrap the socket with CHK_SIZE buffers; ConnectToSMS sets them and
	 * DisconnectToSMS closes them and sets them to null.
	 */
	private DataInputStream m_recvStream;
	private DataOutputStream m_sendStream;

	/**
	 * Prefix that Connect and Disconnect put in front of the failure text in m_errStr.
	 */
	private String m_curOp;
	/**
	 * Charset used to turn keys, labels and file structures into bytes and to decode text replies;
	 * the Connect overloads that take an Encoding replace it.
	 */
	private String SMSEncoding = "ISO8859_1";

	private int WAIT_TIME = 60000; // wait for one minute before timing out a Read Operation
	private int READ_SLEEP_TIME = 30000; // 30 seconds before retrying the Read Operation
	/**
	 * NoOfAttemptsSoFar is compared with this value after it is incremented: with 3, three
	 * attempts run and the fourth entry returns SMS_FAILED.
	 */
	private int NO_OF_RETRYS = 3; // No. of Retrys for the Read and Write Operations
	private boolean GENERATE_LOG = true; // SMS Client will generate a log if true

	/**
	 * Shared by ReadFile(byte[]) and WriteFile; their returns set it back to zero, so it only
	 * grows across the recursive retries that follow a timeout.
	 */
	private int NoOfAttemptsSoFar = 0; // Maintains the Retry Count for the Functions

	/**
	 * Text of the last failure; InitStrings clears it at the start of each operation, so callers
	 * read it right after a nonzero return.
	 */
	public String m_errStr;

	/**
	 * No connection is opened here; Connect or the first operation opens it.
	 */
	public CSMSRqstr(){
		Init();
	}

	/**
	 * Only sets the references to null and closes nothing, which marks the instance as not
	 * connected before ConnectToSMS runs.
	 */
	void Init(){
		m_Socket = null;
		m_recvStream = null;
		m_sendStream = null;
		InitStrings();
	}

	/**
	 * Called first by the operations so that m_errStr describes only the current call.
	 */
	void InitStrings(){
		m_errStr = "";
		m_curOp = "";
	}

	/**
	 * Requests the text for a nonzero status that was just read on this same connection and
	 * returns the decoded text. It never throws: on an I/O error it disconnects and returns a
	 * message describing that error, so callers always get a string to put into m_errStr.
	 */
	String getSMSLastErrMsg(int nErrId){
		try {
			// A timeout of 0 makes reads wait without limit, so the error reply is awaited even
			// when ReadFile or WriteFile had set WAIT_TIME; the timeout stays 0 afterwards.
			m_Socket.setSoTimeout(0);
		} catch (SocketException e) {
		}

		try{
			m_sendStream.writeShort(SMS_GET_LAST_ERROR_INFO);
			m_sendStream.writeInt(nErrId);
			m_sendStream.flush();
			
			// The reply is a signed 16-bit length followed by that many bytes; a length of 0 or
			// below gives the fixed "not found" text instead.
			short nMsgLength = m_recvStream.readShort();
			String sMsg;
			
			if(nMsgLength > 0){
				byte[] bMsg = new byte[nMsgLength];
				m_recvStream.readFully(bMsg, 0, nMsgLength);
				sMsg = new String(bMsg, SMSEncoding);
			}
			else
				sMsg = new String("Error Message not found");
			
			return sMsg;
		} catch (IOException e1) {
			DisconnectToSMS();
			return (new String("SMSGetErrorMsg Failed due to an internal i/o error "+ e1.getMessage()));
		}
	}

	/**
	 * Reads exactly nSize bytes into an output buffer that grows in pieces of at most CHK_SIZE, so
	 * no array of the announced size is allocated before the data arrives. A size of 0 returns an
	 * empty array. A negative size, which a 16-bit length above 32767 becomes once read as a
	 * signed short, throws an IOException that the callers handle by disconnecting.
	 */
	private byte[] readSizedBlock(int nSize) throws IOException{
		if(nSize < 0)
			throw new IOException("Invalid length received from server [" + nSize + "]");
		int nChunk = Math.min(nSize, CHK_SIZE);
		ByteArrayOutputStream out = new ByteArrayOutputStream(nChunk);
		byte [] chunk = new byte[nChunk];
		int nRemaining = nSize;
		while(nRemaining > 0){
			// A read may return fewer bytes than asked: for 100 bytes, reads of 70 and 30 leave
			// nRemaining at 30 and then 0.
			int nRead = m_recvStream.read(chunk, 0, Math.min(nRemaining, chunk.length));
			// A negative result means the server closed the stream before the block was complete.
			if(nRead < 0)
				throw new EOFException();
			out.write(chunk, 0, nRead);
			nRemaining -= nRead;
		}
		return out.toByteArray();
	}

	/**
	 * Opens the socket to the stored address and port and builds both streams. It returns 0 or
	 * SMS_FAILED with m_errStr set and never throws. The specific network exceptions each get
	 * their own message; they come before the IOException clause because Java requires subclasses
	 * to be caught before their superclass.
	 */
	int ConnectToSMS(){

		try{
			try{
				m_Socket = new Socket(m_sIpAddress, m_nPortId);
			}
			catch(java.net.BindException be){
				m_Socket = null;
				m_errStr = new String("Internal socket error - Binding to server failed ["+ be.getMessage() + "]");
				return SMS_FAILED;
			}
			catch(java.net.NoRouteToHostException nrth){
				m_Socket = null;
				m_errStr = new String("Host unreachable, either the server does not exist on network or network is down ["+ nrth.getMessage() + "]");
				return SMS_FAILED;
			}
			catch(java.net.ConnectException ce){
				m_Socket = null;
				m_errStr = new String("Connection refused, SMS server may not be running or the port number may be incorrect ["+ ce.getMessage() + "]");
				return SMS_FAILED;
			}
			catch(java.net.SocketException sce){
				m_Socket = null;
				m_errStr = new String("Internal socket error on your machine ["+ sce.getMessage() + "]");
				return SMS_FAILED;
			}
			catch(java.net.MalformedURLException me){
				m_Socket = null;
				m_errStr = new String("Malformed URL, check your URL ["+ me.getMessage() + "]");
				return SMS_FAILED;
			}
			catch(java.net.ProtocolException pe){
				m_Socket = null;
				m_errStr = new String("Internal protocol error on your machine ["+ pe.getMessage() + "]");
				return SMS_FAILED;
			}
			catch(java.net.UnknownHostException ue){
				m_Socket = null;
				m_errStr = new String("Unknown host , Incorrect format of IP address ["+ ue.getMessage() + "]");
				return SMS_FAILED;
			}
			catch(java.net.UnknownServiceException use){
				m_Socket = null;
				m_errStr = new String("Internal i/o error - Service unknown ["+ use.getMessage() + "]");
				return SMS_FAILED;
			}
			catch (IOException e) {
				// Any other I/O error goes to the outer handler, which reports a general i/o
				// error.
				throw e;
			}
			
			// If a stream cannot be built, the socket is closed and set to null before rethrowing,
			// so no half-built connection is left and the next call reconnects.
			try{
				m_recvStream = new DataInputStream(new BufferedInputStream(m_Socket.getInputStream(), CHK_SIZE));
			} catch (IOException e) {
				m_Socket.close();
				m_Socket = null;
				throw e;
			}
			
			try{
				m_sendStream = new DataOutputStream(new BufferedOutputStream(m_Socket.getOutputStream(), CHK_SIZE));
			} catch (IOException e) {
				m_Socket.close();
				m_Socket = null;
				throw e;
			}			
			
			return 0;
		}
		catch(IOException e){
			m_Socket = null;
			m_errStr = new String("Internal i/o error on your machine. ["+ e.getMessage() + "]");
			return SMS_FAILED;
		}
	}

	/**
	 * Closes the send stream, the receive stream and then the socket, setting each to null even
	 * when its close fails, so afterwards m_Socket is null and the next operation reconnects. Only
	 * a failure to close the socket changes the result. It uses all three fields, so it expects a
	 * connection made by ConnectToSMS.
	 */
	int DisconnectToSMS(){

		try {
			// Closing the data stream flushes the buffered output before the socket goes.
			m_sendStream.close();
			m_sendStream = null;
		} catch (IOException e1) {
			m_sendStream = null;
		}

		try {
			m_recvStream.close();
			m_recvStream = null;
		} catch (IOException e) {
			m_recvStream = null;
		}

		try {
			m_Socket.close();
			m_Socket = null;
			return 0;
		} catch (IOException e) {
			m_Socket = null;
			m_errStr = new String("Disconnecting from the server failed due to an internal i/o error on your machine [" + e.getMessage() + "]");
			return SMS_FAILED;
		}
	}

	//--------------
	// PUBLIC APIs
	//--------------

	public int Connect(String sIpAddress, short nPortId){
		// The address and port are stored for later reconnects; Init then drops the references to
		// any previous connection.
		m_nPortId = nPortId;
		m_sIpAddress = sIpAddress;
		Init();
		m_curOp = new String("SMS[Connect] Err Msg: ");
		int nRet = ConnectToSMS();
		// On failure the operation prefix is added to ConnectToSMS's message; on success the text
		// is cleared.
		if(nRet != 0)
			m_errStr = m_curOp + m_errStr;
		else
			m_errStr = "";
		return nRet;
	}

	/**
	 * Same as the two-argument Connect, but also replaces SMSEncoding for every later conversion.
	 */
	public int Connect(String sIpAddress, short nPortId, String Encoding){
		m_nPortId = nPortId;
		m_sIpAddress = sIpAddress;
		SMSEncoding = Encoding;
		Init();
		m_curOp = new String("SMS[Connect] Err Msg: ");
		int nRet = ConnectToSMS();
		if(nRet != 0)
			m_errStr = m_curOp + m_errStr;
		else
			m_errStr = "";
		return nRet;
	}

	/**
	 * The parameters have the same names as the fields, which is why this. is needed. They set the
	 * timeout, the sleep between retries, the retry limit and logging for ReadFile(byte[]) and
	 * WriteFile.
	 */
	public int Connect(String sIpAddress, short nPortId, String Encoding,int WAIT_TIME,int READ_SLEEP_TIME,int NO_OF_RETRYS,boolean GENERATE_LOG){

		m_nPortId = nPortId;
		m_sIpAddress = sIpAddress;
		SMSEncoding = Encoding;
		this.WAIT_TIME = WAIT_TIME;
		this.READ_SLEEP_TIME =READ_SLEEP_TIME;
		this.NO_OF_RETRYS = NO_OF_RETRYS;
		this.GENERATE_LOG = GENERATE_LOG;
		Init();
		m_curOp = new String("SMS[Connect] Err Msg: ");
		int nRet = ConnectToSMS();
		if(nRet != 0)
			m_errStr = m_curOp + m_errStr;
		else
			m_errStr = "";
		// Printed whatever nRet is, so it also appears when the connection failed.
		System.out.println("Connected with SMS [" + m_sIpAddress + "] [" + m_nPortId + "]. Timeout :" + WAIT_TIME + " Read Retry Interval :" + READ_SLEEP_TIME +" Retry Count :" + NO_OF_RETRYS + " generate Log :" + GENERATE_LOG);
		return nRet;
	}

	public int Disconnect(){

		// Returns 0 without doing anything when no connection is open.
		if(m_Socket == null)
			return 0;
		m_curOp = new String("SMS[Disconnect] Err Msg: ");
		int nRet = DisconnectToSMS();
		if(nRet != 0)
			m_errStr = m_curOp + m_errStr;
		else
			m_errStr = "";
		return nRet;
	}

	/**
	 * Sends the delete code and the file structure and returns the server's status. A nonzero
	 * status gets its text from getSMSLastErrMsg; an I/O error disconnects and returns SMS_FAILED.
	 * Most operations below follow this same pattern.
	 */
	public int DeleteFile(CSMSFileStruct pFileStruct){
		InitStrings();

		if(m_Socket == null)
			if(ConnectToSMS() != 0){
				m_errStr = new String("SMS[DeleteFile - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
				return SMS_FAILED;
			}

		try {
			// Clears any WAIT_TIME left by ReadFile(byte[]) or WriteFile, so this request's reply
			// is awaited without a time limit.
			m_Socket.setSoTimeout(0);
		} catch (SocketException e) {
		}

		try{
			m_sendStream.writeShort(SMS_FILE_DELETE);
			pFileStruct.SendCSMSFileStruct(m_sendStream, SMSEncoding);
			// The output is buffered, so without this flush the request would stay local and
			// readInt would wait forever.
			m_sendStream.flush();
			
			int nRet = m_recvStream.readInt();

			// The nonzero status is the server's error id; it is used to ask for the error text
			// and is also returned unchanged to the caller.
			if(nRet != 0)
				m_errStr = new String("SMS[DeleteFile] Err Msg: " + getSMSLastErrMsg(nRet));
			return nRet;
		} catch (IOException e1) {
			// The message is built before DisconnectToSMS, which may write its own text to
			// m_errStr, and assigned after it, so this message is the one left.
			String sMsg = new String("SMS[DeleteFile] Err Msg: " + e1.getMessage());
			DisconnectToSMS();
			m_errStr = sMsg;
			return SMS_FAILED;
		}
	}

	/**
	 * On status 0 the server sends exactly pFileStruct.m_nSize bytes, which are decoded with the
	 * platform default charset into sReadBuffer. A stream that ends early gives SMS_FAILED but
	 * keeps the connection open.
	 */
	public int ReadFile(CSMSFileStruct pFileStruct, JPDBString sReadBuffer){
		InitStrings();

		if(m_Socket == null)
			if(ConnectToSMS() != 0){
				m_errStr = new String("SMS[ReadFile - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
				return SMS_FAILED;
			}

		try {
			m_Socket.setSoTimeout(0);
		} catch (SocketException e) {
		}

		try{
			m_sendStream.writeShort(SMS_FILE_READ);
			pFileStruct.SendCSMSFileStruct(m_sendStream, SMSEncoding);
			m_sendStream.flush();
			
			int nRet = m_recvStream.readInt();

			if(nRet == 0){

				byte nMsgBuf[] = new byte[pFileStruct.m_nSize];

				int nBufSize = pFileStruct.m_nSize;
				int nBufPos  = 0;
				int nRead    = 0;
				// With m_nSize 100, a read of 60 moves nBufPos to 60 and leaves 40, and a read of
				// 40 ends the loop; a result of 0 or less stops it early.
				while(nBufSize > 0){	
					if((nRead = m_recvStream.read(nMsgBuf, nBufPos, nBufSize)) <= 0)
						break;

					nBufPos  += nRead;
					nBufSize -= nRead;
				}

				if(nBufSize != 0){
					m_errStr = new String("SMS[ReadFile] Err Msg: Read not completed");
					return SMS_FAILED;
				}

				sReadBuffer.value = new String(nMsgBuf);
			}
			else{
				m_errStr = new String("SMS[ReadFile] Err Msg: " + getSMSLastErrMsg(nRet));
				return nRet;
			}

			return nRet;
		} catch (IOException e1) {
			String sMsg = new String("SMS[ReadFile - Exception while marshalling] Err Msg: " + e1.getMessage());
			DisconnectToSMS();
			m_errStr = sMsg;
			return SMS_FAILED;
		}
	}

	/**
	 * Byte-array read with a time limit: each read waits at most WAIT_TIME. After a timeout the
	 * socket is closed, the method sleeps READ_SLEEP_TIME and calls itself, which reconnects
	 * because m_Socket is then null. With 60000, 30000 and 3, three attempts that each time out on
	 * their first read take about 3 × (60 + 30) = 270 seconds before SMS_FAILED.
	 */
	public int ReadFile(CSMSFileStruct pFileStruct, byte []buffer){

		// The count goes up before the check, so the first call counts as attempt 1.
		NoOfAttemptsSoFar = NoOfAttemptsSoFar + 1;

		if(NoOfAttemptsSoFar > NO_OF_RETRYS){
			m_errStr = new String("SMS[ReadFile - Operation timed out]");
			NoOfAttemptsSoFar = 0; // Reset the Retry Count
			writeToFile("SMS[ReadFile - Operation timed out]. " + NO_OF_RETRYS +" number of retry's were carried out Unsuccessfully.");
			return SMS_FAILED;
		}

		InitStrings();

		if(m_Socket == null)
			if(ConnectToSMS() != 0){
				m_errStr = new String("SMS[ReadFile - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
				writeToFile("SMS[ReadFile - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
				NoOfAttemptsSoFar = 0; // Reset the Retry Count
				return SMS_FAILED;
			}

		// WAIT_TIME miliseconds before timing out the Read Operation
		try {
			// SO_TIMEOUT limits each blocking read on the receive stream; when it expires an
			// InterruptedIOException is thrown.
			m_Socket.setSoTimeout(WAIT_TIME);
		} catch (SocketException e1) {
			writeToFile("SMS[ReadFile] Err Msg : Socket Timeout not set : "+e1.getMessage());		
		}

		try{
			m_sendStream.writeShort(SMS_FILE_READ);
			pFileStruct.SendCSMSFileStruct(m_sendStream, SMSEncoding);
			m_sendStream.flush();
			
			int nRet = m_recvStream.readInt();

			if(nRet == 0){

				byte nMsgBuf[] = new byte[pFileStruct.m_nSize];

				int nBufSize = pFileStruct.m_nSize;
				int nBufPos  = 0;
				int nRead    = 0;
				while(nBufSize > 0){	
					if((nRead = m_recvStream.read(nMsgBuf, nBufPos, nBufSize)) <= 0)
						break;

					nBufPos  += nRead;
					nBufSize -= nRead;
				}

				if(nBufSize != 0){
					m_errStr = new String("SMS[ReadFile] Err Msg: Read not completed");
					writeToFile("SMS[ReadFile] Err Msg: Read not completed");
					NoOfAttemptsSoFar = 0; // Reset the Retry Count
					return SMS_FAILED;
				}
				// The caller's buffer must hold at least m_nSize bytes, or arraycopy throws.
				System.arraycopy(nMsgBuf, 0, buffer, 0, pFileStruct.m_nSize);				
			}
			else{
				m_errStr = new String("SMS[ReadFile] Err Msg: " + getSMSLastErrMsg(nRet));
				NoOfAttemptsSoFar = 0; // Reset the Retry Count
				writeToFile("SMS[ReadFile] Err Msg: "+ m_errStr);
				return nRet;
			}
			NoOfAttemptsSoFar = 0; // Reset the Retry Count
			return nRet;
		} 
		catch(InterruptedIOException ie){
			try {
				m_Socket.close();
			} catch (IOException e) {
			}
			m_Socket = null;
			
			writeToFile("SMS[ReadFile] : The operation has been Timed Out. " + ie.getMessage());
			
			try {
			Thread.sleep(READ_SLEEP_TIME); // SMS Client will wait for READ_SLEEP_TIME miliseconds
			// and then retry the operation
			} catch (InterruptedException e) {
				// If the sleep is interrupted, the retry starts at once.
				writeToFile("SMS[ReadFile] : Wait Time not set.");
			}
			
			// The retry's result is returned as this call's result; NO_OF_RETRYS limits how deep
			// the recursion goes.
			return ReadFile(pFileStruct,buffer);
		}
		catch (IOException e1) {
			String sMsg = new String("SMS[ReadFile - Exception while marshalling] Err Msg: " + e1.getMessage());
			writeToFile("SMS[ReadFile - Exception while marshalling] Err Msg: " + e1.getMessage());
			DisconnectToSMS();
			NoOfAttemptsSoFar = 0; // Reset the Retry Count
			m_errStr = sMsg;
			return SMS_FAILED;
		}
	}

	/**
	 * On status 0 a second int with the file size follows and is stored in nSize.
	 */
	public int GetFileSize(CSMSFileStruct pFileStruct, JPDBInteger nSize){
		InitStrings();

		if(m_Socket == null)
			if(ConnectToSMS() != 0){
				m_errStr = new String("SMS[GetFileSize - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
				return SMS_FAILED;
			}

		try {
			m_Socket.setSoTimeout(0);
		} catch (SocketException e1) {
		}

		try{
			m_sendStream.writeShort(SMS_FILE_GET_SIZE);
			pFileStruct.SendCSMSFileStruct(m_sendStream, SMSEncoding);
			m_sendStream.flush();

			int nRet = m_recvStream.readInt();

			if(nRet == 0)
				nSize.value = m_recvStream.readInt();
			else
				m_errStr = new String("SMS[GetFileSize] Err Msg: " + getSMSLastErrMsg(nRet));
			return nRet;
		} catch (IOException e1) {
			String sMsg = new String("SMS[GetFileSize - Exception while marshalling] Err Msg: " + e1.getMessage());
			DisconnectToSMS();
			m_errStr = sMsg;
			return SMS_FAILED;
		}
	}

	/**
	 * Two-phase write: the code and file structure are sent and a first status read; only if it is
	 * 0 are m_nSize bytes of pBuffer sent, followed by a second status. Timeouts are retried by
	 * recursion as in ReadFile(byte[]), but without the sleep. pBuffer must hold at least m_nSize
	 * bytes.
	 */
	public int WriteFile(CSMSFileStruct pFileStruct, byte [] pBuffer){

		NoOfAttemptsSoFar = NoOfAttemptsSoFar + 1;
		if(NoOfAttemptsSoFar > NO_OF_RETRYS){
			m_errStr = new String("SMS[WriteFile - Operation timed out]");
			NoOfAttemptsSoFar = 0; // Reset the Retry Count
			writeToFile("SMS[WriteFile - Operation timed out]. " + NO_OF_RETRYS +" number of retry's were carried out Unsuccessfully.");

			return SMS_FAILED;
		}

		InitStrings();
		
		if(m_Socket == null)
			if(ConnectToSMS() != 0){
				m_errStr = new String("SMS[WriteFile - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
				writeToFile("SMS[WriteFile - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
				NoOfAttemptsSoFar = 0; // Reset the Retry Count
				return SMS_FAILED;
			}

		// WAIT_TIME miliseconds before timing out the Write Operation
		try {
			// SO_TIMEOUT limits only the blocking reads of the two status replies; writing the
			// data is not limited by it.
			m_Socket.setSoTimeout(WAIT_TIME);
		} catch (SocketException e1) {
			writeToFile("SMS[WriteFile] Err Msg : Socket Timeout not set : "+e1.getMessage());
		}


		try{
			m_sendStream.writeShort(SMS_FILE_WRITE);
			pFileStruct.SendCSMSFileStruct(m_sendStream, SMSEncoding);
			m_sendStream.flush();
			int nRet = m_recvStream.readInt();
			if(nRet != 0){
				m_errStr = new String("SMS[WriteFile] : " + getSMSLastErrMsg(nRet));
				NoOfAttemptsSoFar = 0; // Reset the Retry Count
				writeToFile("SMS[WriteFile] : "+ m_errStr);
				return nRet;
			}

			// The data goes out in pieces of at most CHK_SIZE: m_nSize of two and a half chunks
			// gives two full writes and one of half a chunk.
			int nBufSize = CHK_SIZE, nBufPos = 0, nSize = pFileStruct.m_nSize;
			
			while(nSize > 0){
				if(nBufSize > nSize)
					nBufSize = nSize;
				m_sendStream.write(pBuffer, nBufPos, nBufSize);
				nBufPos += nBufSize;
				nSize   -= nBufSize;
			} 
			m_sendStream.flush();
			
			// The retry count is cleared once this final status is read, so a timeout on it still
			// counts toward NO_OF_RETRYS.
			nRet = m_recvStream.readInt();
			NoOfAttemptsSoFar = 0;
			if(nRet != 0)
				m_errStr = new String("SMS[WriteFile] Err Msg: " + getSMSLastErrMsg(nRet));
			return nRet;
		}
		catch(InterruptedIOException ie){
			try {
				m_Socket.close();
			} catch (IOException e) {
			}
			m_Socket = null;

			writeToFile("SMS[WriteFile] : The operation has been Timed Out. " + ie.getMessage());

			// On timeout retry the Write Operation
			return WriteFile(pFileStruct,pBuffer);
		}
		catch (IOException e1) {
			String sMsg = new String("SMS[WriteFile] Exception Msg: " + e1.getMessage());
			writeToFile(sMsg);
			DisconnectToSMS();
			NoOfAttemptsSoFar = 0; // Reset the Retry Count
			m_errStr = sMsg;
			return SMS_FAILED;
		}
	}

	/**
	 * The new size is sent as an int after the file structure.
	 */
	public int ChangeFileSize(CSMSFileStruct pFileStruct, int nSize){
		InitStrings();

		if(m_Socket == null)
			if(ConnectToSMS() != 0){
				m_errStr = new String("SMS[ChangeFileSize - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
				return SMS_FAILED;
			}

		try {
			m_Socket.setSoTimeout(0);
		} catch (SocketException e1) {
		}

		try{
			m_sendStream.writeShort(SMS_FILE_CHANGE_SIZE);
			pFileStruct.SendCSMSFileStruct(m_sendStream, SMSEncoding);
			m_sendStream.writeInt(nSize);
			m_sendStream.flush();

			int nRet = m_recvStream.readInt();

			if(nRet != 0)
				m_errStr = new String("SMS[ChangeFileSize] Err Msg: " + getSMSLastErrMsg(nRet));
			return nRet;
		} catch (IOException e1) {
			String sMsg = new String("SMS[ChangeFileSize] Exception Msg: " + e1.getMessage());
			DisconnectToSMS();
			m_errStr = sMsg;
			return SMS_FAILED;
		}
	}

	/**
	 * Sends the start and end indexes as shorts; on status 0 an int length and that many bytes
	 * follow. The bytes are appended to pBuffer, so data already in it stays before them.
	 */
	public int FetchPage(CSMSFileStruct pFileStruct, short nStartIndex, short nEndIndex, ByteArrayOutputStream pBuffer){
		InitStrings();

		if(m_Socket == null)
			if(ConnectToSMS() != 0){
				m_errStr = new String("SMS[FetchPage - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
				return SMS_FAILED;
			}

		try {
			m_Socket.setSoTimeout(0);
		} catch (SocketException e1) {
		}


		try{
			m_sendStream.writeShort(SMS_FILE_GET_PAGE);
			pFileStruct.SendCSMSFileStruct(m_sendStream, SMSEncoding);
			m_sendStream.writeShort(nStartIndex);
			m_sendStream.writeShort(nEndIndex);
			m_sendStream.flush();

			int nRet = m_recvStream.readInt();
			if(nRet == 0){

				int nSize = m_recvStream.readInt();
				byte [] nBuf = readSizedBlock(nSize);
				pBuffer.write(nBuf, 0, nBuf.length);
			}
			else
				m_errStr = new String("SMS[FetchPage] Err Msg: " + getSMSLastErrMsg(nRet));

			return nRet;
		} catch (IOException e1) {
			String sMsg = new String("SMS[FetchPage] Exception Msg: " + e1.getMessage());
			DisconnectToSMS();
			m_errStr = sMsg;
			return SMS_FAILED;
		}
	}

	/**
	 * Like FetchPage with nChkCount added to the request; the returned block is decoded with
	 * SMSEncoding into pBuffer.value.
	 */
	public int GetPageChkRange(CSMSFileStruct pFileStruct, short nStartIndex, short nEndIndex, short nChkCount, JPDBString pBuffer){
		InitStrings();

		if(m_Socket == null)
			if(ConnectToSMS() != 0){
				m_errStr = new String("SMS[GetPageChk - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
				return SMS_FAILED;
			}

		try {
			m_Socket.setSoTimeout(0);
		} catch (SocketException e) {
		}


		try{
			m_sendStream.writeShort(SMS_FILE_GET_PAGE_RANGE);
			pFileStruct.SendCSMSFileStruct(m_sendStream, SMSEncoding);
			m_sendStream.writeShort(nStartIndex);
			m_sendStream.writeShort(nEndIndex);
			m_sendStream.writeShort(nChkCount);
			m_sendStream.flush();

			int nRet = m_recvStream.readInt();
			if(nRet == 0){

				int nSize = m_recvStream.readInt();
				byte [] nBuf = readSizedBlock(nSize);
				pBuffer.value = new String(nBuf, SMSEncoding);
			}
			else
				m_errStr = new String("SMS[GetPageChkRange] Err Msg: " + getSMSLastErrMsg(nRet));

			return nRet;
		} catch (IOException e1) {
			String sMsg = new String("SMS[GetPageChkRange] Exception Msg: " + e1.getMessage());
			DisconnectToSMS();
			m_errStr = sMsg;
			return SMS_FAILED;
		}
	}

	/**
	 * The source structure is sent before the destination, and the server reads them in that
	 * order.
	 */
	public int MoveFile(CSMSFileStruct pSrcFile, CSMSFileStruct pDestFile){
		InitStrings();

		if(m_Socket == null)
			if(ConnectToSMS() != 0){
				m_errStr = new String("SMS[MoveFile - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
				return SMS_FAILED;
			}

		try {
			m_Socket.setSoTimeout(0);
		} catch (SocketException e) {
		}


		try{
			m_sendStream.writeShort(SMS_FILE_MOVE);
			pSrcFile.SendCSMSFileStruct(m_sendStream, SMSEncoding);
			pDestFile.SendCSMSFileStruct(m_sendStream, SMSEncoding);
			m_sendStream.flush();

			int nRet = m_recvStream.readInt();
			if(nRet != 0)
				m_errStr = new String("SMS[MoveFile] Err Msg: " + getSMSLastErrMsg(nRet));
			return nRet;
		} catch (IOException e1) {
			String sMsg = new String("SMS[MoveFile] Exception Msg: " + e1.getMessage());
			DisconnectToSMS();
			m_errStr = sMsg;
			return SMS_FAILED;
		}
	}

	/**
	 * Same request layout as MoveFile, with a different function code.
	 */
	public int CopyFileChunk(CSMSFileStruct pSrcFile, CSMSFileStruct pDestFile){
		InitStrings();

		if(m_Socket == null)
			if(ConnectToSMS() != 0){
				m_errStr = new String("SMS[CopyFileChunk - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
				return SMS_FAILED;
			}

		try {
			m_Socket.setSoTimeout(0);
		} catch (SocketException e1) {
		}


		try{
			m_sendStream.writeShort(SMS_FILE_COPY_CHUNK);
			pSrcFile.SendCSMSFileStruct(m_sendStream, SMSEncoding);
			pDestFile.SendCSMSFileStruct(m_sendStream, SMSEncoding);
			m_sendStream.flush();

			int nRet = m_recvStream.readInt();
			if(nRet != 0)
				m_errStr = new String("SMS[CopyFileChunk] Err Msg: " + getSMSLastErrMsg(nRet));
			return nRet;
		} catch (IOException e1) {
			String sMsg = new String("SMS[CopyFileChunk] Exception Msg: " + e1.getMessage());
			DisconnectToSMS();
			m_errStr = sMsg;
			return SMS_FAILED;
		}
	}
	
	/**
	 * The label is sent as a 16-bit byte length followed by its bytes in SMSEncoding; each
	 * getBytes call gives the same bytes. On status 0 SMSVolumeInfo.RecvVolInfo reads the rest of
	 * the reply from the stream.
	 */
	public int GetVolumeInfo(SMSVolumeInfo pVolumeInfo){
		InitStrings();

		if(m_Socket == null)
			if(ConnectToSMS() != 0){
				m_errStr = new String("SMS[GetVolumeInfo - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
				return SMS_FAILED;
			}

		try {
			m_Socket.setSoTimeout(0);
		} catch (SocketException e) {
		}

		try{
			m_sendStream.writeShort(SMS_GET_VOLUME_INFO);
			// send the length of label followed by the label
			m_sendStream.writeShort(pVolumeInfo.label.getBytes(SMSEncoding).length);
			m_sendStream.write(pVolumeInfo.label.getBytes(SMSEncoding), 0, (short)pVolumeInfo.label.getBytes(SMSEncoding).length);
			m_sendStream.flush();

			int nRet = m_recvStream.readInt();

			if(nRet == 0)
				pVolumeInfo.RecvVolInfo(m_recvStream, SMSEncoding);
			else
				m_errStr = new String("SMS[GetVolumeInfo] Err Msg: " + getSMSLastErrMsg(nRet));

			return nRet;
		} catch (IOException e1) {
			String sMsg = new String("SMS[GetVolumeInfo] Exception Msg: " + e1.getMessage());
			DisconnectToSMS();
			m_errStr = sMsg;
			return SMS_FAILED;
		}
	}
    
	/**
	 * Same request as GetVolumeInfo with a different code; the reply adds a 16-bit length and a
	 * volume type string after the volume record.
	 */
	public int GetCompleteVolumeInfo(SMSVolumeInfo pVolumeInfo, JPDBString sType){
		InitStrings();
		if(m_Socket == null){
			if(ConnectToSMS() != 0){
				m_errStr = new String("SMS[GetVolumeInfo - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
				return SMS_FAILED;
			}
		}
		try {
			m_Socket.setSoTimeout(0);
		} catch (SocketException e) {
		}

		try{
			m_sendStream.writeShort(SMS_GET_COMPLETE_VOLUME_INFO);
			// send the length of label followed by the label
			m_sendStream.writeShort(pVolumeInfo.label.getBytes(SMSEncoding).length);
			m_sendStream.write(pVolumeInfo.label.getBytes(SMSEncoding), 0, (short)pVolumeInfo.label.getBytes(SMSEncoding).length);
			m_sendStream.flush();

			int nRet = m_recvStream.readInt();
			if(nRet == 0){
				pVolumeInfo.RecvVolInfo(m_recvStream, SMSEncoding);
				// read the volume type
				short nTypeSize = m_recvStream.readShort();
				// The length is read as a signed short, so a value above 32767 becomes negative
				// and readSizedBlock rejects it.
				byte [] nTypeBuf = readSizedBlock(nTypeSize);
				sType.value = new String(nTypeBuf, SMSEncoding);

			}
			else
				m_errStr = new String("SMS[GetVolumeInfo] Err Msg: " + getSMSLastErrMsg(nRet));
			return nRet;
		} catch (IOException e1) {
			String sMsg = new String("SMS[GetVolumeInfo] Exception Msg: " + e1.getMessage());
			DisconnectToSMS();
			m_errStr = sMsg;
			return SMS_FAILED;
		}
	}



	/**
	 * The request is the code alone. On status 0 a 16-bit count follows, then that many volume
	 * records, each appended to pVolInfoList without clearing it first. A count of 0 or below sets
	 * nVolumeCount and reads nothing more.
	 */
	public int GetVolumeList(JPDBShort nVolumeCount, Vector pVolInfoList){
		InitStrings();

		if(m_Socket == null)
			if(ConnectToSMS() != 0){
				m_errStr = new String("SMS[GetVolumeList - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
				return SMS_FAILED;
			}

		try {
			m_Socket.setSoTimeout(0);
		} catch (SocketException e) {
		}

		try{
			m_sendStream.writeShort(SMS_GET_VOLUME_LIST);
			m_sendStream.flush();

			int nRet = m_recvStream.readInt();
			if(nRet == 0){

				short nVolCount = m_recvStream.readShort();
				nVolumeCount.value = nVolCount;

				if(nVolCount > 0){

					for(short iIndex = 0; iIndex < nVolCount; iIndex++){
						SMSVolumeInfo pVolInfo = new SMSVolumeInfo();
						pVolInfo.RecvVolInfo(m_recvStream, SMSEncoding);
						pVolInfoList.addElement(pVolInfo);
					}
				}
			}
			else
				m_errStr = new String("SMS[GetVolumeList] Err Msg: " + getSMSLastErrMsg(nRet));

			return nRet;
		} catch (IOException e1) {
			String sMsg = new String("SMS[GetVolumeList] Exception Msg: " + e1.getMessage());
			DisconnectToSMS();
			m_errStr = sMsg;
			return SMS_FAILED;
		}
	}

	/**
	 * Sends the key as a 16-bit length plus its bytes in SMSEncoding, then the value as a 16-bit
	 * length plus its raw bytes.
	 */
	public int SetSiterecoveryInfo(String sKey, byte[] sValue){
		InitStrings();

		if(m_Socket == null)
			if(ConnectToSMS() != 0){
				m_errStr = new String("SMS[SetSiterecoveryInfo - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
				return SMS_FAILED;
			}

		try {
			m_Socket.setSoTimeout(0);
		} catch (SocketException e) {
		}

		try{
			m_sendStream.writeShort(SMS_SET_RECOVERY_INFO);
			m_sendStream.writeShort(sKey.getBytes(SMSEncoding).length);
			m_sendStream.write(sKey.getBytes(SMSEncoding), 0, (short)sKey.getBytes(SMSEncoding).length);
			m_sendStream.writeShort(sValue.length);
			m_sendStream.write(sValue, 0, sValue.length);
			m_sendStream.flush();

			int nRet = m_recvStream.readInt();

			if(nRet != 0)
				m_errStr = new String("SMS[SetSiterecoveryInfo] Err Msg: " + getSMSLastErrMsg(nRet));

			return nRet;
		} catch (IOException e1) {
			String sMsg = new String("SMS[SetSiterecoveryInfo] Exception Msg: " + e1.getMessage());
			DisconnectToSMS();
			m_errStr = sMsg;
			return SMS_FAILED;
		}
	}
	
	/**
	 * On status 0 a 16-bit length and that many bytes follow, decoded with SMSEncoding into
	 * pValue.value.
	 */
	public int GetSiterecoveryInfo(String sKey, JPDBString pValue){
		InitStrings();

		if(m_Socket == null)
			if(ConnectToSMS() != 0){
				m_errStr = new String("SMS[GetSiterecoveryInfo - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
				return SMS_FAILED;
			}

		try {
			m_Socket.setSoTimeout(0);
		} catch (SocketException e) {
		}

		try{
			m_sendStream.writeShort(SMS_GET_RECOVERY_INFO);
			m_sendStream.writeShort(sKey.getBytes(SMSEncoding).length);
			m_sendStream.write(sKey.getBytes(SMSEncoding), 0, (short)sKey.getBytes(SMSEncoding).length);
			m_sendStream.flush();

			int nRet = m_recvStream.readInt();

			if(nRet == 0){
				short nMsgBufSize = m_recvStream.readShort();
				byte [] nMsgBuf = readSizedBlock(nMsgBufSize);

				pValue.value = new String(nMsgBuf, SMSEncoding);
			}
			else
				m_errStr = new String("SMS[GetSiterecoveryInfo] Err Msg: " + getSMSLastErrMsg(nRet));

			return nRet;
		} catch (IOException e1) {
			e1.printStackTrace();
			String sMsg = new String("SMS[GetSiterecoveryInfo] Exception Msg: " + e1.getMessage());
			DisconnectToSMS();
			m_errStr = sMsg;
			return SMS_FAILED;
		}

	}
	
	/**
	 * Creates the Log for SMSClient
	 */
	public void writeToFile(String textLine){
		
		// GENERATE_LOG is true by default and can only be changed through the longest Connect
		// overload.
		if(!this.GENERATE_LOG)
			return;
		
		// A relative name, so the log goes to the process's working directory.
		File myFile = new File("SMSClient.Log");
		RandomAccessFile raf = null;
		
		try {
			// Mode "rw" creates the file if it is missing; the seek to its length makes each line
			// an append.
			raf = new RandomAccessFile(myFile,"rw");
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		
		GregorianCalendar now = new GregorianCalendar();
		// Day/abbreviated month/year and 24-hour time followed by an AM/PM marker; each line ends
		// with CRLF.
		SimpleDateFormat df = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss a");
		String sBuffer = df.format(now.getTime());
		textLine = sBuffer + " " + textLine + "\r\n";
		
		try {
			
			raf.seek(raf.length());
			// writeBytes keeps only the low byte of each character.
			raf.writeBytes(textLine);
			raf.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			try {
				raf.close();
			} catch (IOException e2) {
			}
			return;			
		}
	}

	/**
	 * Sends the code, then the label and the content, each as a 16-bit length plus bytes in
	 * SMSEncoding. The flushes send the three parts one after another; only one int status comes
	 * back.
	 */
	public int CreateLabel(String sVolLabel,String Content){
		InitStrings();
		if(m_Socket == null)
			if(ConnectToSMS() != 0){
				m_errStr = new String("SMS[CreateLabel - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
				return SMS_FAILED;
			}
		try {
			m_Socket.setSoTimeout(0);
		} catch (SocketException e) {
		}
		try{
			m_sendStream.writeShort(SMS_LABEL_ADD);
			m_sendStream.flush();
			// send the length of label followed by the label
			m_sendStream.writeShort(sVolLabel.getBytes(SMSEncoding).length);
			m_sendStream.write(sVolLabel.getBytes(SMSEncoding), 0, (short)sVolLabel.getBytes(SMSEncoding).length);
			m_sendStream.flush();
			// send Content
			m_sendStream.writeShort(Content.getBytes(SMSEncoding).length);
			m_sendStream.write(Content.getBytes(SMSEncoding), 0, (short)Content.getBytes(SMSEncoding).length);
			m_sendStream.flush();
			int nRet = m_recvStream.readInt();
			if(nRet != 0){
				m_errStr = new String("SMS[CreateLabel] Err Msg: " + getSMSLastErrMsg(nRet));
				return nRet;
			}
			return nRet;
		} catch (IOException e1) {
			String sMsg = new String("SMS[CreateLabel - Exception while marshalling] Err Msg: " + e1.getMessage());
			DisconnectToSMS();
			m_errStr = sMsg;
			return SMS_FAILED;
		}
	}

	/**
	 * Byte-array form of GetSiterecoveryInfo: the value comes back as raw bytes and the status
	 * goes into RetVal. The result is null when the connection fails, the status is nonzero or an
	 * I/O error occurs.
	 */
	public byte[] GetSiterecoveryInfo(String sKey, JPDBInteger RetVal){
		byte [] nMsgBuf = null;
		InitStrings();

		if(m_Socket == null){
			int nConRet = ConnectToSMS();
			if(nConRet != 0){
				m_errStr = new String("SMS[GetSiterecoveryInfo - Reconnecting to SMS Failed] Err Msg: " + m_errStr);
				// RetVal gets ConnectToSMS's result, SMS_FAILED, so the caller can tell this case
				// from a status sent by the server.
				RetVal.value = nConRet;
				return nMsgBuf;
			}
		}

		try {
			m_Socket.setSoTimeout(0);
		} catch (SocketException e) {
		}

		try{
			m_sendStream.writeShort(SMS_GET_RECOVERY_INFO);
			m_sendStream.writeShort(sKey.getBytes(SMSEncoding).length);
			m_sendStream.write(sKey.getBytes(SMSEncoding), 0, (short)sKey.getBytes(SMSEncoding).length);
			m_sendStream.flush();

			int nRet = m_recvStream.readInt();

			if(nRet == 0){
				short nMsgBufSize = m_recvStream.readShort();
				nMsgBuf = readSizedBlock(nMsgBufSize);

						
			}
			else
				m_errStr = new String("SMS[GetSiterecoveryInfo] Err Msg: " + getSMSLastErrMsg(nRet));

			RetVal.value = nRet;
			return nMsgBuf;
		} catch (IOException e1) {
			e1.printStackTrace();
			String sMsg = new String("SMS[GetSiterecoveryInfo] Exception Msg: " + e1.getMessage());
			DisconnectToSMS();
			m_errStr = sMsg;
			RetVal.value = SMS_FAILED;
			return nMsgBuf;
		}
	}

}
