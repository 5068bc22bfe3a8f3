/*
 * Stand-in for the SMS storage server, which can't be had here: a small working replacement that
 * serves the requests CSMSRqstr sends. A volume is a folder under the volumes folder, its label the
 * folder's name, and its files are plain files in it. Text on the wire is turned into names with
 * ISO8859_1, so the bytes of any client encoding pass through unchanged.
 * Run: java -cp target/classes NSMS.SMSServer <port> <volumes folder>
 */
package NSMS;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.zip.CRC32;

public class SMSServer implements SMSFunctionId, Runnable{

	static final int ERR_NO_VOLUME = 1;
	static final int ERR_NO_FILE = 2;
	static final int ERR_VOLUME_EXISTS = 3;
	static final int ERR_PAST_END = 4;
	static final int ERR_PAGE_RANGE = 5;
	static final int ERR_NO_KEY = 6;
	static final int ERR_IO = 7;
	static final String[] ERR_TEXT = {"", "No such volume", "No such file", "Volume exists", "Read past the end of the file", "Page out of range", "No such key", "I/O error"};

	private static final String SMSEncoding = "ISO8859_1";

	private ServerSocket m_ServerSocket;
	private File m_VolumesDir;
	private Hashtable<String, byte[]> m_RecoveryInfo = new Hashtable<String, byte[]>();
	private Hashtable<String, byte[]> m_VolumeTypes = new Hashtable<String, byte[]>();

	public SMSServer(ServerSocket pServerSocket, File pVolumesDir){
		m_ServerSocket = pServerSocket;
		m_VolumesDir = pVolumesDir;
	}

	public static void main(String[] args) throws IOException{
		SMSServer pServer = new SMSServer(new ServerSocket(Integer.parseInt(args[0])), new File(args[1]));
		System.out.println("SMS server stand-in listening on port " + args[0]);
		pServer.run();
	}

	/**
	 * Accepts connections until the server socket is closed, each served on its own thread.
	 */
	public void run(){
		try{
			while(true){
				Socket pSocket = m_ServerSocket.accept();
				Thread pThread = new Thread(() -> Serve(pSocket));
				pThread.setDaemon(true);
				pThread.start();
			}
		} catch (IOException e){
		}
	}

	/**
	 * Serves one request after another until the client closes the connection. A request whose
	 * file work fails is answered with ERR_IO: every request does its work before it answers.
	 */
	void Serve(Socket pSocket){
		try{
			DataInputStream pRecvStream = new DataInputStream(new BufferedInputStream(pSocket.getInputStream()));
			DataOutputStream pSendStream = new DataOutputStream(new BufferedOutputStream(pSocket.getOutputStream()));
			while(true){
				short nFunctionId = pRecvStream.readShort();
				try{
					ServeRequest(nFunctionId, pRecvStream, pSendStream);
				} catch (IOException e){
					pSendStream.writeInt(ERR_IO);
				}
				pSendStream.flush();
			}
		} catch (IOException e){
		}
		try{
			pSocket.close();
		} catch (IOException e){
		}
	}

