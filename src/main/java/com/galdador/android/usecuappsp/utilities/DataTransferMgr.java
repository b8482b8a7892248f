/*
 * Drives a phone-side remote-control session with a target over a socket, turning each reply into
 * an ACTION_UPDATE_STATE broadcast. pairWithTarget and linkModeWithTarget first check that the
 * device's IP matches the server netmask, then replace the shared RemoteControlSocket with a new
 * one built for that command. The mode methods only change the command of an existing socket. Each
 * resultFor method maps a reply string to a notify action: pairing stores the MAC that
 * isGotMACAddressPass later saves to preferences, linking parses a numeric mode, and the others
 * accept only their exact success marker.
 */
package com.galdador.android.usecuappsp.utilities;

import android.content.Context;
import android.content.Intent;

/**
 * FIXME
 * 
 * 1. remember this class has variable of Context 
 */

public class DataTransferMgr
{
	private static final String TAG = "== DataTransferMgr ==";
	
	private static final String PREFERENCES_DEFAULT_VALUE = "default";
	
	/**
	 * Static, so each new DataTransferMgr replaces the context used by every instance for
	 * broadcasts, ConnectionMgr and sockets.
	 */
	private static Context mContext;
	/**
	 * One socket shared across all instances; every method that opens, closes or reuses it works
	 * on this single reference.
	 */
	private static RemoteControlSocket mRemoteControlSocket;

	/**
	 * Set only by resultForPairWithTarget and cleared at the start of each pairing, so a MAC from
	 * an earlier pairing cannot be saved after a failed one.
	 */
	private static String mServerMACAddress = null;
	/**
	 * Written by verifyServerIpAddress and read by getServerIpAddr, so the server address always
	 * reflects the last IP check; it stays null until a check has run.
	 */
	private String mVerifyServerIpNetmask;
	
	private static ServiceUtility mServiceUtility = null;
	
	/**
	 * While true, isGotMACAddressPass reads both stored preferences back and logs them.
	 */
	private static boolean mIsTestEnable = true;
	
	public DataTransferMgr(Context context)
	{
		mContext = context;
		mServiceUtility = ServiceUtility.getInstance(context);
	}
	
	/**
	 * Pairing closes any old socket only once the IP check passes; on failure the old socket is
	 * left alone.
	 */
	public void pairWithTarget()
	{
		LOG.d(TAG, "pairWithTarget(), start");
		mServerMACAddress = null;
		if(verifyServerIpAddress())
		{
			if(mRemoteControlSocket != null)
				mRemoteControlSocket.closeRemoteControlSocket(true);
			mRemoteControlSocket = null;
			// The socket receives this manager as a reference along with the pairing command.
			mRemoteControlSocket = new RemoteControlSocket(mContext, this, RemoteControlSocket.SocketCommand.PAIR_WITH_NB);
		}
		else
		{
			LOG.d(TAG, "IP error ,pairWithTarget Fail.");
			// PAIRING_IP_FAILED is one of the values resultForPairWithTarget passes through
			// unchanged, so listeners get it as the notify action and a null message.
			resultForPairWithTarget(Defs.SocketAction.PAIRING_IP_FAILED, null);
		}
	}
	
	public void linkModeWithTarget()
	{
		LOG.d(TAG, "linkModeWithTarget(), start");
		// Unlike pairing, the old socket is closed before the IP check, so a failed check leaves
		// no socket and the later mode commands do nothing.
		if(mRemoteControlSocket != null)
		{
			LOG.d(TAG, "closeRemoteControlSocket(), start");
			mRemoteControlSocket.closeRemoteControlSocket(true);
			mRemoteControlSocket = null;
		}
		if(verifyServerIpAddress())
		{
			mRemoteControlSocket = new RemoteControlSocket(mContext, this, RemoteControlSocket.SocketCommand.LINK_MODE_WITH_NB);
		}
		else
		{
			LOG.d(TAG, "IP error ,linkModeWithTarget Fail.");
			resultForLinkModeWithTarget(Defs.SocketAction.LINK_IP_FAILED, null);
		}
			
	}
	
