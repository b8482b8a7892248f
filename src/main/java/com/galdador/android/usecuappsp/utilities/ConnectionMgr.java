/*
 * Wraps the platform WifiManager and ConnectivityManager to report Wi-Fi state, SSID, RSSI, MAC
 * and IP, to scan and list access points as maps keyed by Defs.MAP_* constants, to add or enable
 * networks, and to hold a Wi-Fi lock. Connectivity info pushed in through updateConnectivity is
 * cached, and getWifiState prefers it over a live query. getConfigedWifiApList reports network ids
 * as strings, and connectWifiAp takes them back as ints.
 */
package com.galdador.android.usecuappsp.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.galdador.android.usecuappsp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All fields are static, so every instance shares them. Constructing another ConnectionMgr
 * replaces the context and manager, and resets the connectivity info for all users.
 */
public class ConnectionMgr {
    private static Context mContext;
    private static WifiManager mWifiManager;
    private static WifiManager.WifiLock mWifiLock;
    private static ConnectivityInfo mConnInfo;
    private static String TAG = "ConnectionMgr";

    public ConnectionMgr(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Each new instance clears the cached connectivity info, so getWifiState falls back to a
        // live query until updateConnectivity runs again.
        mConnInfo = new ConnectivityInfo();
        // The lock is made once and kept, so a lock held through one instance can be released
        // through another.
        if (mWifiLock == null) {
            mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, Defs.WIFI_LOCK_TAG);
            // Without reference counting, one release undoes any number of acquires, and
            // setWifiLock relies on this by acquiring only when the lock is not held.
            mWifiLock.setReferenceCounted(false);        
        }
    }

    /**
     * Plain holder for the last connectivity snapshot: a no-connectivity flag plus the NetworkInfo
     * to use as the current network.
     */
    public class ConnectivityInfo {
        private boolean mIsNoConnectivity;
        private NetworkInfo mCurrNetworkInfo;
        
        public void setNoConnectivity(boolean isNoConnectivity) {
            mIsNoConnectivity = isNoConnectivity;
        }
        
        public boolean isNoConnectivity() {
            return mIsNoConnectivity;
        }
        
        public void setCurrNetworkInfo(NetworkInfo currNetworkInfo) {
            mCurrNetworkInfo = currNetworkInfo;
        }
        
        public NetworkInfo getCurrNetworkInfo() {
            return mCurrNetworkInfo;
        }        
    }
    
    public ConnectivityInfo getConnInfoInstance() {
        return mConnInfo;
    }
    
    public boolean isWifiOn() {
        return mWifiManager.isWifiEnabled();
    }
    
    /**
     * Returns true if Wi-Fi was already enabled or the enable request was accepted. It returns
     * false if no manager exists or the platform refused the request.
     */
    public boolean turnOnWifi() {
        boolean bTurnOnWifi = false;
        if(mWifiManager == null) {                      
            return false;
        }
        bTurnOnWifi = mWifiManager.isWifiEnabled();
        if( !bTurnOnWifi ) {
            bTurnOnWifi = mWifiManager.setWifiEnabled(true);
        }

        if( bTurnOnWifi == true ) {
            return true;
        } else {
            return false;
        }        
    }

    /**
     * The cached NetworkInfo wins when present. If it describes another type, such as mobile data,
     * the result is DISCONNECTED even if Wi-Fi itself is up; only with no cache is Wi-Fi queried
     * directly.
     */
    public NetworkInfo.DetailedState getWifiState() {
        NetworkInfo ni = getCurrNetworkInfo();
        if (ni == null) {
            ConnectivityManager connMgr =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            ni = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        if (ni.getTypeName().equals("WIFI")) {
            String state = ni.getDetailedState().name();
            LOG.d(TAG,"getWifiState - [" + state + "]");
            return ni.getDetailedState();            
        }
        return NetworkInfo.DetailedState.DISCONNECTED;
    }
    
    public String getWifiApSsid() {
        String apSsid = null;
        WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
        if(connectionInfo != null) {
            apSsid = connectionInfo.getSSID();
        }
        return apSsid;
    }
    
    public int getWifiApRssi() {
        // -200 is returned when no connection info is available.
        int rssi = -200;
        WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
        if(connectionInfo != null) {
            rssi = connectionInfo.getRssi();
        }
        return rssi;
    }  
    
    public String getWifiMac(){
        if (mWifiManager == null) {
            return null;
        }
        WifiInfo wifiInf = mWifiManager.getConnectionInfo();
        return wifiInf.getMacAddress();
    }    
    
    public String getIpAddress() {
        if(mWifiManager==null){
            return null;
        }
        else{
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();
            // The int stores the first octet in its lowest byte, so 0x0100A8C0 becomes
            // 192.168.0.1.
            return String.format("%d.%d.%d.%d", 
                                   (ip & 0xff), 
                                   (ip >> 8 & 0xff), 
                                   (ip >> 16 & 0xff), 
                                  (ip >> 24 & 0xff));
        }
    }

    public String getWifiApMac() {
        String macAddress = null;
        if ( mWifiManager != null ) {
            macAddress = mWifiManager.getConnectionInfo().getBSSID(); // current connected macAddress
            return macAddress;
        }
        else {
            return null;
        }
    }
    
    public void startScanWifi() {
        if ( mWifiManager != null ) {
            if ( !mWifiManager.isWifiEnabled() ) {
                turnOnWifi();
            }
            mWifiManager.startScan();
            LOG.d(TAG,"start Scan Wifi");
        }
    }

    /**
     * Returns null when there is no manager, when startScan is refused, or when there are no
     * results. Otherwise each ScanResult becomes one map of SSID, BSSID and a security label.
     */
    public List<Map<String, String>> getWifiApList() {
        if(mWifiManager == null) {                      
            return null;
        }
        if ( !mWifiManager.isWifiEnabled() ) {
            turnOnWifi();
        }
        if( mWifiManager.startScan() != true ) {          
            return null;
        }
        LOG.d(TAG,"getWifiApList(), after startScan()");
        // startScan only requests a scan, so this reads whichever results the platform holds at
        // this moment.
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        List<Map<String,String>> resList = new ArrayList<Map<String,String>>();

        if(scanResults == null) {           
            return null;
        }
        for(ScanResult sResult : scanResults) {                 
            Map<String, String> item = new HashMap<String, String>();
            item.put(Defs.MAP_SSID, sResult.SSID);
            item.put(Defs.MAP_MAC, sResult.BSSID );
            if ( sResult.capabilities != null && sResult.capabilities.length() > 0 ) {
                // A non-empty capabilities string is shown after the localized "secured with"
                // text; open networks get an empty string instead of no entry.
                item.put(Defs.MAP_SECURED, mContext.getString(R.string.secured_with)+" "+sResult.capabilities);
            }
            else {
                item.put(Defs.MAP_SECURED, "");
            }
            resList.add(item);
        }
        return resList;
    }
    
    public List<Map<String, String>> getConfigedWifiApList() {
        if(mWifiManager == null) {
            return null;
        }
        if ( !mWifiManager.isWifiEnabled() ) {
            turnOnWifi();
        }
        // The scan result is ignored here; this list comes from saved configurations, not from the
        // scan.
        mWifiManager.startScan();           
        List<WifiConfiguration> scanResults = mWifiManager.getConfiguredNetworks();
        
        List<Map<String,String>> resList = new ArrayList<Map<String,String>>();
        if(scanResults == null) {
            return null;
        }        
        for (WifiConfiguration sResult : scanResults) {
            Map<String, String> item = new HashMap<String, String>();
            item.put(Defs.MAP_SSID, sResult.SSID);
            item.put(Defs.MAP_MAC, sResult.BSSID );
            // The network id is stored as a string, so callers parse it back before passing it to
            // connectWifiAp.
            item.put(Defs.MAP_NETID, String.valueOf(sResult.networkId) );
            resList.add(item);
        }       
        return resList;
    }
        
    // itemWifiAp holds the "SSID" and "MAC" of the AP to add
    public boolean addWifiAp(HashMap<String, String> itemWifiAp, String password) {  
        int netId;
        WifiConfiguration config = new WifiConfiguration();
        
        config.BSSID = itemWifiAp.get(Defs.MAP_MAC);
        // WifiConfiguration expects a text SSID wrapped in double quotes.
        config.SSID = "\""+itemWifiAp.get(Defs.MAP_SSID)+"\"";
        config.status = WifiConfiguration.Status.ENABLED;
        
        // The network is always set up as WPA-PSK, whatever the access point actually uses.
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        
        // a 64 hex digit key is a raw PSK, anything else is a quoted passphrase
        String regexPattern= "[0-9A-Fa-f]{64}";
        
        if(password.matches(regexPattern) == true)
            config.preSharedKey = password; 
        else
            config.preSharedKey ="\"" + password + "\""; 
        
        netId = mWifiManager.addNetwork(config);
        // Passing true to enableNetwork disables the other saved networks, so the device connects
        // to this one.
        return mWifiManager.enableNetwork(netId, true);
    }

    public boolean connectWifiAp(int netId) {
         LOG.d(TAG,"connect with [" + netId + "] WiFi AP");
        return mWifiManager.enableNetwork(netId, true);
    }    
    
    public void updateConnectivity(ConnectivityInfo connInfo) {
        // The new snapshot replaces the cached one even when it is null, and getWifiState below
        // reads it immediately.
        mConnInfo = connInfo;
        if( connInfo == null ) {
            LOG.d(TAG,"connInfo = null");
        }
        else {
            LOG.d(TAG, "isConn: " + !mConnInfo.isNoConnectivity());
            if ( mConnInfo.getCurrNetworkInfo() != null ) {
                LOG.d(TAG, "Curr Network Type: " + mConnInfo.getCurrNetworkInfo().getTypeName());
                LOG.d(TAG, "isConnectedorConnecting: " + mConnInfo.getCurrNetworkInfo().isConnectedOrConnecting());
                LOG.d(TAG, "is Connected: " + mConnInfo.getCurrNetworkInfo().isConnected());
                LOG.d(TAG, "is Available: " + mConnInfo.getCurrNetworkInfo().isAvailable());
                LOG.d(TAG, "getDetailedState name: " + mConnInfo.getCurrNetworkInfo().getDetailedState().name());
            }
        }   

        // The address and IP are logged only when the state is CONNECTED, since that is when they
        // describe a live link.
        if( getWifiState().equals(NetworkInfo.DetailedState.CONNECTED) ) {
            LOG.d(TAG, "mac addr: " + getWifiApMac() + ", Ip: " + getIpAddress());
        }
    }

    public void setWifiLock(boolean lock) {
        LOG.d(TAG, "setWifiLock(" + lock + ")");
        if (mWifiLock == null) {
            mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, Defs.WIFI_LOCK_TAG);
            mWifiLock.setReferenceCounted(false);
        }
        boolean isHeld = mWifiLock.isHeld();
        // The lock is acquired or released only when its state must change, so repeated calls with
        // the same flag do nothing.
        if (lock && !isHeld) {
            mWifiLock.acquire();
        } else if (isHeld && !lock) {
            mWifiLock.release();
        }
    }
    
    private NetworkInfo getCurrNetworkInfo() {
        return mConnInfo == null ? null : mConnInfo.getCurrNetworkInfo();
    }
}
