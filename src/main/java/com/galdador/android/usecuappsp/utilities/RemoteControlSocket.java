/*
 * Runs one TCP session with a server for a single remote-control command. The constructor reads
 * the Wi-Fi MAC and a fixed GUID, then starts a background thread that connects to the address
 * supplied by DataTransferMgr on port 16166. The thread writes a packet for the current command,
 * then loops reading 64-byte packets, each checked against the local GUID and the paired MAC
 * preference and mapped to a session state. The session state picks the response code of the next
 * outgoing packet and decides whether the connection stays open and idle, is closed, or reports a
 * result. A Handler-posted timeout closes the socket after 15 seconds of silence, and every
 * outcome, including exceptions and disconnects, ends in RemoteControlSocketResult calling back
 * into DataTransferMgr.
 */
package com.galdador.android.usecuappsp.utilities;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class RemoteControlSocket
{

	private static final String TAG = "RemoteControlSocket";

	/**
	 * Server host taken from DataTransferMgr in the constructor; doRemoteControlSocketConnect
	 * starts the connection thread only when this is not empty.
	 */
	protected String mServerIpAddress;
	/**
	 * Static, so every instance uses the ServiceUtility of the most recently constructed one; it
	 * is only read to fetch the stored paired MAC in IsMACAddressLegitimate.
	 */
	private static ServiceUtility mServiceUtility;
	// Fixed GUID identifying this client; the server checks it on every packet
	private static final String MYGUID = "C2F626ED-33ED-48FA-8E34-942AF44B6B9E";
	/**
	 * Written into the header-length field of every outgoing packet by
	 * prepareOutputBuffByCommandSession.
	 */
	private static final short HEADER_LEN = 40;
	/**
	 * Current SocketCommand code. Set by the constructor and setRemoteControlSocketCommand,
	 * overwritten with the server's command by each parsed incoming packet, and reset to
	 * DEFAULT_VALUE once RemoteControlSocketResult reports.
	 */
	protected int mRemoteControlCommand = 0;
	private DataTransferMgr mDataTransferMgr = null;
	/**
	 * Bytes of this device's Wi-Fi MAC from getMacInfo, copied into every outgoing packet; stays
	 * null if no MAC was found.
	 */
	private byte[] mMacAddress;
	/**
	 * Bytes parsed from MYGUID, sent in each outgoing packet and compared with the GUID of each
	 * incoming one.
	 */
	private byte[] mGUID;
	
	// Server Socket
	private static final int SERVERPORT = 16166; // TCP port of the server protocol
	private static final int SOCKET_TIMEOUT = 15000; // 15 s
	/**
	 * Shared by all instances; it runs RCSocketTimerThread, so the timeout fires on this Handler's
	 * looper thread and not on the connection thread.
	 */
	private static final Handler mSocketHandler = new Handler();
	/**
	 * Set when a timeout is posted and cleared by cancelRCSocketTimerThread; it only decides
	 * whether a log line is written there.
	 */
	private static boolean mCloseSocketThreadTimer = false;
	private Context mContext;
	private Socket mSocket = null;
	private DataOutputStream mDataOptStream = null;
	private DataInputStream mDataIptStream = null;
	/**
	 * Collects the bytes of one incoming packet; mainRemoteControlSocket creates a new one for
	 * every packet.
	 */
	private ByteArrayOutputStream mByteArrayOutStream = null;
	

	/**
	 * Holds the last packet built by prepareOutputBuffByCommandSession, which replaces this
	 * initial array with what setProtocolData returns. MAX_BUFFER_BYTES is declared further down,
	 * which compiles because it is a constant.
	 */
	private byte[] mOutputBuffer =new byte[MAX_BUFFER_BYTES];
	private Thread mRemoteControlSocketThread;
	// request or response
	private static final int REQUEST = 0;
	/**
	 * Response codes carried in the resCode field in both directions: REQUEST opens an exchange,
	 * RESPONSE_OK accepts it, RESPONSE_END closes it.
	 */
	private static final int RESPONSE_OK  =  1;
	private static final int RESPONSE_FAILED =  2;
	private static final int RESPONSE_END =  3;
	private static final int RESPONSE_ILLEGAL =  4;
	// Socket session
	private static final int SOCKET_END_SESSION = -1;
	/**
	 * Session values outside the protocol states. REQUEST and SOCKET_ILLEGAL_SESSION are both 0,
	 * so the REQUEST test in doRemoteControlSocketbySession also matches an illegal session.
	 */
	private static final int SOCKET_ILLEGAL_SESSION =  0;
	private static final int SOCKET_IDLE_SESSION =  1;
	private static final int SOCKET_FAILE_SESSION =  2;
	
	/**
	 * Every packet read is exactly this many bytes; the read loop stops once it has collected 64.
	 */
	private static final int MAX_BUFFER_BYTES = 64;
	/**
	 * Message of the SocketException raised when the socket is closed from this side. Handlers
	 * that match it do not report it as an error.
	 */
	private static final String EXECTION_SOCKETEXECTION_SOCKETCLOSE = "Socket closed";
	
	/**
	 * Current protocol state. It is either a SOCKET_* value or a two-digit state whose leading
	 * digits equal the SocketCommand number, e.g. 21 and 22 for LINK_MODE_WITH_NB (2), 101 and 102
	 * for ENABLE_ALARM_MODE_NB_TO_PHONE (10).
	 */
	private int mSession = 0;
	/**
	 * Error flags set by exception handlers, end of stream and the timeout.
	 * RemoteControlSocketResult checks them in a fixed priority and clears the one it reports.
	 */
	private boolean mIsSocketTimeoutException = false;
	private boolean mIsConnectException = false;
	private boolean mIsSocketException = false;
	private boolean mIsIOException = false;
	private boolean mHasSocketBreakWithServer = false ;
	private boolean mHasSocketTimoutWithServer = false ;
	/**
	 * Value handed to DataTransferMgr: a Defs action, the MAC text after pairing, or the link
	 * result number such as "2".
	 */
	private String mResultValue;
	/**
	 * Last exception message stored by saveSocketExceptionMessage; passed along with error
	 * results.
	 */
	private String mResultMessage;

	/**
	 * Pairing states. 11 sends REQUEST, and 12 is reached once the server returns a valid MAC,
	 * which is then answered with RESPONSE_END.
	 */
	private static final int PAIR_START_REQUEST_PAIR = 11;
	private static final int PAIR_RECEIVE_NB_MACADDRESS = 12;

	/**
	 * Command codes placed in the command field of each packet. Codes 1, 2, 3, 5 and 6 are started
	 * by setRemoteControlSocketCommand; codes 4 and 7 to 10 are only entered when the server sends
	 * them.
	 */
	public class SocketCommand
	{
		public static final int DEFAULT_VALUE =0;
		public static final int PAIR_WITH_NB = 1;
		public static final int LINK_MODE_WITH_NB = 2;
		public static final int DISABLE_PROTECT_MODE_PHONE_TO_NB = 3;
		public static final int DISABLE_PROTECT_MODE_NB_TO_PHONE = 4;
		public static final int ENABLE_ALARM_MODE_PHONE_TO_NB = 5;
		public static final int DISABLE_ALARM_MODE_PHONE_TO_NB = 6;
		public static final int DISABLE_ALARM_MODE_NB_TO_PHONE = 7;
		public static final int ENABLE_PROTECT_MODE_NB_TO_PHONE = 8;
		public static final int SYSTEM_UNLOCK_NB_TO_PHONE = 9;
		public static final int ENABLE_ALARM_MODE_NB_TO_PHONE = 10;
	};
	

	/**
	 * Allowed values of the first payload byte of a link reply. RESULT_FOR_LINK_SUM is the upper
	 * bound checked in setLinkModeWithNBSession.
	 */
	public class LinkResult
	{
		public static final int RESULT_FOR_LINK_WITH_NB_NORMAL = 0x01;
		public static final int RESULT_FOR_LINK_WITH_NB_PROTECT = 0x02;
		public static final int RESULT_FOR_LINK_WITH_NB_ALARM = 0x03;
		public static final int RESULT_FOR_LINK_SUM = RESULT_FOR_LINK_WITH_NB_ALARM;
	};
	// Phone to NB
		private static final int LINK_MODE_START_REQUEST_LINK = 21;
		/**
		 * In each phone-to-server pair the first state is answered with REQUEST and the second
		 * with RESPONSE_END.
		 */
		private static final int LINK_MODE_RECEIVE_OK = 22;
	
	// Phone to NB
	private static final int DIS_PROTECT_MODE_START_REQUEST_DISABLE = 31;
	private static final int DIS_PROTECT_MODE_RECEIVE_OK = 32;

	// NB to Phone
		private static final int DIS_PROTECT_MODE_RECEIVE_NB_DISABLE_ASK = 41;
		/**
		 * In each server-to-phone pair the first state is answered with RESPONSE_OK and the second
		 * with RESPONSE_END; after 42, 72 and 92 the socket is closed.
		 */
		private static final int DIS_PROTECT_MODE_RECEIVE_NB_DISABLE_ASK_END = 42;
		
		// Phone to NB
		private static final int EN_ALARM_MODE_START_REQUEST_ENABLE = 51;
		private static final int EN_ALARM_MODE_RECEIVE_OK = 52;
		
		// Phone to NB
		private static final int DIS_ALARM_MODE_START_REQUEST_DISABLE = 61;
		private static final int DIS_ALARM_MODE_RECEIVE_OK = 62;
	
	// NB to Phone
		private static final int DIS_ALARM_MODE_RECEIVE_NB_DISABLE_ASK = 71;
		private static final int DIS_ALARM_MODE_RECEIVE_NB_DISABLE_ASK_END = 72;
	
	// NB to Phone
		private static final int EN_PROTECT_MODE_RECEIVE_NB_ENABLE_ASK = 81;
		/**
		 * After 82 and 102 the result is reported right away and the connection stays open in the
		 * idle state instead of closing.
		 */
		private static final int EN_PROTECT_MODE_RECEIVE_NB_ENABLE_ASK_END = 82;

		// NB to Phone
		private static final int SYSTEM_UNLOCK_RECEIVE_NB_UNLOCK_ASK = 91;
		private static final int SYSTEM_UNLOCK_RECEIVE_NB_UNLOCK_ASK_END = 92;
		
		// NB to Phone
		private static final int EN_ALARM_MODE_RECEIVE_NB_ENABLE_ASK = 101;
		private static final int EN_ALARM_MODE_RECEIVE_NB_ENABLE_ASK_END = 102;
		
		
	/**
	 * Starts the session at once: the command decides the first packet the new thread sends.
	 */
	public RemoteControlSocket(Context context, DataTransferMgr obj, int command) 
	{

		LOG.deleteLog();
		LOG.appendLog("Remote Control Socket Start ~ ");
		LOG.appendLog("new RemoteControlSocket, command is " + command);
		
		mDataTransferMgr = obj;
		if (mDataTransferMgr !=null)
			mServerIpAddress = mDataTransferMgr.getServerIpAddr();
		
		mContext = context;
		mServiceUtility = ServiceUtility.getInstance(context);
		mRemoteControlCommand = command;
		// Must run before doRemoteControlSocketConnect, because the thread's first packet carries
		// mMacAddress and mGUID.
		initRemoteControlSocket();
		doRemoteControlSocketConnect();
		LOG.appendLog("initialize Command Socket, Socket Command is "+ mRemoteControlCommand);
	}

	/**
	 * Body of the connection thread. It connects, sends the opening packet, reads and answers
	 * packets until the session ends, then closes everything and reports.
	 */
	public class RemoteControlSocketThread implements Runnable 
	{

		public RemoteControlSocketThread() 
		{
			
		}

		@Override
		public void run() 
		{
			InetAddress serverAddr = null ;
			try 
			{
				serverAddr = InetAddress.getByName(mServerIpAddress);
			}
			catch (UnknownHostException e1) 
			{
				e1.printStackTrace();
			}
			
			LOG.appendLog("Start Socket Thread");
			try 
			{

				LOG.appendLog("server Addr: "+ serverAddr);
				// The Socket constructor blocks until the connection is made; a refused connection
				// goes to the ConnectException handler below.
				mSocket = new Socket(serverAddr, SERVERPORT);

				// set false , no has socket warning
				mIsSocketTimeoutException = false;
				mIsConnectException = false;
				mIsSocketException = false;
				mIsIOException = false;
				mHasSocketBreakWithServer = false;
				mHasSocketTimoutWithServer = false;
				
				// Only the input stream is opened here; writeRemoteControlSocketCommandStream
				// wraps the socket's output in a new stream on every write.
				mDataIptStream  = new DataInputStream(mSocket.getInputStream());
				
				
				
				// mainRemoteControlSocket only returns once mSession is SOCKET_END_SESSION, so
				// this body runs once per connection and then breaks.
				while(mSocket != null && mSocket.isConnected()) 
				{
					LOG.appendLog("set Remote Control Socket Command QQ");
					
					// Sends the opening packet. For server-initiated codes or DEFAULT_VALUE no
					// timeout is posted, but a packet is still written.
					setRemoteControlSocketCommand(mRemoteControlCommand);
					// a failed write has already closed the socket and reported the result
					if (mSession != SOCKET_END_SESSION)
						mainRemoteControlSocket();
					
					LOG.appendLog(" mSocket is " +mSocket);
					
					if (mSession == SOCKET_END_SESSION)
					{
						LOG.appendLog(" break this while ");
						break;
					}
				}
				
			} 
			catch (SocketTimeoutException e) 
			{
				e.printStackTrace();
				mIsSocketTimeoutException = true;
				LOG.appendLog("catch Socket SocketTimeoutException ,message is " + e.getMessage());
				saveSocketExceptionMessage(e.getMessage());
			} 
			catch(ConnectException e)
			{
				e.printStackTrace();
				// ConnectException is a subclass of SocketException, so this handler has to stay
				// before the SocketException one.
				mIsConnectException = true;
				
				LOG.appendLog("catch Socket ConnectException ,message is " + e.getMessage());
				saveSocketExceptionMessage(e.getMessage());
			}
			catch(SocketException e)
			{
				e.printStackTrace();
				mIsSocketException = true;
				LOG.appendLog("catch Socket SocketException ,message is " + e.getMessage());
				
				// "Socket closed" means closeRemoteControlSocket already closed the socket, so the
				// flag is cleared and the finally block's report does not present it as a socket
				// error.
				if( e.getMessage().equals(EXECTION_SOCKETEXECTION_SOCKETCLOSE))
				{
					mIsSocketException = false;
					LOG.appendLog("do not need to send exception message!");
				}
				else
					saveSocketExceptionMessage(e.getMessage());
			}
			catch(IOException e)
			{
				e.printStackTrace();
				mIsIOException = true;
				
				LOG.appendLog("catch Socket IO Exception ,message is " + e.getMessage());
				saveSocketExceptionMessage(e.getMessage());
			}
			finally
			{
				// close streams and socket, then report the result

				try
				{
					// Streams are closed before the socket, and each reference is set to null so
					// that a later closeRemoteControlSocket finds nothing left to close.
					if (mDataIptStream !=null)
					{
						mDataIptStream.close();
						mDataIptStream = null;
						LOG.appendLog("DataInputStream close!");
					}
					
					if (mDataOptStream !=null)
					{
						mDataOptStream.close();
						mDataOptStream = null;
						LOG.appendLog("DataOutputStream close!");
					}
					
					if (mByteArrayOutStream !=null)
					{
						mByteArrayOutStream.close();
						mByteArrayOutStream = null;
						LOG.appendLog("ByteArrayOutputStream close!");
					}

					if (mSocket != null)
					{
						mSocket.close();
						mSocket = null;
						LOG.appendLog("Socket close!");
					}

					// Reports in every case. If an earlier report already cleared the flags and
					// reset the command to DEFAULT_VALUE, this call falls to the default branch
					// and only logs.
					RemoteControlSocketResult();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Reads one 64-byte packet at a time, turns it into a new mSession and acts on it,
		 * repeating until the session ends. The inner loop handles TCP delivering a packet in
		 * several pieces.
		 */
		private void mainRemoteControlSocket()
		{
			
			int numReadedBytes = 0;
			do {
				
					byte[] tmpbuffer = new byte[MAX_BUFFER_BYTES];

					mByteArrayOutStream = new ByteArrayOutputStream(MAX_BUFFER_BYTES);
					
				 	
					// Byte count of the current packet. For example, reads of 40 and then 24 bytes
					// give passedlen 40 and then 64, which ends the loop. The second read asks for
					// at most 64 - 40 = 24 bytes, so no byte of the next packet is consumed.
					int passedlen = 0;
					

					do {
						
						
						try
						{
							
							// read no further than this packet's 64 bytes
							numReadedBytes = mDataIptStream.read(tmpbuffer, 0, MAX_BUFFER_BYTES - passedlen);
							
							LOG.appendLog("  ");
							LOG.appendLog("Read  Input Stream By client Socket");
							
							LOG.appendLog("  @@ numReadedBytes: " + numReadedBytes);
							
							
							if (numReadedBytes >= 0) 
							{
							
								mByteArrayOutStream.write(tmpbuffer, 0, numReadedBytes);
	
								passedlen = passedlen + numReadedBytes;
								LOG.appendLog("  check passed length : " +passedlen);
								
							} 
							else if(numReadedBytes == -1) 
							{
								// -1 is end of stream, meaning the server closed the connection.
								// The flag makes the final report DISCONN_WITH_SOCKET_SERVER, and
								// the check after the loop ends the session.
								mHasSocketBreakWithServer = true ;
							}
						} 
						catch(NullPointerException e)
						{
							e.printStackTrace();
							
							// mDataIptStream can be null here after closeRemoteControlSocket has
							// run, for example from the timeout; that is treated as an IO failure
							// ending the session.
							numReadedBytes = -1;
							mSession = SOCKET_END_SESSION;
							
							LOG.appendLog("  main RCSocket cause Null PointerException, Session is END! ("+ mSession +")");
							
							mIsIOException = true;
							LOG.appendLog("catch Socket Null Pointer Exception ,message is " + e.getMessage());
							saveSocketExceptionMessage(e.getMessage());
						}
						catch(SocketException e)
						{
							e.printStackTrace();
							numReadedBytes = -1;
							mSession = SOCKET_END_SESSION;
							LOG.appendLog("  main RCSocket cause SocketException, Session is END! ("+ mSession +")");
							
							mIsSocketException = true;
							LOG.appendLog("catch Socket SocketException ,message is " + e.getMessage());
							
							// A read blocked on a socket that another thread closes fails with
							// "Socket closed"; that close has already been dealt with, so it is
							// not reported as an error.
							if( e.getMessage().equals(EXECTION_SOCKETEXECTION_SOCKETCLOSE))
							{
								mIsSocketException = false;
								LOG.appendLog("do not need to send exception message!");
							}
							else
								saveSocketExceptionMessage(e.getMessage());
						}
						catch (IOException e)
						{

							e.printStackTrace();
							numReadedBytes = -1;
							mSession = SOCKET_END_SESSION;
							LOG.appendLog("  main RCSocket cause IOException, Session is END! ("+ mSession +")");
							
							mIsIOException = true;
							LOG.appendLog("catch Socket IO Exception ,message is " + e.getMessage());
							saveSocketExceptionMessage(e.getMessage());

						}
					} while (passedlen < MAX_BUFFER_BYTES && numReadedBytes >= 0);
					LOG.appendLog(" ");

					// Only a complete 64-byte packet is parsed; any read failure or end of stream
					// ends the session without parsing a partial packet.
					if(numReadedBytes >= 0)
					{
						LOG.appendLog("set Next Session by parser ByteArrayOutputStream:");
						setSessionByParserInputData(mByteArrayOutStream.toByteArray());
					}
					else
						mSession = SOCKET_END_SESSION;

					LOG.appendLog("  Session is " + mSession);
					// Runs even for SOCKET_END_SESSION, so the socket is closed from this thread
					// before the loop exits.
					doRemoteControlSocketbySession();
					
				
			} while (mSession != SOCKET_END_SESSION);
		}

		/**
		 * Turns the state just parsed into actions: send a reply unless idle or ending, then close
		 * or go idle after the final reply of some exchanges.
		 */
		private void doRemoteControlSocketbySession()
		{
			if(mSession == SOCKET_END_SESSION)
			{
				LOG.appendLog("Socket state is end! It will close Socket.");
				closeRemoteControlSocket(false);
			}
			else
			{
				// Every state except idle is answered, including SOCKET_ILLEGAL_SESSION and
				// SOCKET_FAILE_SESSION; prepareOutputBuffByCommandSession picks the resCode from
				// mSession.
				if(mSession != SOCKET_IDLE_SESSION)
					writeRemoteControlSocketCommandStream();
				else
				{
					LOG.appendLog("Socket state is idle! Wait next command ~");
				}
					
				
				// deal command do job
				if (mSession == DIS_PROTECT_MODE_RECEIVE_NB_DISABLE_ASK_END ||  
					mSession == DIS_ALARM_MODE_RECEIVE_NB_DISABLE_ASK_END ||  
					mSession == SYSTEM_UNLOCK_RECEIVE_NB_UNLOCK_ASK_END ||
					mSession == REQUEST)
				{
					// Reached after the final reply to a server-initiated disable or unlock, and
					// also for SOCKET_ILLEGAL_SESSION, which shares REQUEST's value 0. Setting END
					// makes mainRemoteControlSocket exit, and run's finally reports the
					// mResultValue stored during parsing.
					LOG.appendLog("set Socket state to end.");
					mSession = SOCKET_END_SESSION;
					LOG.appendLog("Socket state is end! It will close Socket.");
					closeRemoteControlSocket(false);
				}
				else if (mSession == EN_PROTECT_MODE_RECEIVE_NB_ENABLE_ASK_END ||  
						 mSession == EN_ALARM_MODE_RECEIVE_NB_ENABLE_ASK_END )
				{
					// For server-initiated enable-protect and enable-alarm, the result is reported
					// at once and the connection is kept open idle for further server packets.
					RemoteControlSocketResult();
					mSession = SOCKET_IDLE_SESSION;
					LOG.appendLog("Socket state is change to idle! Wait next command ~");
				}
			}
		}
		
		// handles every packet the server sends to the client
		private void setSessionByParserInputData(byte[] tmpbuffer)
		{
			// The GUID is checked first; a mismatch ends the session with no reply. Each
			// ProtocolUtility parse call comes before the getters that read its fields.
			ProtocolUtility.parserInputGuidData(tmpbuffer);
			if (!IsGUIDLegitimate())
			{
				mSession = SOCKET_END_SESSION;
			}
			else
			{
				ProtocolUtility.parserInputData(tmpbuffer);
				mRemoteControlCommand = ProtocolUtility.getCommandData();
				LOG.appendLog("[InputData] -> command is " + Integer.toString(mRemoteControlCommand));
				
				ProtocolUtility.parserInputMacAddressData(tmpbuffer);
				
				// The MAC check is skipped for PAIR_WITH_NB. Any other command whose MAC text
				// differs from the stored PREF_PAIRED_MAC gets SOCKET_ILLEGAL_SESSION and an
				// ILLEGAL reply.
				if (mRemoteControlCommand != SocketCommand.PAIR_WITH_NB && !IsMACAddressLegitimate())
				{
					mSession = SOCKET_ILLEGAL_SESSION;
				}
				
				else
				{

					LOG.appendLog("   ->now Session : " + Integer.toString(mSession));
						// An unknown command code leaves mSession at its previous value.
						switch (mRemoteControlCommand) {
	
							case SocketCommand.PAIR_WITH_NB:
							{
								setPairWithNBSession(tmpbuffer);
							}
								break;
								
							case SocketCommand.LINK_MODE_WITH_NB:
								setLinkModeWithNBSession(tmpbuffer);
								break;

							case SocketCommand.DISABLE_PROTECT_MODE_PHONE_TO_NB:
								setDisableProtectModePhoneToNBSession(tmpbuffer);
								break;
	
							case SocketCommand.DISABLE_PROTECT_MODE_NB_TO_PHONE:
							{
								LOG.appendLog("Socket Command is Disable Protect Mode (NB to Phone)");
								setDisableProtectModeNBToPhoneSession(tmpbuffer);
							}
								break;
								
							case SocketCommand.ENABLE_ALARM_MODE_PHONE_TO_NB:
								setEnableAlarmModeWithNBSession(tmpbuffer);
								break;
								
							case SocketCommand.DISABLE_ALARM_MODE_PHONE_TO_NB:
								setDisableAlarmModePhoneToNBSession(tmpbuffer);
								break;
	
							case SocketCommand.DISABLE_ALARM_MODE_NB_TO_PHONE:
							{
								LOG.appendLog("Socket Command is Disable Alarm Mode (NB to Phone)");
								setDisableAlarmModeNBToPhoneSession(tmpbuffer);
							}
								break;
								
							case SocketCommand.ENABLE_PROTECT_MODE_NB_TO_PHONE:
							{
								LOG.appendLog("Socket Command is Enable Protect Mode (NB to Phone)");
								setEnableProtectModeNBToPhoneSession(tmpbuffer);
							}
								break;
	
							case SocketCommand.SYSTEM_UNLOCK_NB_TO_PHONE:
							{
								LOG.appendLog("Socket Command is System Unlock (NB to Phone)");
								setSystemUnlockNBToPhoneSession(tmpbuffer);
							}
								break;
																
							case SocketCommand.ENABLE_ALARM_MODE_NB_TO_PHONE:
							{
								LOG.appendLog("Socket Command is Enable Alarm Mode (NB to Phone)");
								setEnableAlarmModeNBToPhoneSession(tmpbuffer);
							}
								break;
	
							default:
								break;
						}
						
						Log.d(TAG, "  Socket set Session : " + mSession);
				}
					
			}
		}

		private void setPairWithNBSession(byte[] tmpbuffer)
		{
				// Pairing succeeds only with RESPONSE_OK and a MAC of exactly
				// MAC_ADDRESS_BUFFER_BYTES that converts to text, which becomes mResultValue. Any
				// other code, such as RESPONSE_FAILED, leaves mSession at PAIR_START_REQUEST_PAIR
				// (11), so the reply is REQUEST again.
				short resCode = ProtocolUtility.getResCodeData();
				LOG.appendLog("[InputData] -> resCode: " + Integer.toString(resCode));
				
				byte[] mac = ProtocolUtility.getMACAddressData();

				if (mac != null)
					LOG.appendLog("[InputData] -> mac length: " + mac.length);
				
				try {
					mResultValue = ProtocolUtility.transformMacAddressFormat(mac);
						
				} catch (Exception e) {
					e.printStackTrace();
				}
				LOG.appendLog("   transform Mac Address: " + mResultValue);
			
				
				if (resCode == RESPONSE_OK)
				{
					if (mResultValue != null && mac.length == ProtocolUtility.MAC_ADDRESS_BUFFER_BYTES)
						mSession = PAIR_RECEIVE_NB_MACADDRESS;
					else
						mSession = SOCKET_ILLEGAL_SESSION;
				}

				else if (resCode == RESPONSE_END)
					mSession = SOCKET_END_SESSION;

				LOG.appendLog("   Pair Session is: " + Integer.toString(mSession));
		}
		
		private void setLinkModeWithNBSession(byte[] tmpbuffer)
		{
				// The payload must be exactly LINK_MODE_BUFFER_BYTE long. A first byte of 2 gives
				// mResultValue "2" and state 22, answered with RESPONSE_END; 0 or 4, or a wrong
				// length, gives SOCKET_FAILE_SESSION, answered with RESPONSE_FAILED.
				short resCode = ProtocolUtility.getResCodeData();
				LOG.appendLog("[InputData] -> resCode: " + Integer.toString(resCode));
	
				if (resCode == RESPONSE_OK)
				{
					
					ProtocolUtility.parserInputPayLoadData(tmpbuffer);
						
					if( ProtocolUtility.getPayLoadLen() == ProtocolUtility.LINK_MODE_BUFFER_BYTE)
					{
						byte[] tmpData = ProtocolUtility.getPayLoadData();
						// link result should be in range 1..3
						short result = tmpData[0];
						
						if (result <= LinkResult.RESULT_FOR_LINK_SUM && result > 0 )
						{
							mResultValue = Short.toString(result);
							mSession = LINK_MODE_RECEIVE_OK;
						}
						else
						{
							LOG.appendLog("  get PayLoad is :" + result);
							mSession = SOCKET_FAILE_SESSION;
						}
						
					}
					else
					{
						LOG.appendLog("  get PayLoad Len is :" + ProtocolUtility.getPayLoadLen());
						mSession = SOCKET_FAILE_SESSION;
					}
				} 
				else if (resCode == RESPONSE_END)
				{
					// The server's RESPONSE_END reports immediately and leaves the connection open
					// and idle.
					mSession = SOCKET_IDLE_SESSION;
					RemoteControlSocketResult();
					LOG.appendLog("  Link NB Mode End! " );
				}
		}
		
		private void setDisableProtectModePhoneToNBSession(byte[] tmpbuffer)
		{
			// The result value is fixed when the server sends OK. The server's later RESPONSE_END
			// ends the session, and run's finally reports that value.
			short resCode = ProtocolUtility.getResCodeData();
			LOG.appendLog("[InputData] -> resCode: " + Integer.toString(resCode));

			if (resCode == RESPONSE_OK)
			{
				mSession = DIS_PROTECT_MODE_RECEIVE_OK;
				mResultValue = Defs.SocketAction.DISABLE_PROTECTED_END;
			}

			else if (resCode == RESPONSE_END)
				mSession = SOCKET_END_SESSION;
		}
		
		private void initSocketCommandWhenNBToPhone()
		{
			// Clears earlier results and restarts the 15-second timeout, so each server-initiated
			// exchange gets its own full window.
			mResultValue = null;
			mResultMessage = null;
			// when phone receive "NBToPhone" Command, then reinit timer
			cancelRCSocketTimerThread();
			mCloseSocketThreadTimer = true;
			mSocketHandler.postDelayed(RCSocketTimerThread, SOCKET_TIMEOUT);
		}
		
		private void setDisableProtectModeNBToPhoneSession(byte[] tmpbuffer)
		{
			short resCode = ProtocolUtility.getResCodeData();
			LOG.appendLog("[InputData] -> resCode: " + Integer.toString(resCode));

			// A REQUEST from the server is answered with RESPONSE_OK. The server's RESPONSE_END
			// gives state 42, which is answered with RESPONSE_END and then closed.
			if (resCode == REQUEST)
			{
				mSession = DIS_PROTECT_MODE_RECEIVE_NB_DISABLE_ASK;
				
				/* wait device response , reinit timer */
				initSocketCommandWhenNBToPhone();
			}
			else if (resCode == RESPONSE_END)
			{
				mSession = DIS_PROTECT_MODE_RECEIVE_NB_DISABLE_ASK_END;
				mResultValue = Defs.SocketAction.DISABLE_PROTECTED_END;
			}

		}
		
		private void setEnableAlarmModeWithNBSession(byte[] tmpbuffer)
		{
			// Same shape as link mode: OK stores the result and the reply is RESPONSE_END; the
			// server's END reports and goes idle.
			short resCode = ProtocolUtility.getResCodeData();
			LOG.appendLog("[InputData] -> resCode: " + Integer.toString(resCode));

			if (resCode == RESPONSE_OK)
			{
				mSession = EN_ALARM_MODE_RECEIVE_OK;
				mResultValue = Defs.SocketAction.ENABLE_ALERT_END;
			}
			else if (resCode == RESPONSE_END)
			{
				mSession = SOCKET_IDLE_SESSION;
				RemoteControlSocketResult();
				LOG.appendLog("  Enable Alarm Mode End! " );
			}
		}
		
		private void setDisableAlarmModePhoneToNBSession(byte[] tmpbuffer)
		{
			// OK stores PHONE_DISABLE_ALERT_END for the report; the server's END reports right
			// away and keeps the socket idle.
			short resCode = ProtocolUtility.getResCodeData();
			LOG.appendLog("[InputData] -> resCode: " + Integer.toString(resCode));

			if (resCode == RESPONSE_OK)
			{
				mSession = DIS_ALARM_MODE_RECEIVE_OK;
				mResultValue = Defs.SocketAction.PHONE_DISABLE_ALERT_END;
			}

			else if (resCode == RESPONSE_END)
			{
				mSession = SOCKET_IDLE_SESSION;
				RemoteControlSocketResult();
				LOG.appendLog("  Disable Alarm Mode End! " );
			}
		}
		
		private void setDisableAlarmModeNBToPhoneSession(byte[] tmpbuffer)
		{
			// Mirrors the protect-mode flow: REQUEST leads to a RESPONSE_OK reply, and END gives
			// state 72, which is answered and then closed.
			short resCode = ProtocolUtility.getResCodeData();
			LOG.appendLog("[InputData] -> resCode: " + Integer.toString(resCode));

			if (resCode == REQUEST)
			{
				mSession = DIS_ALARM_MODE_RECEIVE_NB_DISABLE_ASK;
				
				/* wait device response , reinit timer */
				initSocketCommandWhenNBToPhone();
			}

			else if (resCode == RESPONSE_END)
			{
				mSession = DIS_ALARM_MODE_RECEIVE_NB_DISABLE_ASK_END;
				mResultValue = Defs.SocketAction.NB_DISABLE_ALERT_END;
			}
		}
		
		private void setEnableProtectModeNBToPhoneSession(byte[] tmpbuffer)
		{
			// The end state 82 is answered with RESPONSE_END and then reported, with the socket
			// kept idle for more server packets.
			short resCode = ProtocolUtility.getResCodeData();
			LOG.appendLog("[InputData] -> resCode: " + Integer.toString(resCode));

			if (resCode == REQUEST)
			{
				mSession = EN_PROTECT_MODE_RECEIVE_NB_ENABLE_ASK;
				
				/* wait device response , reinit timer */
				initSocketCommandWhenNBToPhone();
			}
			
			else if (resCode == RESPONSE_END)
			{
				mSession = EN_PROTECT_MODE_RECEIVE_NB_ENABLE_ASK_END;
				mResultValue = Defs.SocketAction.NB_ENABLE_PROTECTED_END;
			}
			
		}
		
		private void setSystemUnlockNBToPhoneSession(byte[] tmpbuffer)
		{
			// The end state 92 is answered and then the socket is closed, so the result is
			// reported by run's finally.
			short resCode = ProtocolUtility.getResCodeData();
			LOG.appendLog("[InputData] -> resCode: " + Integer.toString(resCode));

			if (resCode == REQUEST)
			{
				mSession = SYSTEM_UNLOCK_RECEIVE_NB_UNLOCK_ASK;
				
				/* wait device response , reinit timer */
				initSocketCommandWhenNBToPhone();
			}
			
			else if (resCode == RESPONSE_END)
			{
				mSession = SYSTEM_UNLOCK_RECEIVE_NB_UNLOCK_ASK_END;
				mResultValue = Defs.SocketAction.SYSTEM_UNLOCK_END;
			}
			
		}
		
		private void setEnableAlarmModeNBToPhoneSession(byte[] tmpbuffer)
		{
			// The end state 102 is answered and reported immediately, and the session goes idle
			// instead of closing.
			short resCode = ProtocolUtility.getResCodeData();
			LOG.appendLog("[InputData] -> resCode: " + Integer.toString(resCode));

			if (resCode == REQUEST)
			{
				mSession = EN_ALARM_MODE_RECEIVE_NB_ENABLE_ASK;
				
				/* wait device response , reinit timer */
				initSocketCommandWhenNBToPhone();
			}
			
			else if (resCode == RESPONSE_END)
			{
				mSession = EN_ALARM_MODE_RECEIVE_NB_ENABLE_ASK_END;
				mResultValue = Defs.SocketAction.NB_ENABLE_ALARM_END;
			}
			
		}
	
		private boolean IsGUIDLegitimate()
		{
			// Compares the hex text of the received GUID with that of mGUID, ignoring case.
			boolean islegal = false;
			
			byte[] guid = ProtocolUtility.getGUIDData();
			String strguid = null;
			String strmGUID = null;
			try 
			{
				 strguid = ProtocolUtility.getHexString(guid);
				 strmGUID = ProtocolUtility.getHexString(mGUID);

			}
			 catch (Exception e)
			 {
				 e.printStackTrace();
			 }
			
			LOG.appendLog("");
			LOG.appendLog("  get server GUID is : " + strguid);
			LOG.appendLog("  local GUID data is : " + strmGUID);

			
			if (strguid.equalsIgnoreCase(strmGUID))
				islegal = true;
			
			LOG.appendLog("  Is GUID Legitimate : " + islegal);
			return islegal;
		}
		
		private boolean IsMACAddressLegitimate()
		{
			// Compares the text form of the packet's MAC with the stored paired MAC, ignoring
			// case. If mServiceUtility is null, strNBMAC stays null and equalsIgnoreCase returns
			// false, so the packet is illegal.
			boolean islegal = false;
			
			byte[] mac = ProtocolUtility.getMACAddressData(); // server mac string
			String strMAC = null;
			try {
				strMAC = ProtocolUtility.transformMacAddressFormat(mac);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String strNBMAC = null;

			if (mServiceUtility != null)
				strNBMAC = mServiceUtility.getPrefString(
				Defs.PREF_PAIRED_MAC, "123");

			LOG.appendLog("");
			LOG.appendLog("  get server MAC Address is : " + strMAC);
			LOG.appendLog("  local Preference MAC is   : " + strNBMAC);
			
			if (strMAC.equalsIgnoreCase(strNBMAC))
				islegal = true;
						
			return islegal;
		}
	}
	

	/**
	 * Sets the starting state for a phone-initiated command, posts the timeout and writes the
	 * opening packet.
	 */
	public void setRemoteControlSocketCommand(int command)
	{
		mRemoteControlCommand = command;
		LOG.appendLog("    ");
		LOG.appendLog("set Remote Control Socket Command is " + mRemoteControlCommand);
		// ready init value
		mResultValue = null;
		mResultMessage = null;
		
		boolean has_command = true;

		switch(mRemoteControlCommand)
		{
			case SocketCommand.PAIR_WITH_NB:
			{
				mSession = PAIR_START_REQUEST_PAIR;
				LOG.appendLog("[Socket Command is Pair with NB]");
			}
				break;
				
			case SocketCommand.LINK_MODE_WITH_NB:
			{
				mSession = LINK_MODE_START_REQUEST_LINK;
				LOG.appendLog("[Socket Command is Link NB Mode]");
			}
				break;
				
			case SocketCommand.DISABLE_PROTECT_MODE_PHONE_TO_NB:
			{
				mSession = DIS_PROTECT_MODE_START_REQUEST_DISABLE;
				LOG.appendLog("[Socket Command is Disable Protect Mode (Phone to NB)]");
			}
				break;
	
			case SocketCommand.ENABLE_ALARM_MODE_PHONE_TO_NB:
			{
				mSession = EN_ALARM_MODE_START_REQUEST_ENABLE;
				LOG.appendLog("[Socket Command is Enable Alarm Mode (Phone to NB)]");
			}
				break;
	
			case SocketCommand.DISABLE_ALARM_MODE_PHONE_TO_NB:
			{
				mSession = DIS_ALARM_MODE_START_REQUEST_DISABLE;
				LOG.appendLog("[Socket Command is Disable Alarm Mode (Phone to NB)]");
			}
				break;
			
			
			// Server-initiated codes and DEFAULT_VALUE set no state and post no timeout; mSession
			// keeps its previous value.
			default:
				has_command = false;
				
		}
		
		if (has_command)
		{
			// Removing before posting leaves at most one pending timeout on mSocketHandler.
			cancelRCSocketTimerThread();
			mCloseSocketThreadTimer = true;
			LOG.d(TAG, "Wait Socket 15000 ms Thread start...");
			mSocketHandler.postDelayed(RCSocketTimerThread, SOCKET_TIMEOUT);
		}
		
		// A failed write sets SOCKET_END_SESSION, closes the socket and reports, which makes run
		// skip mainRemoteControlSocket.
		writeRemoteControlSocketCommandStream();
		
	}

	private void initRemoteControlSocket() 
	{
		getMacInfo();
		getGUIDInfo();
	}
	
	private void doRemoteControlSocketConnect()
	{
		// With an empty address no thread starts and nothing is ever reported.
		if (!mServerIpAddress.equals(""))
		{
			mRemoteControlSocketThread = new Thread(new RemoteControlSocketThread());
			mRemoteControlSocketThread.start();
		}
	}

	private boolean getMacInfo() 
	{
		boolean has_mac = false;
		ConnectionMgr connMgr = new ConnectionMgr(mContext); // get wifi mac only !!!

		String macAddress = connMgr.getWifiMac();

		Log.d(TAG, "  getMacInfo:" + macAddress);

		if (macAddress != null) 
		{
			has_mac = true;
			mMacAddress = ProtocolUtility.parseMacAddress(macAddress);
		}

		return has_mac;
	}

	private void getGUIDInfo() 
	{
		mGUID = ProtocolUtility.guidString2ByteArray(MYGUID);
	}


	private void prepareOutputBuffByCommandSession() 
	{
		// Every header field is fixed except command and resCode, and the payload is all zeros.
		// resCode comes from the command and session pair. For example, command 2 with session 22
		// gives RESPONSE_END (3), and any unmatched pair leaves 0, which is REQUEST.
		byte[] UUID = mGUID;
		short version = 1;
		short hdrLen = HEADER_LEN;
		short command = 0x0000;
		short resCode = 0x0000;
		short paylLen = 0x0000;
		short dummy = 0x0000;
		int seq = 0x00000000;
		int total = 0x00000000;
		
		byte[] mac = mMacAddress;
		short dummy2 = 0;

		byte[] payLoad = new byte[ProtocolUtility.MAX_PAYLOAD_BUFFER];
			
		switch (mRemoteControlCommand)
		{
			case SocketCommand.PAIR_WITH_NB:
				if (mSession == PAIR_START_REQUEST_PAIR)
					resCode = REQUEST;
				else if  (mSession == PAIR_RECEIVE_NB_MACADDRESS)
					resCode = RESPONSE_END;
				
				break;
				
			case SocketCommand.LINK_MODE_WITH_NB:
				if (mSession == LINK_MODE_START_REQUEST_LINK)
					resCode = REQUEST;
				else if (mSession == LINK_MODE_RECEIVE_OK)
					resCode = RESPONSE_END;
				
				break;
				
			case SocketCommand.DISABLE_PROTECT_MODE_PHONE_TO_NB:	
				if (mSession == DIS_PROTECT_MODE_START_REQUEST_DISABLE)
					resCode = REQUEST;
				else if(mSession == DIS_PROTECT_MODE_RECEIVE_OK)
					resCode = RESPONSE_END;
				
				break;
				
			case SocketCommand.DISABLE_PROTECT_MODE_NB_TO_PHONE:
				if (mSession == DIS_PROTECT_MODE_RECEIVE_NB_DISABLE_ASK)
					resCode = RESPONSE_OK;
				else if (mSession == DIS_PROTECT_MODE_RECEIVE_NB_DISABLE_ASK_END)
					resCode = RESPONSE_END;
				
				break;
				
			case SocketCommand.ENABLE_ALARM_MODE_PHONE_TO_NB:
				if (mSession == EN_ALARM_MODE_START_REQUEST_ENABLE)
					resCode = REQUEST;
				else if (mSession == EN_ALARM_MODE_RECEIVE_OK)
					resCode = RESPONSE_END;

				break;
				
			case SocketCommand.DISABLE_ALARM_MODE_PHONE_TO_NB:
				if (mSession == DIS_ALARM_MODE_START_REQUEST_DISABLE)
					resCode = REQUEST;
				else if (mSession == DIS_ALARM_MODE_RECEIVE_OK)
					resCode = RESPONSE_END;

				break;
				
			case SocketCommand.DISABLE_ALARM_MODE_NB_TO_PHONE:
				if (mSession == DIS_ALARM_MODE_RECEIVE_NB_DISABLE_ASK)
					resCode = RESPONSE_OK;
				else if (mSession == DIS_ALARM_MODE_RECEIVE_NB_DISABLE_ASK_END)
					resCode = RESPONSE_END;

				break;
			
			case SocketCommand.ENABLE_PROTECT_MODE_NB_TO_PHONE:
				if (mSession == EN_PROTECT_MODE_RECEIVE_NB_ENABLE_ASK)
					resCode = RESPONSE_OK;
				else if (mSession == EN_PROTECT_MODE_RECEIVE_NB_ENABLE_ASK_END)
					resCode = RESPONSE_END;

				break;
				
			case SocketCommand.SYSTEM_UNLOCK_NB_TO_PHONE:
				if (mSession == SYSTEM_UNLOCK_RECEIVE_NB_UNLOCK_ASK)
					resCode = RESPONSE_OK;
				else if (mSession == SYSTEM_UNLOCK_RECEIVE_NB_UNLOCK_ASK_END)
					resCode = RESPONSE_END;

				break;
				
			case SocketCommand.ENABLE_ALARM_MODE_NB_TO_PHONE:
				if (mSession == EN_ALARM_MODE_RECEIVE_NB_ENABLE_ASK)
					resCode = RESPONSE_OK;
				else if (mSession == EN_ALARM_MODE_RECEIVE_NB_ENABLE_ASK_END)
					resCode = RESPONSE_END;

				break;
				
			 
			default:
				break;
				
		}

				
		// After parsing, mRemoteControlCommand holds the server's command, so each reply echoes
		// the command code it answers.
		command = (short) mRemoteControlCommand;
		// These override the switch, e.g. SOCKET_FAILE_SESSION during link mode sends
		// RESPONSE_FAILED (2) whatever the switch chose.
		if (mSession == SOCKET_ILLEGAL_SESSION)
			resCode = RESPONSE_ILLEGAL;
		else if (mSession == SOCKET_FAILE_SESSION)
			resCode = RESPONSE_FAILED;
		
		
		LOG.appendLog("  ");
		LOG.appendLog("[Output Buffer] => command is " +Integer.toString(command));
		LOG.appendLog("[Output Buffer] => resCode is " +Integer.toString(resCode));


		try 
		{
			LOG.appendLog("[Output Buffer] => MAC address is [" + ProtocolUtility.getHexString(mac) + "]");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		mOutputBuffer = ProtocolUtility.setProtocolData(UUID, version, hdrLen,
				command, resCode, paylLen, dummy, seq, total, mac, dummy2,
				payLoad);

	}

	private void writeRemoteControlSocketCommandStream() 
	{
		// Any failure, or a null or unconnected socket, ends the session, closes everything and
		// reports right away.
		boolean bResult = true;
		if(mSocket != null)
		{
			LOG.d(TAG, "[write] Socket isConnected : " +mSocket.isConnected());
			
			if(mSocket.isConnected())
			{
				try 
				{
					// Socket sync transfer by In/Out Stream
					mDataOptStream  =new DataOutputStream(new BufferedOutputStream(mSocket.getOutputStream()));
					// Reads mSession, so the caller must set the state before writing.
					prepareOutputBuffByCommandSession();
					LOG.d(TAG, " write stream start");
					
					mDataOptStream.write(mOutputBuffer);
					// Without the flush the packet could stay in the BufferedOutputStream's buffer
					// and never reach the server.
					mDataOptStream.flush();
					
					LOG.d(TAG, " stream  flush end");
				} 
				catch (SocketException e) 
				{
					e.printStackTrace();
					
					LOG.appendLog("  write RCSocket cause SocketException, Session is END! ("+ mSession +")");
					
					mIsSocketException = true;
					
					LOG.appendLog("catch Socket SocketException ,message is " + e.getMessage());
					
					saveSocketExceptionMessage(e.getMessage());
					bResult = false;
				}
				catch(IOException e)
				{
					LOG.appendLog("write RCSocket cause IOException :" + e.toString());
					e.printStackTrace();
					
					mIsIOException = true;
					
					LOG.appendLog("catch Socket IO Exception ,message is " + e.getMessage());
					saveSocketExceptionMessage(e.getMessage());
					bResult = false;
				}
			}
			else
			{
				LOG.e(TAG, "Socket is disconnection ");
				bResult = false;
				mHasSocketBreakWithServer = true;
			}
		}
		else
		{
			LOG.e(TAG, "Socket is null.");
			bResult = false;
			mHasSocketBreakWithServer = true;
		}
	
		if (!bResult)
		{
			LOG.d(TAG, "write RCSocket Result is failed");
			mSession = SOCKET_END_SESSION;
			// Closes first, then reports. When this runs on the connection thread, the END state
			// makes both read loops exit, and the later report in run's finally finds the command
			// already reset.
			closeRemoteControlSocket(false);
			RemoteControlSocketResult();
		}
	}
	
	public void closeRemoteControlSocket(boolean needRefreashRemoteControlCommand)
	{
		// Runs on the connection thread or on the Handler's thread for a timeout. Closing the
		// socket from another thread makes a read blocked there fail with "Socket closed", which
		// ends the session.
		Log.d(TAG, "close RemoteControl Socket start~");
		try 
		{ 
			// Passing true resets the command so a later report finds nothing for it; every call
			// in this class passes false.
			if(needRefreashRemoteControlCommand == true)
			{
				mRemoteControlCommand = SocketCommand.DEFAULT_VALUE;
			}

			// Thread.interrupted() tests and clears the calling thread's interrupt status, not the
			// connection thread's.
			if ( mRemoteControlSocketThread != null && (!Thread.interrupted()))
			{
				Log.d(TAG, "interrupt Thread ");
				mRemoteControlSocketThread.interrupt();
				Log.d(TAG, "interrupt Thread ok!");
			}
			
			// when error cause close Socket, all streams show close
			if(mDataIptStream !=null)
			{
				mDataIptStream.close();
				Log.d(TAG, "data intput Stream close!");
			}
			mDataIptStream = null;
			
			if (mDataOptStream !=null)
			{
				mDataOptStream.close();
				Log.d(TAG, "data outputStream close!");
			}
			mDataOptStream = null;
			if (mByteArrayOutStream !=null)
			{
				mByteArrayOutStream.close();
				Log.d(TAG, "data Output Stream close!");
			}
			mByteArrayOutStream = null;
			
			if (mSocket !=null)
			{
				mSocket.close();
				Log.d(TAG, "Socket close!");
			}
			mSocket = null;
			Log.d(TAG, "close RemoteControl Socket end!");
			
		}
		catch (IOException e) 
		{
			LOG.appendLog("close RemoteControl Socket IOException :" + e.toString());
			e.printStackTrace();
		}

		LOG.appendLog("close RemoteControl Socket!");
	}
	
	private void RemoteControlSocketResult()
	{
		
		LOG.appendLog("  ");
		// Cancels the pending timeout first so a reported session cannot also time out. The checks
		// then run in priority order: disconnect, timeout, socket error, IO error, then the
		// per-command result. Each branch clears its flag or resets the command so a second call
		// does not repeat the report.
		cancelRCSocketTimerThread();
		
		if (mHasSocketBreakWithServer) 
		{
			mHasSocketBreakWithServer = false;
			LOG.appendLog("Command is " + mRemoteControlCommand+". socket is disconnected with server");
			mRemoteControlCommand = SocketCommand.DEFAULT_VALUE;
			
			mDataTransferMgr.resultForAllCommandWithTarget(Defs.SocketAction.DISCONN_WITH_SOCKET_SERVER);
		}
		else if ( mHasSocketTimoutWithServer) 
		{
			mHasSocketTimoutWithServer = false;
			LOG.d(TAG, "Socket 15000 ms Timeout start.");
			LOG.appendLog("Command is " + mRemoteControlCommand+". server did not respond over " +SOCKET_TIMEOUT +" ms");
			mRemoteControlCommand = SocketCommand.DEFAULT_VALUE ;
			
			mDataTransferMgr.resultForAllCommandWithTarget(Defs.SocketAction.SOCKET_SERVER_NO_RESPOND_TIMEOUT);
			
		}
		else if ( mIsSocketException) 
		{
			mIsSocketException = false;
			LOG.appendLog("Command is " + mRemoteControlCommand+". catch Socket SocketException");
			mResultValue = Defs.SocketExAction.EX_SOCKET_EXCEPTION;
								
			mDataTransferMgr.resultForAllCommandWithTarget(mResultValue, mResultMessage);
			mRemoteControlCommand = SocketCommand.DEFAULT_VALUE ;
		}
		else if ( mIsIOException) {
			mIsIOException = false;
			LOG.appendLog("Command is " + mRemoteControlCommand+". catch Socket IOException");
			mResultValue = Defs.SocketExAction.EX_IO_EXCEPTION;
								
			mDataTransferMgr.resultForAllCommandWithTarget(mResultValue, mResultMessage);
			mRemoteControlCommand = SocketCommand.DEFAULT_VALUE ;

		}else 
		{
			// Connect and socket-timeout exceptions only change the value for pairing and link.
			// For other commands mResultValue is whatever parsing stored, or null when no final
			// state was reached, e.g. a refused connection for DISABLE_PROTECT_MODE_PHONE_TO_NB.
			switch(mRemoteControlCommand)
			{
				case SocketCommand.PAIR_WITH_NB:
				{
					LOG.appendLog("[Socket Command is Pair with NB]");
					if (mIsSocketTimeoutException) 
					{ 
						mIsSocketTimeoutException = false;
						mResultValue = Defs.SocketExAction.EX_SOCKET_TIMEOUT_EXCEPTION;
					}
					
					else if(mIsConnectException)
					{ 
						mIsConnectException =false;
						
						mResultValue = Defs.SocketExAction.EX_CONNECT_EXCEPTION;
					}
					
					mDataTransferMgr.resultForPairWithTarget(mResultValue, mResultMessage);
					
					mRemoteControlCommand = SocketCommand.DEFAULT_VALUE;
				}
					break;
				case SocketCommand.LINK_MODE_WITH_NB:
				{
					LOG.appendLog("[Socket Command is Link NB Mode]");
					if (mIsSocketTimeoutException) 
					{ 
						mIsSocketTimeoutException = false;
						mResultValue = Defs.SocketExAction.EX_SOCKET_TIMEOUT_EXCEPTION;
					}
					
					else if(mIsConnectException)
					{ 
						mIsConnectException =false;
						
						mResultValue = Defs.SocketExAction.EX_CONNECT_EXCEPTION;
					}
					
					mDataTransferMgr.resultForLinkModeWithTarget(mResultValue, mResultMessage);
				
					mRemoteControlCommand = SocketCommand.DEFAULT_VALUE;
				}
					break;
					
				case SocketCommand.DISABLE_PROTECT_MODE_PHONE_TO_NB:
				case SocketCommand.DISABLE_PROTECT_MODE_NB_TO_PHONE:
				{
					
					if (mRemoteControlCommand ==SocketCommand.DISABLE_PROTECT_MODE_PHONE_TO_NB)
						LOG.appendLog("[Socket Command is Disable Protect Mode (Phone to NB)]");
					else
						LOG.appendLog("[Socket Command is Disable Protect Mode (NB to Phone)]");
					
					mDataTransferMgr.resultForDisableProtectModeWithTarget(mResultValue);
					
					mRemoteControlCommand = SocketCommand.DEFAULT_VALUE;
				}
					break;
					
				case SocketCommand.ENABLE_ALARM_MODE_PHONE_TO_NB:
				{
					LOG.appendLog("[Socket Command is Enable Alarm Mode (Phone to NB)]");
					
					mDataTransferMgr.resultForEnableAlertModeWithTarget(mResultValue);
					
					mRemoteControlCommand = SocketCommand.DEFAULT_VALUE;
				}
					break;
					
				case SocketCommand.DISABLE_ALARM_MODE_PHONE_TO_NB:
				{
					LOG.appendLog("[Socket Command is Disable Alarm Mode (Phone to NB)]");
					
					mDataTransferMgr.resultForPhoneDisableAlertModeWithTarget(mResultValue);
					
					mRemoteControlCommand = SocketCommand.DEFAULT_VALUE;
				}
					break;
					
				case SocketCommand.DISABLE_ALARM_MODE_NB_TO_PHONE:
				{
					LOG.appendLog("[Socket Command is Disable Alarm Mode (NB to Phone)]");
					
					mDataTransferMgr.resultForNBDisableAlertModeWithTarget(mResultValue);
					
					mRemoteControlCommand = SocketCommand.DEFAULT_VALUE;
				}
					break;
					
				case SocketCommand.ENABLE_PROTECT_MODE_NB_TO_PHONE:
				{
					LOG.appendLog("[Socket Command is Enable Protect Mode (NB to Phone)]");
					
					mDataTransferMgr.resultForEnableProtectModeWithTarget(mResultValue);
					
					mRemoteControlCommand = SocketCommand.DEFAULT_VALUE;
				}
					break;
					
				case SocketCommand.SYSTEM_UNLOCK_NB_TO_PHONE:
				{
					LOG.appendLog("[Socket Command is System Unlock (NB to Phone)]");
					
					mDataTransferMgr.resultForSystemUnlockWithTarget(mResultValue);
					
					mRemoteControlCommand = SocketCommand.DEFAULT_VALUE;
				}
					break;
					
				case SocketCommand.ENABLE_ALARM_MODE_NB_TO_PHONE:
				{
					LOG.appendLog("[Socket Command is Enable Alarm Mode (NB to Phone)]");
					
					mDataTransferMgr.resultForNBEnableAlertModeWithTarget(mResultValue);
					
					mRemoteControlCommand = SocketCommand.DEFAULT_VALUE;
				}
					break;
					
				default:
					LOG.appendLog("no Result!");
					break;
			}	
			
			
		}
		
	}
	
	private Runnable RCSocketTimerThread = new Runnable() { 
		@Override
		public void run()
		{ 
			LOG.d(TAG, "Socket 15000 ms Timeout start.");
			// Setting the timeout flag before closing makes the report say
			// SOCKET_SERVER_NO_RESPOND_TIMEOUT, and the close also wakes the connection thread's
			// blocked read. That thread's own later report then finds the flag already cleared.
			mSocketHandler.removeCallbacks(RCSocketTimerThread);

			mHasSocketTimoutWithServer = true;

			closeRemoteControlSocket(false);
			
			
			RemoteControlSocketResult();
		}
	};
	 
	private void cancelRCSocketTimerThread()
	{
		LOG.d(TAG, "cancel RCSocketTimerThread");
		
		// The flag only decides the log line; removeCallbacks below runs either way.
		if (mCloseSocketThreadTimer)
		{
			LOG.d(TAG, "removeCallback - RCSocketTimerThread");
			mCloseSocketThreadTimer = false;
		}

		mSocketHandler.removeCallbacks(RCSocketTimerThread); // also cancels a timeout that is still pending
	}
	
	private void saveSocketExceptionMessage(String strMsg)
	{
		// Cleared again when a new command or a server-initiated exchange starts, so an old
		// message is not reused.
		LOG.d(TAG, "save Socket Exception Message, message is " +strMsg);
		mResultMessage = strMsg;
	}
}