	private void ServeRequest(short nFunctionId, DataInputStream pRecvStream, DataOutputStream pSendStream) throws IOException{
		CSMSFileStruct pFile, pDestFile;
		File pVolume;
		byte[] bData;
		int nRet;

		switch(nFunctionId){
		case SMS_FILE_READ:
			pFile = RecvFileStruct(pRecvStream);
			nRet = CheckStretch(pFile);
			bData = nRet == 0 ? ReadStretch(FileOf(pFile), pFile.m_nOffset, pFile.m_nSize) : null;
			pSendStream.writeInt(nRet);
			if(nRet == 0)
				pSendStream.write(bData);
			break;
		case SMS_FILE_WRITE:
			pFile = RecvFileStruct(pRecvStream);
			nRet = CheckFile(pFile, false);
			pSendStream.writeInt(nRet);
			pSendStream.flush();
			if(nRet == 0){
				bData = new byte[pFile.m_nSize];
				pRecvStream.readFully(bData);
				WriteStretch(FileOf(pFile), pFile.m_nOffset, bData);
				pSendStream.writeInt(0);
			}
			break;
		case SMS_FILE_CHANGE_SIZE:
			pFile = RecvFileStruct(pRecvStream);
			int nSize = pRecvStream.readInt();
			if((nRet = CheckFile(pFile, true)) == 0)
				try(RandomAccessFile pRaf = new RandomAccessFile(FileOf(pFile), "rw")){
					pRaf.setLength(nSize);
				}
			pSendStream.writeInt(nRet);
			break;
		case SMS_FILE_GET_SIZE:
			pFile = RecvFileStruct(pRecvStream);
			nRet = CheckFile(pFile, true);
			pSendStream.writeInt(nRet);
			if(nRet == 0)
				pSendStream.writeInt((int)FileOf(pFile).length());
			break;
		case SMS_FILE_COPY_CHUNK:
			pFile = RecvFileStruct(pRecvStream);
			pDestFile = RecvFileStruct(pRecvStream);
			if((nRet = CheckStretch(pFile)) == 0 && (nRet = CheckFile(pDestFile, false)) == 0)
				WriteStretch(FileOf(pDestFile), pDestFile.m_nOffset, ReadStretch(FileOf(pFile), pFile.m_nOffset, pFile.m_nSize));
			pSendStream.writeInt(nRet);
			break;
		case SMS_FILE_DELETE:
			pFile = RecvFileStruct(pRecvStream);
			if((nRet = CheckFile(pFile, true)) == 0)
				Files.delete(FileOf(pFile).toPath());
			pSendStream.writeInt(nRet);
			break;
		case SMS_FILE_MOVE:
			pFile = RecvFileStruct(pRecvStream);
			pDestFile = RecvFileStruct(pRecvStream);
			if((nRet = CheckFile(pFile, true)) == 0 && (nRet = CheckFile(pDestFile, false)) == 0)
				Files.move(FileOf(pFile).toPath(), FileOf(pDestFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
			pSendStream.writeInt(nRet);
			break;
		case SMS_FILE_GET_PAGE:
		case SMS_FILE_GET_PAGE_RANGE:
			pFile = RecvFileStruct(pRecvStream);
			short nStartIndex = pRecvStream.readShort();
			short nEndIndex = pRecvStream.readShort();
			int nChkCount = nFunctionId == SMS_FILE_GET_PAGE_RANGE ? pRecvStream.readShort() : 0;
			long nLength = FileOf(pFile).length();
			long nPageCount = (nLength + CHK_SIZE - 1) / CHK_SIZE;
			if((nRet = CheckFile(pFile, true)) == 0 && (nStartIndex < 0 || nEndIndex < nStartIndex || nStartIndex >= nPageCount))
				nRet = ERR_PAGE_RANGE;
			if(nRet != 0){
				pSendStream.writeInt(nRet);
				break;
			}
			long nEnd = Math.min(nLength, (nEndIndex + 1L) * CHK_SIZE);
			bData = ReadStretch(FileOf(pFile), (long)nStartIndex * CHK_SIZE, (int)(nEnd - (long)nStartIndex * CHK_SIZE));
			if(nFunctionId == SMS_FILE_GET_PAGE_RANGE)
				bData = PageChecks(bData, nStartIndex, nChkCount);
			pSendStream.writeInt(0);
			pSendStream.writeInt(bData.length);
			pSendStream.write(bData);
			break;
		case SMS_GET_VOLUME_LIST:
			File[] pVolumes = m_VolumesDir.listFiles(File::isDirectory);
			pSendStream.writeInt(0);
			pSendStream.writeShort(pVolumes.length);
			for(File pEach : pVolumes)
				SendVolInfo(pSendStream, pEach);
			break;
		case SMS_GET_VOLUME_INFO:
		case SMS_GET_COMPLETE_VOLUME_INFO:
			pVolume = new File(m_VolumesDir, new String(RecvBytes(pRecvStream), SMSEncoding));
			nRet = pVolume.isDirectory() ? 0 : ERR_NO_VOLUME;
			pSendStream.writeInt(nRet);
			if(nRet == 0){
				SendVolInfo(pSendStream, pVolume);
				if(nFunctionId == SMS_GET_COMPLETE_VOLUME_INFO)
					SendBytes(pSendStream, m_VolumeTypes.getOrDefault(pVolume.getName(), new byte[0]));
			}
			break;
		case SMS_SET_RECOVERY_INFO:
			String sKey = new String(RecvBytes(pRecvStream), SMSEncoding);
			m_RecoveryInfo.put(sKey, RecvBytes(pRecvStream));
			pSendStream.writeInt(0);
			break;
		case SMS_GET_RECOVERY_INFO:
			bData = m_RecoveryInfo.get(new String(RecvBytes(pRecvStream), SMSEncoding));
			pSendStream.writeInt(bData == null ? ERR_NO_KEY : 0);
			if(bData != null)
				SendBytes(pSendStream, bData);
			break;
		case SMS_GET_LAST_ERROR_INFO:
			// The only reply with no status: the client reads the text's length at once.
			int nErrId = pRecvStream.readInt();
			SendBytes(pSendStream, (nErrId > 0 && nErrId < ERR_TEXT.length ? ERR_TEXT[nErrId] : "").getBytes(SMSEncoding));
			break;
		case SMS_LABEL_ADD:
			pVolume = new File(m_VolumesDir, new String(RecvBytes(pRecvStream), SMSEncoding));
			bData = RecvBytes(pRecvStream);
			nRet = pVolume.exists() ? ERR_VOLUME_EXISTS : pVolume.mkdirs() ? 0 : ERR_IO;
			if(nRet == 0)
				m_VolumeTypes.put(pVolume.getName(), bData);
			pSendStream.writeInt(nRet);
			break;
		default:
			throw new IOException("Unknown function id " + nFunctionId);
		}
	}

	/**
	 * One line a page from nStartIndex, at most nChkCount lines: "<page index> <CRC32 in hex>".
	 */
	private byte[] PageChecks(byte[] bPages, short nStartIndex, int nChkCount) throws IOException{
		StringBuilder sChecks = new StringBuilder();
		for(int iPage = 0; iPage < nChkCount && (long)iPage * CHK_SIZE < bPages.length; iPage++){
			CRC32 pCrc = new CRC32();
			pCrc.update(bPages, iPage * CHK_SIZE, Math.min(CHK_SIZE, bPages.length - iPage * CHK_SIZE));
			sChecks.append(nStartIndex + iPage).append(' ').append(Long.toHexString(pCrc.getValue())).append('\n');
		}
		return sChecks.toString().getBytes(SMSEncoding);
	}

	private void SendVolInfo(DataOutputStream pSendStream, File pVolume) throws IOException{
		File[] pFiles = pVolume.listFiles(File::isFile);
		long nUsedSize = 0;
		for(File pEach : pFiles)
			nUsedSize += pEach.length();
		SendBytes(pSendStream, pVolume.getName().getBytes(SMSEncoding));
		pSendStream.writeInt(pFiles.length);
		pSendStream.writeInt((int)nUsedSize);
	}

	private void SendBytes(DataOutputStream pSendStream, byte[] bData) throws IOException{
		pSendStream.writeShort(bData.length);
		pSendStream.write(bData);
	}

	private byte[] RecvBytes(DataInputStream pRecvStream) throws IOException{
		byte[] bData = new byte[pRecvStream.readShort()];
		pRecvStream.readFully(bData);
		return bData;
	}

	private CSMSFileStruct RecvFileStruct(DataInputStream pRecvStream) throws IOException{
		CSMSFileStruct pFile = new CSMSFileStruct();
		pFile.m_sVolLabel = new String(RecvBytes(pRecvStream), SMSEncoding);
		pFile.m_sFileName = new String(RecvBytes(pRecvStream), SMSEncoding);
		pFile.m_nOffset = pRecvStream.readInt();
		pFile.m_nSize = pRecvStream.readInt();
		return pFile;
	}

	private File FileOf(CSMSFileStruct pFile){
		return new File(new File(m_VolumesDir, pFile.m_sVolLabel), pFile.m_sFileName);
	}

	/**
	 * 0 when the volume exists and, with bMustExist, the file too; else the error id.
	 */
	private int CheckFile(CSMSFileStruct pFile, boolean bMustExist){
		if(!new File(m_VolumesDir, pFile.m_sVolLabel).isDirectory())
			return ERR_NO_VOLUME;
		if(bMustExist && !FileOf(pFile).isFile())
			return ERR_NO_FILE;
		return 0;
	}

	/**
	 * As CheckFile, and the file must hold all of [m_nOffset, m_nOffset + m_nSize).
	 */
	private int CheckStretch(CSMSFileStruct pFile){
		int nRet = CheckFile(pFile, true);
		if(nRet == 0 && FileOf(pFile).length() < (long)pFile.m_nOffset + pFile.m_nSize)
			nRet = ERR_PAST_END;
		return nRet;
	}

	private byte[] ReadStretch(File pFile, long nOffset, int nSize) throws IOException{
		byte[] bData = new byte[nSize];
		try(RandomAccessFile pRaf = new RandomAccessFile(pFile, "r")){
			pRaf.seek(nOffset);
			pRaf.readFully(bData);
		}
		return bData;
	}

	private void WriteStretch(File pFile, long nOffset, byte[] bData) throws IOException{
		try(RandomAccessFile pRaf = new RandomAccessFile(pFile, "rw")){
			pRaf.seek(nOffset);
			pRaf.write(bData);
		}
	}
}
