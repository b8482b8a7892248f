package com.galdador.android.usecuappsp.utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.android.usecuappsp.R;
import com.galdador.android.usecuappsp.service.USecuAppState;
import com.galdador.android.usecuappsp.ui.MainPageActivity;

import java.util.List;
import java.util.Map;

public class ServiceUtility
{
	public enum MAC_VALIDATION {
		NO_TARGET_MAC,
		NOT_TARGET_MAC,
		TARGET_MAC,
		NO_PAIRED_MAC
	}

	private static final String TAG = "ServiceUtility";

	private static volatile ServiceUtility uniqueInstance = null;
	private static Context mContext;
	private static ConnectionMgr mConnectionMgr;

	private static Vibrator mVibrator;
	private static MediaPlayer mMediaPlayer;
	private static NotificationManager mStatusNotificationMgr;

	private static int mCurrAvgWifiApRssi = -200;
	private static int mInitWifiApRssi = -200;
	private static int mPrevAvgWifiApRssi = -200;
	private static int mRssiCount = 0;
	private static int mRssiSum = 0;
	private static int mMediaVolume = -100;

	private static final int ID_MY_NOTIFICATION = 1;

	// Frequency to get rssi
	private static final int INTERVAL_GET_RSSI = 1000;
	private static final int AVG_RSSI_INTERVAL = 5;

	// Allowed drop from the initial rssi before the signal counts as weak
	private static final int MAX_INIT_DECAY = 30;
	private static final int MAX_BUF_DECAY = 35;

	/**
	 * This handler is bound to the looper of the thread that loads this class. Posted work runs on
	 * that thread.
	 */
	private static final Handler mEventHandler = new Handler();

	private static boolean mIsAlarming = false;
	private static boolean mIsDetectingWifiSignal = false;
	private static boolean mSustainedDecay = false;
	private static boolean mIsAlarmed = false;

	private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener(){
		@Override
		public void onCompletion(MediaPlayer mp){
			// This restart makes the alarm sound loop until stopAlarm() clears mIsAlarming.
			if(mIsAlarming)
				mp.start();
		}
	};

	private MediaPlayer.OnCompletionListener mShortOnCompletionListener = new MediaPlayer.OnCompletionListener(){
		@Override
		public void onCompletion(MediaPlayer mp){
			// The short alarm plays once, and its player is released when playback ends. A full
			// alarm started meanwhile keeps its own player.
			mp.release();
			if(mMediaPlayer == mp){
				mMediaPlayer = null;
			}
		}
	};

	public static ServiceUtility getInstance(Context context)
	{
		// Double-checked locking, which relies on the volatile field. Only the first caller's
		// context is kept; later contexts are ignored.
		if(uniqueInstance == null) {
			synchronized(ServiceUtility.class) {
				if(uniqueInstance == null) {
					uniqueInstance = new ServiceUtility(context);
				}
			}
		}
		return uniqueInstance;
	}

	private ServiceUtility(Context context)
	{
		mContext = context;
		mConnectionMgr = new ConnectionMgr(mContext);
	}

	private View inflateView(int resource)
	{
		LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return li.inflate(resource, null);
	}

	/**
	 * Retrieve a boolean value from the preferences. It's a wrapper method.
	 *
	 * @param key The name of the preference to retrieve.
	 * @param defaultValue Value to return if this preference does not exist.
	 * @return Returns the preference value if it exists, or defValue. Throws ClassCastException if there is a preference with this name that is not a Boolean.
	 */
	public boolean getPrefBoolean(String key, boolean defaultValue)
	{
		// If the preferences object is null, this returns false, not defaultValue.
		boolean bResult = false;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		if(sharedPref != null)
		{
			bResult = sharedPref.getBoolean(key, defaultValue);
			LOG.d(TAG, "get Pref(" + key + ") = " + bResult);
		}
		return bResult;
	}

