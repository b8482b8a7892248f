/*
 * Maps an address string to one of the fixed three-part network prefixes below, keeping the last
 * result in a static field that getServerIPNetmask both writes and returns.
 */
package com.galdador.android.usecuappsp.utilities;

public class SocketIPUtility
{
	/**
	 * Holds the prefix last returned by getServerIPNetmask; it is shared by all callers, so each
	 * call overwrites it.
	 */
	private static String mServerIPNetmask;

	public static final String SERVER_IP_TAIL = ".1";
	public static final String SERVER_IP_NETMASK = "192.168.173";
	public static final String SERVER_IP_NETMASK_ICS = "192.168.137";
	public static final String SERVER_IP_NETMASK_INVALID = "169.254.0";

	public static final String TEST_SERVER_IP_NETMASK = "192.168.43";

	public static String getServerIPNetmask(String IPAssignedByServer)
	{
		LOG.d("SocketIPUtility", "getServerIPNetmask(), ip = [" + IPAssignedByServer + "]");
		if(IPAssignedByServer != null && !IPAssignedByServer.equals("")){
			mServerIPNetmask = SERVER_IP_NETMASK_INVALID;
			// The 173 prefix is tested first, so it wins for input holding both.
			if(IPAssignedByServer.contains(SERVER_IP_NETMASK)){
				mServerIPNetmask = new String(SERVER_IP_NETMASK);
				LOG.d("SocketIPUtility", "[173]Server IP netmask = " + mServerIPNetmask);
			}else if(IPAssignedByServer.contains(SERVER_IP_NETMASK_ICS)){
				mServerIPNetmask = new String(SERVER_IP_NETMASK_ICS);
				LOG.d("SocketIPUtility", "[137]Server IP netmask = " + mServerIPNetmask);
			}
		}else{
			mServerIPNetmask = SERVER_IP_NETMASK_INVALID;
		}

		return mServerIPNetmask;
	}

}