	public void disableProtectModeWithTarget()
	{
		LOG.d(TAG, "disableProtectModeWithTarget(), start");
		// Has no effect when no socket is open; the command is only queued on a socket opened
		// earlier by pairing or linking.
		if(mRemoteControlSocket != null)
		{
			mRemoteControlSocket.setRemoteControlSocketCommand(RemoteControlSocket.SocketCommand.DISABLE_PROTECT_MODE_PHONE_TO_NB);
		}		
	}

	public void enableAlertModeWithTarget()
	{
		LOG.d(TAG, "enableAlertModeWithTarget(), start");
		if(mRemoteControlSocket != null)
		{
			mRemoteControlSocket.setRemoteControlSocketCommand(RemoteControlSocket.SocketCommand.ENABLE_ALARM_MODE_PHONE_TO_NB);
		}		
	}

	public void disableAlertModeWithTarget()
	{
		LOG.d(TAG, "disableAlertModeWithTarget(), start");
		if(mRemoteControlSocket != null)
		{
			mRemoteControlSocket.setRemoteControlSocketCommand(RemoteControlSocket.SocketCommand.DISABLE_ALARM_MODE_PHONE_TO_NB);
		}		
	}
	
	/**
	 * Any non-null value that is not one of the four socket exception markers or PAIRING_IP_FAILED
	 * is taken as the MAC address and reported as PAIRING_END; an exception marker is forwarded as
	 * is, and null becomes PAIRING_FAILED.
	 */
	public void resultForPairWithTarget(String pairValue, String strMsg)
	{
		String intentExtraValue;
		
		if (pairValue != null) 
		{
			if( !pairValue.equals(Defs.SocketExAction.EX_SOCKET_TIMEOUT_EXCEPTION) &&
				!pairValue.equals(Defs.SocketExAction.EX_CONNECT_EXCEPTION) &&
				!pairValue.equals(Defs.SocketExAction.EX_SOCKET_EXCEPTION) &&
				!pairValue.equals(Defs.SocketExAction.EX_IO_EXCEPTION) &&
				!pairValue.equals(Defs.SocketAction.PAIRING_IP_FAILED))
			{
				LOG.appendLog("=> MAC Address Len is :" + pairValue.length());
				mServerMACAddress = pairValue;
				intentExtraValue = Defs.SocketAction.PAIRING_END;
			}
			else
			{
				intentExtraValue = pairValue;
			}
		}
		else
		{
			intentExtraValue = Defs.SocketAction.PAIRING_FAILED;
		}
		LOG.appendLog("  result for pair MAC Address is :" + mServerMACAddress);		
		LOG.appendLog("[result for pair intent Extra Value is : "+ intentExtraValue + "]");		
		LOG.appendLog("---------------------------------------- END");

		if(mRemoteControlSocket != null)
		{
			// The pairing socket is always closed here, with false rather than the true used
			// elsewhere, so every pairing ends its connection whatever the outcome.
			mRemoteControlSocket.closeRemoteControlSocket(false);
			mRemoteControlSocket = null;
		}

		LOG.appendLog("");
		LOG.appendLog("");

		Intent serviceIntent = new Intent();
		serviceIntent.setAction(Defs.ACTION_UPDATE_STATE);
		// The current Wi-Fi state is sent as its enum ordinal, so receivers must map it back
		// through the same enum order.
		serviceIntent.putExtra(Defs.BUNDLE_CONNECTIVITY, (new ConnectionMgr(mContext)).getWifiState().ordinal());
		serviceIntent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, intentExtraValue);
		serviceIntent.putExtra(Defs.BUNDLE_EXCEPTION_MESSAGE, strMsg);
		mContext.sendBroadcast(serviceIntent);
	}
	
	/**
	 * Returns false when no MAC was stored by the last pairing; otherwise it saves the MAC and the
	 * current Wi-Fi AP SSID to preferences as a side effect before returning true.
	 */
	public boolean isGotMACAddressPass()
	{
		boolean isMACok = true;
	
		if(mServerMACAddress == null)
			isMACok = false;
		else
		{
			mServiceUtility.setPrefString(Defs.PREF_PAIRED_MAC, mServerMACAddress);
			mServiceUtility.setPrefString(Defs.PREF_PAIRED_SSID, (new ConnectionMgr(mContext)).getWifiApSsid());
			
			if(mIsTestEnable)
			{
				// PREFERENCES_DEFAULT_VALUE shows up in the log only if the write just made did
				// not take effect.
				String str = mServiceUtility.getPrefString(Defs.PREF_PAIRED_MAC, PREFERENCES_DEFAULT_VALUE);
				LOG.appendLog("  => 1.Test : get preference String :" + str);
				str = mServiceUtility.getPrefString(Defs.PREF_PAIRED_SSID, PREFERENCES_DEFAULT_VALUE);
				LOG.appendLog("  => 2.Test : get Wifi Ap SSID String :" + str);
			}
		}
		LOG.d(TAG, " is Got MAC Address Pass : " + isMACok);
		
		return isMACok;
	}

	/**
	 * Starts from LINK_FAILED and upgrades it only for a recognised numeric mode, so null, text
	 * that is not a number, or an unmatched number all end as LINK_FAILED. Unlike pairing, the
	 * socket stays open for the later mode commands.
	 */
	public void resultForLinkModeWithTarget(String mode, String strMsg)
	{
		LOG.appendLog("  result for link mode is : " + mode);
		String intentExtraValue = Defs.SocketAction.LINK_FAILED;
			
		if (mode != null) 
		{
			if( !mode.equals(Defs.SocketExAction.EX_SOCKET_TIMEOUT_EXCEPTION) &&
				!mode.equals(Defs.SocketExAction.EX_CONNECT_EXCEPTION) &&
				!mode.equals(Defs.SocketExAction.EX_SOCKET_EXCEPTION) &&
				!mode.equals(Defs.SocketExAction.EX_IO_EXCEPTION) &&
				!mode.equals(Defs.SocketAction.LINK_IP_FAILED))
			{
				try
				{
					// The target answers with its current mode as a number
					int intValue = Integer.valueOf(mode);
					// For example, a reply equal to RESULT_FOR_LINK_WITH_NB_PROTECT yields
					// LINK_GOTO_PROTECTED; a number matching none of the three constants falls
					// through and leaves LINK_FAILED.
					if(intValue == RemoteControlSocket.LinkResult.RESULT_FOR_LINK_WITH_NB_NORMAL)
					{
						LOG.appendLog("[link mode is : NB at Normal Mode]");
						intentExtraValue = Defs.SocketAction.LINK_GOTO_DISABLE;
					}
					else if(intValue == RemoteControlSocket.LinkResult.RESULT_FOR_LINK_WITH_NB_PROTECT)
					{
						LOG.appendLog("[link mode is : NB at Protect Mode]");
						intentExtraValue = Defs.SocketAction.LINK_GOTO_PROTECTED;
					}
					else if(intValue == RemoteControlSocket.LinkResult.RESULT_FOR_LINK_WITH_NB_ALARM)
					{
						LOG.appendLog("[link mode is : NB at Alert Mode]");
						intentExtraValue = Defs.SocketAction.LINK_GOTO_ALERT;
					}
				}
				catch(NumberFormatException nfe)
				{
					// A non-numeric reply such as "abc" lands here and keeps the LINK_FAILED
					// default.
					nfe.printStackTrace();
				}
			}
			else
			{
				intentExtraValue = mode;
			}
		}

		LOG.appendLog("---------------------------------------- END");

		LOG.appendLog("  ");

		Intent serviceIntent = new Intent();
		serviceIntent.setAction(Defs.ACTION_UPDATE_STATE);
		serviceIntent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, intentExtraValue);
		serviceIntent.putExtra(Defs.BUNDLE_EXCEPTION_MESSAGE, strMsg);
		mContext.sendBroadcast(serviceIntent);
	}

	/**
	 * Each command result method from here down follows one pattern: only an exact match with the
	 * command's END marker is forwarded, and anything else, null included, becomes that command's
	 * FAILED marker. None of them closes the socket or adds the connectivity or message extras.
	 */
	public void resultForDisableProtectModeWithTarget(String mode)
	{
		LOG.appendLog("[result for disable protect mode is : " + mode + "]");
		String intentExtraValue = Defs.SocketAction.DISABLE_PROTECTED_FAILED;
		if (mode != null) 
		{
			if( mode.equals(Defs.SocketAction.DISABLE_PROTECTED_END) )
				intentExtraValue = mode;
		}
		
		LOG.appendLog("---------------------------------------- END");

		LOG.appendLog("");
		LOG.appendLog("");

		Intent serviceIntent = new Intent();
		serviceIntent.setAction(Defs.ACTION_UPDATE_STATE);
		serviceIntent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, intentExtraValue);
		mContext.sendBroadcast(serviceIntent);
	}

	public void resultForEnableAlertModeWithTarget(String mode)
	{
		LOG.appendLog("[result for enable alert mode is : " + mode + "]");
		String intentExtraValue = Defs.SocketAction.ENABLE_ALERT_FAILED;
		if (mode != null) 
		{
			if( mode.equals(Defs.SocketAction.ENABLE_ALERT_END) )
				intentExtraValue = mode;
		}
		
		LOG.appendLog("---------------------------------------- END");

		LOG.appendLog("");
		LOG.appendLog("");

		Intent serviceIntent = new Intent();
		serviceIntent.setAction(Defs.ACTION_UPDATE_STATE);
		serviceIntent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, intentExtraValue);
		mContext.sendBroadcast(serviceIntent);
	}
	
	public void resultForPhoneDisableAlertModeWithTarget(String mode)
	{
		LOG.appendLog("[result for phone disable alert mode is : " + mode + "]");
		String intentExtraValue = Defs.SocketAction.PHONE_DISABLE_ALERT_FAILED;
		if (mode != null) 
		{
			if( mode.equals(Defs.SocketAction.PHONE_DISABLE_ALERT_END) )
				intentExtraValue = mode;
		}
		
		LOG.appendLog("---------------------------------------- END");

		LOG.appendLog("");
		LOG.appendLog("");

		Intent serviceIntent = new Intent();
		serviceIntent.setAction(Defs.ACTION_UPDATE_STATE);
		serviceIntent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, intentExtraValue);
		mContext.sendBroadcast(serviceIntent);
	}
	
	public void resultForNBDisableAlertModeWithTarget(String mode)
	{
		LOG.appendLog("[result for NB disable alert mode is : " + mode + "]");
		String intentExtraValue = Defs.SocketAction.NB_DISABLE_ALERT_FAILED;
		if (mode != null) 
		{
			if( mode.equals(Defs.SocketAction.NB_DISABLE_ALERT_END) )
				intentExtraValue = mode;
		}
		
		LOG.appendLog("---------------------------------------- END");

		LOG.appendLog("");
		LOG.appendLog("");

		Intent serviceIntent = new Intent();
		serviceIntent.setAction(Defs.ACTION_UPDATE_STATE);
		serviceIntent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, intentExtraValue);
		mContext.sendBroadcast(serviceIntent);
	}
	
	public void resultForEnableProtectModeWithTarget(String mode)
	{
		LOG.appendLog("[result for enable protect mode is : " + mode + "]");
		String intentExtraValue = Defs.SocketAction.NB_ENABLE_PROTECTED_FAILED;
		if (mode != null) 
		{
			if( mode.equals(Defs.SocketAction.NB_ENABLE_PROTECTED_END) )
				intentExtraValue = mode;
		}
		
		LOG.appendLog("---------------------------------------- END");

		LOG.appendLog("");
		LOG.appendLog("");

		Intent serviceIntent = new Intent();
		serviceIntent.setAction(Defs.ACTION_UPDATE_STATE);
		serviceIntent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, intentExtraValue);
		mContext.sendBroadcast(serviceIntent);
	}

	public void resultForSystemUnlockWithTarget(String mode)
	{
		LOG.appendLog("[result for system unlock mode is : " + mode + "]");
		String intentExtraValue = Defs.SocketAction.SYSTEM_UNLOCK_FAILED;
		if (mode != null) 
		{
			if( mode.equals(Defs.SocketAction.SYSTEM_UNLOCK_END) )
				intentExtraValue = mode;
		}
		
		LOG.appendLog("---------------------------------------- END");

		LOG.appendLog("");
		LOG.appendLog("");

		Intent serviceIntent = new Intent();
		serviceIntent.setAction(Defs.ACTION_UPDATE_STATE);
		serviceIntent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, intentExtraValue);
		mContext.sendBroadcast(serviceIntent);
	}
	
	public void resultForNBEnableAlertModeWithTarget(String mode)
	{
		LOG.appendLog("[result for NB enable alert mode is : " + mode + "]");
		String intentExtraValue = Defs.SocketAction.NB_ENABLE_ALARM_FAILED;
		if (mode != null) 
		{
			if( mode.equals(Defs.SocketAction.NB_ENABLE_ALARM_END) )
				intentExtraValue = mode;
		}
		
		LOG.appendLog("---------------------------------------- END");

		LOG.appendLog("");
		LOG.appendLog("");

		Intent serviceIntent = new Intent();
		serviceIntent.setAction(Defs.ACTION_UPDATE_STATE);
		serviceIntent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, intentExtraValue);
		mContext.sendBroadcast(serviceIntent);
	}
	
	/**
	 * Forwards the reply as the notify action without checking it, so a null reply is broadcast as
	 * a null action; the Wi-Fi state ordinal is attached, as in pairing.
	 */
	public void resultForAllCommandWithTarget(String mode)
	{
		LOG.appendLog("[result for all command is : " + mode + "]");
		String intentExtraValue = mode;
		
		Intent serviceIntent = new Intent();
		serviceIntent.setAction(Defs.ACTION_UPDATE_STATE);
		serviceIntent.putExtra(Defs.BUNDLE_CONNECTIVITY, (new ConnectionMgr(mContext)).getWifiState().ordinal());
		serviceIntent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, intentExtraValue);
		mContext.sendBroadcast(serviceIntent);
	}
	
	/**
	 * Same as the one-argument form, with the message also attached as the exception message
	 * extra.
	 */
	public void resultForAllCommandWithTarget(String mode, String strMsg)
	{
		LOG.appendLog("[result for all command is : " + mode + "] ,Message is " + strMsg);
		String intentExtraValue = mode;
		
		Intent serviceIntent = new Intent();
		serviceIntent.setAction(Defs.ACTION_UPDATE_STATE);
		serviceIntent.putExtra(Defs.BUNDLE_CONNECTIVITY, (new ConnectionMgr(mContext)).getWifiState().ordinal());
		serviceIntent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, intentExtraValue);
		serviceIntent.putExtra(Defs.BUNDLE_EXCEPTION_MESSAGE, strMsg);
		mContext.sendBroadcast(serviceIntent);
	}
	
	/**
	 * Closes with true and drops the shared socket, so any later mode command does nothing until
	 * pairing or linking opens a new one.
	 */
	public void disConnectedWithTarget()
	{
		LOG.d(TAG, "disConnected With Target(), start");
		if(mRemoteControlSocket != null)
		{
			mRemoteControlSocket.closeRemoteControlSocket(true);
			mRemoteControlSocket = null;
			LOG.d(TAG, "disconnected! close RemoteControlSocket ok!");
		}
	}
	
	/**
	 * Returns the empty string before any IP check has run or when the last one gave
	 * SERVER_IP_NETMASK_INVALID; otherwise the netmask prefix joined with SERVER_IP_TAIL.
	 */
	public String getServerIpAddr()
	{
		String serverIpAddr = "";
		if(mVerifyServerIpNetmask != null)
		{
			if(!mVerifyServerIpNetmask.equals(SocketIPUtility.SERVER_IP_NETMASK_INVALID))
				serverIpAddr = mVerifyServerIpNetmask + SocketIPUtility.SERVER_IP_TAIL;
		}
		
		// The setting usecu.server.ip, when given, points the socket at another address (tests use 127.0.0.1).
		return System.getProperty("usecu.server.ip", serverIpAddr);
	}
	
	/**
	 * The check passes when the device IP string contains the netmask prefix worked out from that
	 * same IP; the prefix is kept in mVerifyServerIpNetmask either way.
	 */
	private boolean verifyServerIpAddress()
	{
		boolean bVerifyIPsucceed = false;
		
		String strIP = new ConnectionMgr(mContext).getIpAddress();
		mVerifyServerIpNetmask = SocketIPUtility.getServerIPNetmask(strIP);
		if(strIP.contains(mVerifyServerIpNetmask))
			bVerifyIPsucceed = true;
		else
		{
			LOG.e(TAG, "Verify IP Fail , IP is " + strIP);
		}

		return bVerifyIPsucceed;
	}
}