	/**
	 * Set a boolean value in the preferences. It's a wrapper method.
	 *
	 * @param key The name of the preference to set.
	 * @param value The new value for the preference.
	 */
	public void setPrefBoolean(String key, boolean value)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		if(sharedPref != null)
		{
			SharedPreferences.Editor prefEditor = sharedPref.edit();
			if(prefEditor != null){
				prefEditor.putBoolean(key, value).commit();
			}
		}
	}

	/**
	 * Retrieve a int value from the preferences. It's a wrapper method.
	 *
	 * @param key The name of the preference to retrieve.
	 * @param defaultValue Value to return if this preference does not exist.
	 * @return Returns the preference value if it exists, or defValue. Throws ClassCastException if there is a preference with this name that is not a Integer.
	 */
	public int getPrefInt(String key, int defaultValue)
	{
		// If the preferences object is null, this returns 0, not defaultValue.
		int value = 0;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		if(sharedPref != null)
		{
			value = sharedPref.getInt(key, defaultValue);
			LOG.d(TAG, "get Pref(" + key + ") = " + value);
		}
		return value;
	}

	/**
	 * Set a int value in the preferences. It's a wrapper method.
	 *
	 * @param key The name of the preference to set.
	 * @param value The new value for the preference.
	 */
	public void setPrefInt(String key, int value)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		if(sharedPref != null)
		{
			SharedPreferences.Editor prefEditor = sharedPref.edit();
			if(prefEditor != null){
				prefEditor.putInt(key, value).commit();
			}
		}
	}

	/**
	 * Retrieve a String value from the preferences. It's a wrapper method.
	 *
	 * @param key The name of the preference to retrieve.
	 * @param defaultValue Value to return if this preference does not exist.
	 * @return Returns the preference value if it exists, or defValue. Throws ClassCastException if there is a preference with this name that is not a String.
	 */
	public String getPrefString(String key, String defaultValue)
	{
		// If the preferences object is null, this returns null, not defaultValue.
		String valueString = null;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		if(sharedPref != null)
		{
			valueString = sharedPref.getString(key, defaultValue);
			LOG.d(TAG, "get Pref(" + key + ") = " + valueString);
		}
		return valueString;
	}

	/**
	 * Set a String value in the preferences. It's a wrapper method.
	 *
	 * @param key The name of the preference to set.
	 * @param value The new value for the preference.
	 */
	public void setPrefString(String key, String value)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		if(sharedPref != null)
		{
			SharedPreferences.Editor prefEditor = sharedPref.edit();
			if(prefEditor != null){
				prefEditor.putString(key, value).commit();
			}
		}
	}

	public MAC_VALIDATION getTargetMacValidation()
	{
		MAC_VALIDATION macValidation = MAC_VALIDATION.NO_TARGET_MAC;

		// Get Target MAC
		ConnectionMgr connectionMgr = new ConnectionMgr(mContext);

		// Check WiFi state; If WiFi is off, no need to check further.
		if(!connectionMgr.isWifiOn()){
			macValidation = MAC_VALIDATION.NO_TARGET_MAC;
			LOG.d(TAG, "WiFi is off.");
		}else{
			String wifiApMAC = connectionMgr.getWifiApMac();
			LOG.d(TAG, "The connected AP MAC - [" + wifiApMAC + "]");
			//Check WiFi connection; If WiFi is not connected to an AP, no need to check further.
			if(wifiApMAC == null){
				macValidation = MAC_VALIDATION.NO_TARGET_MAC;
			}else{
				// Get the paired tag MAC
				String pairedTagetMAC = getPrefString(Defs.PREF_PAIRED_MAC, null);
				// NO_PAIRED_MAC is returned only when Wi-Fi is connected and nothing is paired.
				// WiFi off or no connected AP gives NO_TARGET_MAC.
				if(wifiApMAC.equals(pairedTagetMAC)){
					macValidation = MAC_VALIDATION.TARGET_MAC;
				}else{
					if(pairedTagetMAC == null)
						macValidation = MAC_VALIDATION.NO_PAIRED_MAC;
					else
						macValidation = MAC_VALIDATION.NOT_TARGET_MAC;
				}
			}
		}
		return macValidation;
	}

	public void showAlertToast()
	{
		// Posting lets callers on other threads show the toast on the handler's thread.
		mEventHandler.post(updateImageToast);
	}

	public void startGetRssiThread(boolean bResetInitRssi)
	{
		mSustainedDecay = false;
		mIsDetectingWifiSignal = true;
		mCurrAvgWifiApRssi = mConnectionMgr.getWifiApRssi();
		mPrevAvgWifiApRssi = mCurrAvgWifiApRssi;
		mRssiCount++;
		mRssiSum += mCurrAvgWifiApRssi;
		// The baseline is kept across restarts unless a reset is asked for or no baseline exists
		// yet. The sample taken here counts toward the first block, unless it becomes the new
		// baseline.
		if(bResetInitRssi || (mInitWifiApRssi == -200)){
			mInitWifiApRssi = mCurrAvgWifiApRssi;
			mRssiCount = 0;
			mRssiSum = 0;
		}
		LOG.d(TAG, "startGetRssiThread(), first signal = " + mInitWifiApRssi);
		// A baseline of 0 or -200 means no usable signal. In that case polling is never scheduled
		// and isGettingRssi() returns false.
		if((mInitWifiApRssi == 0) || (mInitWifiApRssi == -200)){
		    mIsDetectingWifiSignal = false;
			LOG.d(TAG, "Failed to get initWifiApRssi...");
		}else{
			mEventHandler.postDelayed(getRssiThread, INTERVAL_GET_RSSI);
		}
	}

    public void stopGetRssiThread()
    {
        mIsDetectingWifiSignal = false;
    	// Removing the pending callback ends the polling loop. The baseline is left untouched, so
    	// the next start without a reset compares against it.
    	mEventHandler.removeCallbacks(getRssiThread);
    	mRssiCount = 0;
    	mRssiSum = 0;
    	mIsAlarmed = false;
    }

    public int getWifiApRssi()
    {
    	return mCurrAvgWifiApRssi;
    }

    public boolean isGettingRssi()
    {
    	return mIsDetectingWifiSignal;
    }

    public boolean isWifiSignalWeak()
    {
    	boolean bResult = false;
    	int breakedValue = 0;

    	// While mIsAlarmed is set, the allowed drop widens from 30 to 35, so a signal hovering
    	// near the edge does not flip straight back.
    	if(mIsAlarmed)
    		breakedValue = MAX_BUF_DECAY;
    	else
    		breakedValue = MAX_INIT_DECAY;

    	// The drop is measured from the baseline taken at start, not from the previous average.
    	// Example: baseline -40 and average -71 give a drop of 31, which is over 30, so the signal
    	// counts as weak.
    	if(mInitWifiApRssi - mCurrAvgWifiApRssi > breakedValue)
    		bResult = true;
    	return bResult;
    }

    /**
     * Connect to the last Wi-Fi AP connected to the tag.
     *
     * @return true if a configured network of the paired AP was connected, false otherwise.
     */
    public boolean connectTargetAP()
    {
        boolean bResult = false;
        String SSID = null;

        // Get the paired tag MAC
        String preBSSID = getPrefString(Defs.PREF_PAIRED_MAC, null);
		if(preBSSID == null)
			return bResult;

        /**
		 * Start scan Wi-Fi list.
		 * Get the MAC string connected with the tag from the Wi-Fi list.
		 */
		List<Map<String, String>> scanResults = mConnectionMgr.getWifiApList();
		if(scanResults == null){
			return bResult;
		}

        /**
		 * Find the MAC string same as before ,then get the SSID string.
		 */
		for(Map<String,String> wifiResutl:scanResults)
		{
			LOG.d(TAG, "scanResults BSSID : "+wifiResutl.get(Defs.MAP_MAC));
			if(wifiResutl.get(Defs.MAP_MAC).equals(preBSSID))
			{
				SSID = wifiResutl.get(Defs.MAP_SSID);
				break;
			}
		}

		LOG.d(TAG, "scan Results SSID is "+SSID);
		LOG.d(TAG, "===================================");

		if(SSID == null)
			return bResult;

        /**
		 * Start get configured Wi-Fi ap list.
		 * Get the MAC string connected with the tag.
		 */
		List<Map<String, String>> configs = mConnectionMgr.getConfigedWifiApList();

		if(configs == null){
			return bResult;
		}

		String[] ssidArray;
		int wifiNetID = -1;
		for(Map<String,String> config:configs)
		{
			LOG.d(TAG, "(1) Network Id : "+config.get(Defs.MAP_NETID));
			LOG.d(TAG, "(2) SSID       : "+config.get(Defs.MAP_SSID));
			LOG.d(TAG, "(3) BSSID      : "+config.get(Defs.MAP_MAC));

			 // Strip the quotes around the configured SSID
			 ssidArray = config.get(Defs.MAP_SSID).split("\"");
			 String strSsid = new String();
			 for(int i=0;i<ssidArray.length;i++){
				 if(ssidArray[i].length() > 0)
					 strSsid += ssidArray[i];
			 }

			 LOG.d(TAG, "SSID is "+strSsid);

			 // A configuration matches if it has no BSSID or the paired BSSID, and its SSID equals
			 // the scanned one. Matches are tried in turn until one connects.
			 if((config.get(Defs.MAP_MAC) == null || config.get(Defs.MAP_MAC).equals(preBSSID))
					 && strSsid.length() > 0 && strSsid.equals(SSID)){
				 // This throws NumberFormatException if NETWORK ID is not numeric.
				 wifiNetID = Integer.valueOf(config.get(Defs.MAP_NETID));

				 /**
				  * Try to connect the Wi-Fi ap
				  */
				 bResult = mConnectionMgr.connectWifiAp(wifiNetID);
				 LOG.d(TAG, "connect Wifi AP ["+strSsid+"] result is "+bResult);
				 if(bResult)
					 break;
			 }
			 LOG.d(TAG, ".................End ");
		}
		return bResult;
    }

	public void startAlarm()
	{
		mVibrator = (Vibrator) mContext.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		mMediaPlayer = MediaPlayer.create(mContext, R.raw.alarm);
		mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
		AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		// The music volume is saved here so stopAlarm() can restore it. Then the alarm plays on
		// the music stream at the current ring volume.
		mMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_RING), AudioManager.FLAG_PLAY_SOUND);
		mIsAlarming = true;
		if(mMediaPlayer != null){
			mMediaPlayer.start();
		}
		if(mVibrator != null){
			long[] pattern = {500, 2000};  //0.5sec, 2sec
			// Repeat index 0 loops the pattern of 0.5 s pause and 2 s vibration until cancel() is
			// called.
			mVibrator.vibrate(pattern, 0);
		}
	}

	public void stopAlarm()
	{
		if(mIsAlarming){
			AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			// -100 marks that no volume is saved. It is reset after restoring so the volume is
			// restored only once.
			if(mMediaVolume != -100){
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMediaVolume, AudioManager.FLAG_PLAY_SOUND);
				mMediaVolume = -100;
			}
		}
		// The flag is cleared before the player stops, so the completion listener cannot restart
		// the looping alarm.
		mIsAlarming = false;
		if(mVibrator != null){
			mVibrator.cancel();
			mVibrator = null;
		}
		if(mMediaPlayer != null){
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public boolean isAlarming()
	{
		return mIsAlarming;
	}

	public void startShortAlarm()
	{
		mVibrator = (Vibrator) mContext.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		mMediaPlayer = MediaPlayer.create(mContext, R.raw.alarm_short);
		mMediaPlayer.setOnCompletionListener(mShortOnCompletionListener);
		AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		// The music volume is saved here so stopShortAlarm() can restore it.
		mMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_RING), AudioManager.FLAG_PLAY_SOUND);
		if(mMediaPlayer != null){
			mMediaPlayer.start();
		}
		if(mVibrator != null){
			long[] pattern = {500, 2000};  //0.5sec, 2sec
			// Repeat index 1 still loops until cancel(), restarting at the 2-second vibration.
			mVibrator.vibrate(pattern, 1);
		}

	}

	public void stopShortAlarm()
	{
		AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		if(mMediaVolume != -100){
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMediaVolume, AudioManager.FLAG_PLAY_SOUND);
			mMediaVolume = -100;
		}

		if(mVibrator != null){
			mVibrator.cancel();
			mVibrator = null;
		}
		if(mMediaPlayer != null){
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public void showStatusNotification(USecuAppState.USECU_STATE currState, String infoMsg)
	{
		LOG.d(TAG, "showStatusNotification(), currState :" + currState + " , infoMsg : " + infoMsg);
		int taskBarIconResId = getStatusBarResource(currState.toString());

		// States without an icon show nothing and leave any existing notification in place.
		if (taskBarIconResId != 0) {
			Notification notification = new Notification(taskBarIconResId, infoMsg, System.currentTimeMillis());
			Intent notificationIntent = new Intent(mContext, MainPageActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
			// The notification stays until cancelStatusNotification(). It reuses one ID, so each
			// call replaces the previous one.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.setLatestEventInfo(mContext, mContext.getString(R.string.app_name), infoMsg, contentIntent);

			if (mStatusNotificationMgr == null) {
				mStatusNotificationMgr = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			mStatusNotificationMgr.notify(ID_MY_NOTIFICATION, notification);
			LOG.d(TAG, "(StatusBar) End !!");
		}
	}

	public void cancelStatusNotification(){
		LOG.d(TAG, "cancelStatusNotification()");
		// The manager is created only by showStatusNotification(). Before any notification has
		// been shown, this does nothing.
		if (mStatusNotificationMgr != null) {
			mStatusNotificationMgr.cancel(ID_MY_NOTIFICATION);
		}
	}

	private void showImageToast(int iconId, String infoMsg)
	{
		View view = inflateView(R.layout.image_msg_toast);
		ImageView toastIcon = (ImageView)view.findViewById(R.id.toast_icon);
		toastIcon.setImageResource(iconId);
		TextView tv = (TextView)view.findViewById(R.id.message);
		tv.setText(infoMsg);
		Toast toast = new Toast(mContext);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
		LOG.d(TAG, "showImageToast()");
	}

	private int getStatusBarResource(String currState)
	{
		int resource;

		// States are compared by name. 0 means the state has no status bar icon.
		if (currState.equals(USecuAppState.USECU_STATE.STATE_PROTECTED.toString())) {
			resource = R.drawable.ic_status_protect;
		} else if (currState.equals(USecuAppState.USECU_STATE.STATE_ALERT.toString())) {
			resource = R.drawable.ic_status_alarm;
		} else if (currState.equals(USecuAppState.USECU_STATE.STATE_NBALERT.toString())) {
			resource = R.drawable.ic_status_alarm;
		} else {
			resource = 0;
		}

		return resource;
	}

	private Runnable updateImageToast = new Runnable()
	{
		@Override
		public void run()
		{
			showImageToast(R.drawable.ic_toast_alarm, mContext.getString(R.string.toast_alarm));
		}
	};

	private Runnable getRssiThread = new Runnable()
	{
		@Override
		public void run()
		{
			int currRssi = mConnectionMgr.getWifiApRssi();

			//--- Calculating AVG RSSI --- Start ---//
			mRssiCount++;
			mRssiSum += currRssi;
			// Samples are averaged in blocks of 5 ticks, about 5 seconds. Example: -50, -52, -54,
			// -56, -58 sum to -270, giving an average of -54. The average is replaced only once
			// per block.
			if((mRssiCount!= 0) && (mRssiCount % AVG_RSSI_INTERVAL == 0)){
				mPrevAvgWifiApRssi = mCurrAvgWifiApRssi;
				mCurrAvgWifiApRssi = mRssiSum / AVG_RSSI_INTERVAL;
				mRssiCount = mRssiCount % AVG_RSSI_INTERVAL;
				mRssiSum = 0;
				LOG.d(TAG, "count 5 times, avg rssi = " + mCurrAvgWifiApRssi + ", prev = " + mPrevAvgWifiApRssi);
			}else if(mRssiCount == 0){
				mCurrAvgWifiApRssi = currRssi;
				LOG.d(TAG, "count 0 times, avg rssi = " + mCurrAvgWifiApRssi);
			}
			//--- Calculating AVG RSSI --- End ---//

			if(mCurrAvgWifiApRssi != 0)
			{
				// Check whether currently getting rssi thread
				// should stop or not. When WiFi is disconnected,
				// no need to continue
				if(mCurrAvgWifiApRssi == -200){
					LOG.d(TAG, "getRssiThread(), DISCONNECTED... current signal = " + mCurrAvgWifiApRssi);
					stopGetRssiThread();
					return;
				}else if(isWifiSignalWeak() && !mSustainedDecay)
				{
					LOG.d(TAG, "getRssiThread(), WEAK... current signal = " + mCurrAvgWifiApRssi);
					notifySustainedDecay(true);
				}else if(!isWifiSignalWeak() && mSustainedDecay){
					LOG.d(TAG, "getRssiThread(), BACK TO STRONG... current signal = " + mCurrAvgWifiApRssi);
					notifySustainedDecay(false);
				}
			}

			mEventHandler.postDelayed(this, INTERVAL_GET_RSSI);
		}

		private void notifySustainedDecay(boolean isWeak){
			Intent intent = new Intent();
			intent.setAction(Defs.ACTION_UPDATE_SIGNAL_CHANGE);
			if(isWeak){
				intent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, Defs.StateAction.WIFI_WEAK);
				mSustainedDecay = true;
			}else{
				intent.putExtra(Defs.BUNDLE_NOTIFY_ACTION, Defs.StateAction.WIFI_STRONG);
				mSustainedDecay = false;
			}
			mContext.sendBroadcast(intent);
		}
	};

}
