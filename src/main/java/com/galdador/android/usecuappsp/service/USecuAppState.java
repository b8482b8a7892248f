/*
 * Runs the app's security state machine as a single shared instance. Intents carry an action
 * string and sometimes a Wi-Fi DetailedState ordinal, an exception message or a pair-another flag.
 * handleState sends each one to the handler for the current state (Off, Start, Pairing, Disable,
 * Protected, Quasi-Alert, NB Alert or Alert). Handlers answer with UI broadcasts, socket exchanges
 * through DataTransferMgr, Wi-Fi control through ConnectionMgr, and alarm, notification and MAC
 * checks through ServiceUtility. Each transition goes through updateCurrentState, which applies
 * the side effects tied to that transition. The state and the waiting flags are static fields that
 * every handler and both posted Runnables share.
 */
package com.galdador.android.usecuappsp.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo.DetailedState;
import android.os.Handler;

import com.galdador.android.usecuappsp.R;
import com.galdador.android.usecuappsp.ui.MainPageActivity;
import com.galdador.android.usecuappsp.utilities.ConnectionMgr;
import com.galdador.android.usecuappsp.utilities.DataTransferMgr;
import com.galdador.android.usecuappsp.utilities.Defs;
import com.galdador.android.usecuappsp.utilities.LOG;
import com.galdador.android.usecuappsp.utilities.ServiceUtility;
import com.galdador.android.usecuappsp.utilities.ServiceUtility.MAC_VALIDATION;
import com.galdador.android.usecuappsp.utilities.USecuResult;

import java.util.List;

public class USecuAppState {
	private static final String TAG = "USecuAppState";
	
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully constructed
	 * instance, so another thread never sees a half-built object.
	 */
	private static volatile USecuAppState mUniqueInstance = null;

	/**
	 * The three managers are static but are assigned only in the private constructor, so they stay
	 * null until getInstance runs the first time.
	 */
	private static ServiceUtility mServiceUtility = null;

	private static DataTransferMgr mDataTransferMgr = null;
	
	private static ConnectionMgr mConnectionMgr = null;

	/**
	 * Built when the class is initialized; both delayed Runnables are posted to and removed from
	 * this one Handler, so removeCallbacks in the cancel methods finds them.
	 */
	private static final Handler mHandler = new Handler();
	
	private Context mContext = null;

	/**
	 * Delays in milliseconds for postDelayed: 15000 ms gives a pairing scan 15 s before
	 * stopScanInPairThread may cancel it, and 3000 ms gives a link-click Wi-Fi scan 3 s before
	 * ScanWifiThread connects to the target AP anyway.
	 */
	private static final int SCAN_PAIRING_TIMEOUT = 15000;
	private static final int SCAN_WIFI_TIMEOUT = 3000;

	/**
	 * The state that handleState switches on; only updateCurrentState assigns it after start-up.
	 */
	private static USECU_STATE mCurrSecurityState = USECU_STATE.STATE_OFF;
	/**
	 * Copy for the UI, refreshed at the end of every updateCurrentState; getStateForUI may replace
	 * it with STATE_MUTEALERT, which is never stored in mCurrSecurityState.
	 */
	private static USECU_STATE mStateForUI = mCurrSecurityState;	// for UI to read
	/**
	 * In Alert, set when a relink starts after the connection comes back, so repeated
	 * CONNECTION_RELIVED actions start only one linkModeWithTarget; most Alert failure branches
	 * act only while it is set, and each of them clears it.
	 */
	private static boolean mSyncResultConnRelive = false;
	/**
	 * Set when the target answers LINK_GOTO_DISABLE, and cleared when the state moves to
	 * Protected, Alert or NB Alert.
	 */
	private static boolean mIsTargetNormal = false;
	/**
	 * True while a pairing request waits for Wi-Fi to connect or while pairWithTarget is in
	 * flight; later CONNECTED notifications start pairing while it is set, and lost-Wi-Fi
	 * notifications send the state back to Start or Disable.
	 */
	private static boolean mWaitingConnForPair = false;
	/**
	 * The three flags mark the steps of a link click on an invalid target: Wi-Fi on, then a Wi-Fi
	 * scan, then a connection to the target AP. Each transition clears one flag before it sets the
	 * next, and the resultOfLinkClick methods test them in that order.
	 */
	private static boolean mWaitingForResultOfWifiOn = false;
	private static boolean mWaitingForResultOfScanWifi = false;
	private static boolean mWaitingForResultOfConnTargetAP = false;
	/**
	 * Records that the user asked to link; most failure branches clear it, and entering Protected
	 * passes it to startGetRssiThread and then clears it.
	 */
	private static boolean mClickLinkToProtected = false;
	/**
	 * Check if stopScanInPair Runnable is running for scanning more than 15 sec.
	 * If stopped it is false, otherwise it is true.
	 * */
	private static boolean mIsStopScanRunning = false;
	/**
	 * Check the detailedState of WiFi in Pairing state. Using to execute stop pair action on time.
	 * Handler runs stopScanInPair later than 15 sec. In the same time, the WiFi result may change
	 * and onConnectivitychange is executed. If this condition, we need to stop scanning the WiFi to
	 * execute stopPair action.*/
	private static DetailedState mPairingWifiState = DetailedState.SUSPENDED;

	/**
	 * Only the first caller's context is kept; contexts passed on later calls are ignored because
	 * the instance already exists.
	 */
	public static USecuAppState getInstance(Context context) {
		if (mUniqueInstance == null) {
			synchronized (USecuAppState.class) {
				if (mUniqueInstance == null) {
					mUniqueInstance = new USecuAppState(context);
				}
			}
		}

		return mUniqueInstance;
	}

	/**
	 * The context kept here is used later for broadcasts, startActivity, resource strings and the
	 * system ActivityManager.
	 */
	private USecuAppState(Context context) {
		mContext = context;
		mServiceUtility = ServiceUtility.getInstance(context);

		mDataTransferMgr = new DataTransferMgr(context);
		
		mConnectionMgr = new ConnectionMgr(context);
	}

	/**
	 * Synchronized, so intents are handled one at a time through this entry point. A null intent
	 * returns RESULT_STATE_ERROR with no transition. A handler may change state and call a second
	 * handler in the same call; for example Off with a saved MAC moves to Disable and runs the
	 * ALREADY_PAIRED branch.
	 */
	public synchronized int handleState(Intent intent) {
		int result = USecuResult.RESULT_STATE_FAILED;
		// The enum ids equal declaration order (0 to 8), so byId of the ordinal returns the same
		// constant as mCurrSecurityState.
		USECU_STATE currState = USECU_STATE.byId(mCurrSecurityState.ordinal());

		// bundle
		if (intent == null)
			result = USecuResult.RESULT_STATE_ERROR;
		else {
			String action = intent.getStringExtra(Defs.BUNDLE_NOTIFY_ACTION);
			LOG.d(TAG, "handleState(), state - " + currState.toString()
					+ ", [" + action + "]");

			switch (currState) {
			case STATE_OFF:
				result = handleOffState(action);
				break;
			case STATE_START:
				result = handleStartState(action);
				break;
			case STATE_PAIRING:
				// The sender must put the DetailedState ordinal under BUNDLE_CONNECTIVITY; when
				// the extra is missing, IDLE is used and handlePairingState does nothing with it.
				// An int outside the enum's range throws ArrayIndexOutOfBoundsException.
				DetailedState curConn = DetailedState.values()[intent
						.getIntExtra(
								Defs.BUNDLE_CONNECTIVITY,
								DetailedState.IDLE.ordinal())];

				String exc = 
						intent.getStringExtra(Defs.BUNDLE_EXCEPTION_MESSAGE);
				
				result = handlePairingState(action, curConn, exc);
				break;
			case STATE_DISABLE:
				// Missing extra means false, which handleDisableState reads as an ordinary return
				// from Wi-Fi settings rather than a request to pair another device.
				boolean isPairAnotherNBEvent = intent.getBooleanExtra(Defs.BUNDLE_PAIRING_ANOTHER, false);
				String exception = intent.getStringExtra(Defs.BUNDLE_EXCEPTION_MESSAGE);
				
				result = handleDisableState(action, isPairAnotherNBEvent, exception);
				break;
			case STATE_PROTECTED:
				result = handleProtectedState(action, intent.getStringExtra(Defs.BUNDLE_EXCEPTION_MESSAGE));
				break;
			case STATE_QUASIALERT:
				result = handleQuasiAlertState(action, intent.getStringExtra(Defs.BUNDLE_EXCEPTION_MESSAGE));
				break;	
			case STATE_NBALERT:
				result = handleNBAlertState(action, intent.getStringExtra(Defs.BUNDLE_EXCEPTION_MESSAGE));
				break;
			case STATE_ALERT:
				result = handleAlertState(action, intent.getStringExtra(Defs.BUNDLE_EXCEPTION_MESSAGE));
				break;
			// STATE_MUTEALERT reaches this branch if it is ever stored, since no handler covers
			// it.
			default:
				result = USecuResult.RESULT_STATE_FAILED;
				break;
			}

		}

		return result;
	}

	/**
	 * Returns RESULT_STATE_UPDATED in every case, even when nothing changes. Example: no saved MAC
	 * and an action other than GOTO_START leaves the state at Off and still returns UPDATED.
	 */
	private int handleOffState(String action) {
		int result = USecuResult.RESULT_STATE_UPDATED;

		// A saved paired MAC in preferences is the sole test of being paired.
		boolean isPaired = mServiceUtility.getPrefString(Defs.PREF_PAIRED_MAC, null) != null;
		if (!isPaired) {
			// first in..., User click the start btn
			if (action != null && action.equals(Defs.UIAction.GOTO_START)) {
				LOG.d(TAG, "[OFF] Go to Start state.");
				updateCurrentState(USECU_STATE.STATE_OFF, USECU_STATE.STATE_START);
			}
		} else {
			LOG.d(TAG, "[OFF] Exception, should go to Disable.");
			// With a saved MAC the action is ignored; the state jumps to Disable, and the
			// ALREADY_PAIRED branch then broadcasts ACTION_NOTIFY_DISABLE.
			updateCurrentState(USECU_STATE.STATE_OFF, USECU_STATE.STATE_DISABLE);
			
			handleDisableState(
					Defs.StateAction.ALREADY_PAIRED,
					false, null);
		}

		return result;
	}

	/**
	 * A null action returns ERROR, and any action other than the two handled ones returns FAILED
	 * with no transition.
	 */
	private int handleStartState(String action) {
		int result = USecuResult.RESULT_STATE_FAILED;

		if (action == null) {
			result = USecuResult.RESULT_STATE_ERROR;
		} else {
			if (action.equals(Defs.UIAction.SEL_WARN_CONN_OK)) {
				LOG.d(TAG, "[START] OK to select WiFi AP.");
				// SEL_WARN_CONN_OK enters Pairing without starting any exchange; pairing waits for
				// a later DO_PAIRING or connectivity intent.
				updateCurrentState(USECU_STATE.STATE_START, 
						USECU_STATE.STATE_PAIRING);
				result = USecuResult.RESULT_STATE_UPDATED;
			} else if (action.equals(Defs.UIAction.DO_PAIRING)) {
				LOG.d(TAG, "[START] Do Pairing...");
				updateCurrentState(USECU_STATE.STATE_START, 
						USECU_STATE.STATE_PAIRING);
				
				// Takes the live Wi-Fi state from ConnectionMgr because this intent came from the
				// UI and carries no connectivity extra.
				handlePairingState(Defs.StateAction.DO_PAIRING, 
						mConnectionMgr.getWifiState(), null);
				
				result = USecuResult.RESULT_STATE_UPDATED;
			}
		}

		return result;
	}
	
	/**
	 * Branches on the Wi-Fi state first and then on the action. DISCONNECTED, FAILED and SUSPENDED
	 * count as lost; CONNECTED lets socket results and pairing starts through; CONNECTING,
	 * OBTAINING_IPADDR, SCANNING and AUTHENTICATING count as in progress. Any other state, such as
	 * IDLE or DISCONNECTING, leaves everything as it is and returns RESULT_STATE_OK.
	 */
	private int handlePairingState(String action, 
			DetailedState wifiState, String exception) {
		int result = USecuResult.RESULT_STATE_OK;
		
		LOG.d(TAG, "[PAIRING] connectivity update == " + wifiState.toString());

		// Wifi ap changed
		if (wifiState.equals(DetailedState.DISCONNECTED)
				|| wifiState.equals(DetailedState.FAILED)
				|| wifiState.equals(DetailedState.SUSPENDED)) {

			result = USecuResult.RESULT_STATE_UPDATED;
			
			// Action: do pairing, but wifi disconnected
			if ((action != null && action.equals(Defs.UIAction.DO_PAIRING))
					|| (action != null &&
							action.equals(Defs.StateAction.CONN_STATE_NOTIFY))
							|| mWaitingConnForPair) {
			
				LOG.d(TAG, "[PAIRING] Action: " + action + ", mWaitingConnForPair = " + mWaitingConnForPair);
				mWaitingConnForPair = false;
				// notify UI for IDLE
				DataPair[] param = new DataPair[1];
				param[0] = new DataPair();
				param[0].setKey("Bundle: notify Wifi connectivity");
				// Receivers read the Wi-Fi state as an int ordinal under this literal key.
				param[0].setValue(DataPair.TYPE_INT, wifiState.ordinal());

				stateBroadcastWithData(Defs.PairingNotify.ACTION_NOTIFY_NO_WIFI_CONN, param);
				
				// if connection changed, need to revise to new state
				updatePairingState();
			}
		} else if (wifiState.equals(DetailedState.CONNECTED)) {

			LOG.d(TAG, "[PAIRING] Wifi is CONNECTED.");
			
			result = USecuResult.RESULT_STATE_UPDATED;
			
			// Holds a single slot that stays null when there is no exception text;
			// stateBroadcastWithData skips null items, so those broadcasts carry no extras.
			DataPair[] param = new DataPair[1];
			
			if (exception != null) {
				LOG.d(TAG, "[PAIRING] errMsg - [" + exception + "]");
				
				param[0] = new DataPair();
				param[0].setKey(Defs.BUNDLE_EXCEPTION_MESSAGE);
				param[0].setValue(DataPair.TYPE_STRING, exception);
			}
			
			if (action != null && action.equals(
					Defs.SocketAction.PAIRING_END)) {
				// The MAC check decides the outcome: pass broadcasts MAC_SAVED and then, through
				// the ALREADY_PAIRED branch, DISABLE in that order; fail reports an invalid MAC
				// and leaves Pairing.
				if (mDataTransferMgr.isGotMACAddressPass()) {
					LOG.d(TAG, "[PAIRING] Target MAC is saved, enter Disable");
					
					mWaitingConnForPair = false;
					
					stateBroadcast(Defs.PairingNotify.ACTION_NOTIFY_MAC_SAVED);

					updateCurrentState(USECU_STATE.STATE_PAIRING, USECU_STATE.STATE_DISABLE);

					handleDisableState(
							Defs.StateAction.ALREADY_PAIRED,
							false, null);
				} else {
					LOG.d(TAG, "[PAIRING] Invalid MAC, back to Start");
					
					stateBroadcast(Defs.PairingNotify.ACTION_NOTIFY_INVALID_MAC);
					
					updatePairingState();
				}
			} else if (action != null 
					&& action.equals(Defs.SocketExAction.EX_SOCKET_TIMEOUT_EXCEPTION)) {
				LOG.d(TAG, "[PAIRING] Socket timeout disconnected.");
				
				stateBroadcastWithData(
						Defs.PairingNotify.ACTION_NOTIFY_EX_SOCKET_TIMEOUT, param);
				
				updatePairingState();				
			} else if (action != null 
					&& action.equals(Defs.SocketExAction.EX_CONNECT_EXCEPTION)) {
				LOG.d(TAG, "[PAIRING] Socket connection cannot be established.");
				
				stateBroadcastWithData(
						Defs.PairingNotify.ACTION_NOTIFY_EX_CONNECT, param);
				
				updatePairingState();				
			} else if (action != null 
					&& action.equals(Defs.SocketExAction.EX_SOCKET_EXCEPTION)) {
				LOG.d(TAG, "[PAIRING] " +
						"Socket thrown exception during socket creation or setting options");
				// Wifi can not correctly connect to AP when had valid connection info.
				if (exception.contains(Defs.SOCKET_EX_NO_ROUTE_TO_HOST)) {
					
					stateBroadcastWithData(Defs.MainPageNotify.ACTION_NOTIFY_WIFI_FAILED, param);
					
				} else {
					
					stateBroadcastWithData(
							Defs.PairingNotify.ACTION_NOTIFY_EX_SOCKET, param);
				}
				
				updatePairingState();	
			} else if (action != null 
					&& action.equals(Defs.SocketExAction.EX_IO_EXCEPTION)) {
				LOG.d(TAG, "[PAIRING] Socket thrown IO exception.");
				
				stateBroadcastWithData(
						Defs.PairingNotify.ACTION_NOTIFY_INVALID_MAC, param);
				
				updatePairingState();				
			} else if (action != null 
					&& action.equals(Defs.SocketAction.PAIRING_IP_FAILED)) {
				LOG.d(TAG, "[PAIRING] Protocol response verify IP error.");
				
				stateBroadcast(Defs.PairingNotify.ACTION_NOTIFY_INVALID_MAC);
				
				updatePairingState();				
			} else if (action != null 
					&& action.equals(Defs.SocketAction.PAIRING_FAILED)) {
				LOG.d(TAG, "[PAIRING] Protocol response Pairing failed.");
				
				stateBroadcast(Defs.PairingNotify.ACTION_NOTIFY_INVALID_MAC);
				
				updatePairingState();				
			} else if (action != null 
					&& action.equals(Defs.SocketAction.DISCONN_WITH_SOCKET_SERVER)) {
				LOG.d(TAG, "[PAIRING] Protocol response was disconnected with socket server.");

				stateBroadcast(Defs.PairingNotify.ACTION_NOTIFY_INVALID_MAC);
				
				updatePairingState();
			} else if (action != null 
					&& action.equals(Defs.SocketAction.SOCKET_SERVER_NO_RESPOND_TIMEOUT)) {
				LOG.d(TAG, "[PAIRING] Protocol response Timeout arrived.");
				
				stateBroadcast(Defs.PairingNotify.ACTION_NOTIFY_INVALID_MAC);
				
				updatePairingState();
			} else if ((action != null && action.equals(Defs.UIAction.DO_PAIRING))
					|| (action != null && action.equals(Defs.StateAction.DO_PAIRING))
					|| mWaitingConnForPair) {
				LOG.d(TAG, "[PAIRING] Pairing...");
				
				mWaitingConnForPair = true;
				
				mDataTransferMgr.pairWithTarget();
				
				// The only branch in the CONNECTED group that returns OK; the others, including an
				// unmatched action, return UPDATED.
				result = USecuResult.RESULT_STATE_OK;
			}
		} else if (wifiState.equals(DetailedState.CONNECTING)
				|| wifiState.equals(DetailedState.OBTAINING_IPADDR)
				|| wifiState.equals(DetailedState.SCANNING)
				|| wifiState.equals(DetailedState.AUTHENTICATING)) {
			result = USecuResult.RESULT_STATE_UPDATED;
			
			// Only a pairing request is recorded here; other actions while Wi-Fi is still in
			// progress return UPDATED and wait for the next connectivity change.
			if ((action != null && action.equals(Defs.UIAction.DO_PAIRING)) ||
					(action != null && action.equals(Defs.StateAction.DO_PAIRING))) {
				LOG.d(TAG, "[PAIRING] Wifi is connecting, wait for pairing...");
				
				mWaitingConnForPair = true;
				
				// Only scanning is counted. If scanning lasts longer than the timeout,
				// the pair action is cancelled.
				if (wifiState.equals(DetailedState.SCANNING)) {
					// mIsStopScanRunning is true only while stopScanInPairThread.run executes, so
					// a DO_PAIRING handled at any other time posts a new timer; the first run
					// removes any copies still queued.
					if (!mIsStopScanRunning) {
						LOG.d(TAG, "start count 20sec...");
						mPairingWifiState = wifiState;
						mHandler.postDelayed(stopScanInPairThread, SCAN_PAIRING_TIMEOUT);
					}
				} else if (mIsStopScanRunning) {
					LOG.d(TAG, "Connecting but not scanning, counting thread is stop.");
					cancelStopScanInPairThread();
				} 
				
				result = USecuResult.RESULT_STATE_OK;
			} else if (action != null && action.equals(Defs.StateAction.STOP_PAIRING)) {
				LOG.d(TAG, "[PAIRING] Scanning count timeout, stop pairing.");
				
				if (mIsStopScanRunning && mWaitingConnForPair) {
					LOG.d(TAG, "mIsStopScanRunnign && mWaitingConnForPair; goto the previous state.");
					
					mWaitingConnForPair = false;
					// Resetting the recorded state to SUSPENDED means a later run of
					// stopScanInPairThread can only match if Wi-Fi itself reports SUSPENDED.
					mPairingWifiState = DetailedState.SUSPENDED;
					
					stateBroadcast(Defs.PairingNotify.ACTION_NOTIFY_NO_WIFI_CONN);
					
					updatePairingState();
				}				
			}
		}
		
		return result;
	}

	/**
	 * Handles the idle paired state. Connectivity actions (CONN_CHANGE_*, WIFI_SCAN_RESULT,
	 * WIFI_STATE_CHANGE_ON) move the link-click waits forward; socket results move to Protected or
	 * NB Alert or report errors; UI clicks start a link or pairing. An unmatched or null action
	 * returns UPDATED with no effect.
	 */
	private int handleDisableState(String action, 
			boolean isPairAnotherNBEvent, String exception) {
		int result = USecuResult.RESULT_STATE_UPDATED;
		
		DataPair[] params = new DataPair[1];
		
		if (exception != null) {
			LOG.d(TAG, "[DISABLE] errMsg - [" + exception + "]");
			
			params[0] = new DataPair();
			params[0].setKey(Defs.BUNDLE_EXCEPTION_MESSAGE);
			params[0].setValue(DataPair.TYPE_STRING, exception);
		}
		
		if (action != null && action.equals(Defs.StateAction.CONN_CHANGE_CONNECTED)) {
			LOG.d(TAG, "[DISABLE] connected notify from service...");

			result = USecuResult.RESULT_STATE_OK;
			
			// Four results appear in this file: TARGET_MAC, NOT_TARGET_MAC, NO_TARGET_MAC and
			// NO_PAIRED_MAC. NO_PAIRED_MAC has no case here, so it returns OK with no effect.
			MAC_VALIDATION isValidMAC = mServiceUtility.getTargetMacValidation();
			// connected to invalid MAC !!
			if (isValidMAC.equals(MAC_VALIDATION.NOT_TARGET_MAC)) {
				// Priority order on a wrong network: a pending pairing goes first, then the
				// link-click wait chain, then a plain link click, which only reports the invalid
				// MAC.
				if (mWaitingConnForPair) {
					LOG.d(TAG, "[DISABLE] connected, wait for pairing... do pairWithTarget()");
					
					// This is where a DO_PAIRING that came from Wi-Fi settings while still
					// connecting finally moves to Pairing.
					updateCurrentState(USECU_STATE.STATE_DISABLE, USECU_STATE.STATE_PAIRING);

					mDataTransferMgr.pairWithTarget();
		
					result = USecuResult.RESULT_STATE_UPDATED;
				} else if (mWaitingForResultOfWifiOn
						|| mWaitingForResultOfScanWifi
						|| mWaitingForResultOfConnTargetAP) {
					LOG.d(TAG, "[DISABLE] invalid target MAC, resultOfLinkClickOnConnInvalidTarget()");
					
					resultOfLinkClickOnConnInvalidTarget();
				} else if (mClickLinkToProtected) {
					LOG.d(TAG, "[DISABLE] invalid target MAC");
					
					stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_INVALID_MAC);
					
					mClickLinkToProtected = false;
				}
			} else if (isValidMAC.equals(MAC_VALIDATION.NO_TARGET_MAC)) {
				LOG.d(TAG, "[DISABLE] disconnect with any wifi AP.");
				
				stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_NO_WIFI_CONN);
				
				mClickLinkToProtected = false;
				
				result = USecuResult.RESULT_STATE_FAILED;
			} else if (isValidMAC.equals(MAC_VALIDATION.TARGET_MAC)) {
				LOG.d(TAG, "[DISABLE] valid MAC.");
				
				// connected to valid MAC!
				if (mWaitingForResultOfWifiOn
						|| mWaitingForResultOfScanWifi
						|| mWaitingForResultOfConnTargetAP) {
					
					resultOfLinkClickOnConnValidTarget();
				}
			}
		} else if (action != null && action.equals(Defs.StateAction.CONN_CHANGE_DISCONNECTED)) {
			LOG.d(TAG, "[DISABLE] disconnected notify from service...");

			result = USecuResult.RESULT_STATE_IGNORE;
			
			// disconnected with AP!!
			if (mWaitingForResultOfWifiOn
					|| mWaitingForResultOfScanWifi
					|| mWaitingForResultOfConnTargetAP) {
				
				resultOfLinkClickOnDisConnValidTarget();
				
				result = USecuResult.RESULT_STATE_OK;
			}
		} else if (action != null && action.equals(Defs.StateAction.CONN_CHANGE_CONNECTING)) {
			LOG.d(TAG, "[DISABLE] Connecting... wait~");

			result = USecuResult.RESULT_STATE_IGNORE;
		} else if (action != null && action.equals(Defs.StateAction.WIFI_SCAN_RESULT)) {
			LOG.d(TAG, "[DISABLE] scan wifi has result");
			
			result = USecuResult.RESULT_STATE_IGNORE;
			
			// scan wifi done, try to connect with target NB
			if (mWaitingForResultOfScanWifi) {
				
				LOG.d(TAG, "[DISABLE] mWaitingForResultOfScanWifi = true, start to connect to NB's WiFi hotspot.");
				
				mWaitingForResultOfScanWifi = false;
				// The scan result came before the 3 s fallback, so the timer is removed to keep
				// ScanWifiThread from calling connectTargetAP a second time. Both paths clear
				// mWaitingForResultOfScanWifi first, so whichever runs first wins.
				cancelScanWifiThread();
				
				// notify UI, and connect to target
				stateBroadcast(Defs.ProgressMsgNotify.ACTION_NOTIFY_WAIT_CONN_TARGET_RESULT);

				// connect target AP
				if (mServiceUtility.connectTargetAP()) {
					LOG.d(TAG, "OK to connect to NB's WiFi hotspot, wait for it's connected.");
					
					mWaitingForResultOfConnTargetAP = true;
				} else {
					LOG.d(TAG, "[DISABLE] Failed to connectTargetAP().");
					
					// failed to connect target AP!														
					stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_NO_WIFI_CONN);
					
					mClickLinkToProtected = false;
				}
				
				result = USecuResult.RESULT_STATE_OK;
			}
		} else if (action != null && action.equals(Defs.StateAction.WIFI_STATE_CHANGE_ON)) {
			LOG.d(TAG, "[DISABLE] wifi state change on !!");
			
			result = USecuResult.RESULT_STATE_IGNORE;
			
			// wifi on			
			if (mWaitingForResultOfWifiOn) {
				LOG.d(TAG, "[DISABLE] Link click result: wifi state change on , start scan Wifi...");
				
				mWaitingForResultOfWifiOn = false;
				
				stateBroadcast(Defs.ProgressMsgNotify.ACTION_NOTIFY_WAIT_SCANRESULT);
				// The flag and the fallback timer are set before the scan starts, so a scan that
				// never reports still moves on to connectTargetAP after 3 s.
				mWaitingForResultOfScanWifi = true;
				mHandler.postDelayed(ScanWifiThread, SCAN_WIFI_TIMEOUT);
				mConnectionMgr.startScanWifi();
								
				result = USecuResult.RESULT_STATE_OK;
			}
		} else if (action != null && action.equals(
				Defs.SocketAction.LINK_GOTO_PROTECTED)) {
			LOG.d(TAG, "[DISABLE] Protocol response enter Protected.");
			
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_PROTECTED);
			// update state
			updateCurrentState(USECU_STATE.STATE_DISABLE,
					USECU_STATE.STATE_PROTECTED);

			result = USecuResult.RESULT_STATE_UPDATED;
		} else if (action != null && action.equals(
				Defs.SocketAction.LINK_GOTO_ALERT)) {
			LOG.d(TAG, "[DISABLE] Protocol response enter Alert.");
			
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_NBALERT);
			// update state
			updateCurrentState(USECU_STATE.STATE_DISABLE,
					USECU_STATE.STATE_NBALERT);

			result = USecuResult.RESULT_STATE_UPDATED;
		} else if (action != null && action.equals(
				Defs.SocketAction.LINK_GOTO_DISABLE)) {
			LOG.d(TAG, "[DISABLE] Protocol response NB in normal.");

			// The target reports normal; the state stays Disable and returns OK.
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_NB_NORMAL);
			
			// (for fit feature, notify UI device is in normal)
			result = USecuResult.RESULT_STATE_OK;
			mClickLinkToProtected = false;				
			// for not blinking led.
			mIsTargetNormal = true;
		} else if (action != null 
				&& action.equals(Defs.SocketAction.NB_ENABLE_PROTECTED_END)) {
			LOG.d(TAG, "[DISABLE] Protocol response NB send enter Protected.");
			
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_PROTECTED);
			// update state
			updateCurrentState(USECU_STATE.STATE_DISABLE,
					USECU_STATE.STATE_PROTECTED);
			
			result = USecuResult.RESULT_STATE_UPDATED;
		} else if (action != null 
				&& action.equals(Defs.SocketAction.NB_ENABLE_ALARM_END)) {
			LOG.d(TAG, "[DISABLE] Protocol request from NB to enable Alarm end.");

			// update state					
			setNBReqAlertAction();	

			result = USecuResult.RESULT_STATE_UPDATED;
		} else if (action != null 
				&& action.equals(Defs.SocketExAction.EX_SOCKET_TIMEOUT_EXCEPTION)) {
			LOG.d(TAG, "[DISABLE] Protocol response connection failed.");

			stateBroadcastWithData(Defs.MainPageNotify.ACTION_NOTIFY_EX_SOCKET_TIMEOUT, params);
			mClickLinkToProtected = false;
			result = USecuResult.RESULT_STATE_ERROR;
		} else if (action != null 
				&& action.equals(Defs.SocketExAction.EX_CONNECT_EXCEPTION)) {
			LOG.d(TAG, "[DISABLE] Socket connection cannot be established.");

			stateBroadcastWithData(Defs.MainPageNotify.ACTION_NOTIFY_EX_CONNECT, params);
			mClickLinkToProtected = false;
			result = USecuResult.RESULT_STATE_ERROR;
		} else if (action != null 
				&& action.equals(Defs.SocketExAction.EX_SOCKET_EXCEPTION)) {
			LOG.d(TAG, "[DISABLE] Socket thrown exception during socket creation or setting options");
			
			// Wifi can not correctly connect to AP when had valid connection info.
			if (exception.contains(Defs.SOCKET_EX_NO_ROUTE_TO_HOST)) {
				
				stateBroadcastWithData(Defs.MainPageNotify.ACTION_NOTIFY_WIFI_FAILED, params);
				
			} else {
				stateBroadcastWithData(Defs.MainPageNotify.ACTION_NOTIFY_EX_SOCKET, params);
			}
			
			mClickLinkToProtected = false;
			result = USecuResult.RESULT_STATE_ERROR;
		} else if (action != null 
				&& action.equals(Defs.SocketExAction.EX_IO_EXCEPTION)) {
			LOG.d(TAG, "[DISABLE] Socket thrown IO exception.");

			stateBroadcastWithData(Defs.MainPageNotify.ACTION_NOTIFY_SYNC_FAILED, params);
			mClickLinkToProtected = false;
			result = USecuResult.RESULT_STATE_ERROR;
		} else if (action != null 
				&& action.equals(Defs.SocketAction.LINK_IP_FAILED)) {
			LOG.d(TAG, "[DISABLE] Protocol response verify IP error.");
			
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_SYNC_FAILED);
			mClickLinkToProtected = false;
			result = USecuResult.RESULT_STATE_ERROR;
		} else if (action != null 
				&& action.equals(Defs.SocketAction.LINK_FAILED)) {
			LOG.d(TAG, "[DISABLE] Protocol response socket error.");
			
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_SYNC_FAILED);
			mClickLinkToProtected = false;
			result = USecuResult.RESULT_STATE_ERROR;
		} else if (action != null 
				&& action.equals(Defs.SocketAction.NB_ENABLE_PROTECTED_FAILED)) {
			LOG.d(TAG, "[DISABLE] Protocol response NB send Protected failed.");
			
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_FAILED);
			
			result = USecuResult.RESULT_STATE_FAILED;
		} else if (action != null 
				&& action.equals(Defs.SocketAction.NB_ENABLE_ALARM_FAILED)) {
			LOG.d(TAG, "[DISABLE] Protocol request from NB to enable Alarm failed.");
			
			result = USecuResult.RESULT_STATE_FAILED;
		} else if (action != null 
				&& action.equals(Defs.SocketAction.DISCONN_WITH_SOCKET_SERVER)) {
			LOG.d(TAG, "[DISABLE] Protocol response was disconnected with socket server.");

			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_DISCONN);
			
			result = USecuResult.RESULT_STATE_FAILED;
		} else if (action != null 
				&& action.equals(Defs.SocketAction.SOCKET_SERVER_NO_RESPOND_TIMEOUT)) {
			LOG.d(TAG, "[DISABLE] Protocol response Timeout arrived.");
			
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_NO_RESPONSE);
			mClickLinkToProtected = false;
			result = USecuResult.RESULT_STATE_FAILED;			
		} else if (action != null 
				&& action.equals(Defs.UIAction.CLICK_ENABLE_PROTECT)) {
			LOG.d(TAG, "[DISABLE] Click to link");

			result = USecuResult.RESULT_STATE_OK;
			mClickLinkToProtected = true;

			boolean isOn = mConnectionMgr.turnOnWifi();

			if (!isOn) {
				LOG.d(TAG, "[DISABLE] Notify turn on Wifi failed.");
				
				result = USecuResult.RESULT_STATE_OK;
				
				// failed to turn on AP!
				stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_NO_WIFI_CONN);
				
				mClickLinkToProtected = false;
			} else {
				// valid target
				if (mServiceUtility.getTargetMacValidation() == MAC_VALIDATION.TARGET_MAC) {
					LOG.d(TAG, "[DISABLE] Valid target, Start protocol linkModeWithTarget()");
					
					mDataTransferMgr.linkModeWithTarget();
		
					result = USecuResult.RESULT_STATE_OK;
				} else {
					stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_INVALID_MAC);
					
					mClickLinkToProtected = false;
				}
			}
			
			return result;
		} else if (action != null 
				&& action.equals(Defs.UIAction.CLICK_LINK_INVALID_MAC)) {
			LOG.d(TAG, "[DISABLE] Click to link but invalid target, look for right target");

			result = USecuResult.RESULT_STATE_UPDATED;
			
			mClickLinkToProtected = true;

			// check Wifi connection
			if (mConnectionMgr.isWifiOn()) {
				LOG.d(TAG, "[DISABLE] Link click result: WIFI is on , start scan Wifi...");
				
				stateBroadcast(Defs.ProgressMsgNotify.ACTION_NOTIFY_WAIT_SCANRESULT);
				
				mWaitingForResultOfScanWifi = true;
				mHandler.postDelayed(ScanWifiThread, SCAN_WIFI_TIMEOUT);
				
				mConnectionMgr.startScanWifi();
				
				result = USecuResult.RESULT_STATE_OK;
			} else {			
				// turn on Wifi
				stateBroadcast(Defs.ProgressMsgNotify.ACTION_NOTIFY_TURNON_WIFI);
				
				if (!mConnectionMgr.turnOnWifi()) {
					LOG.d(TAG, "[DISABLE] Notify turn on Wifi failed.");
					
					// failed to turn on AP!
					stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_NO_WIFI_CONN);
					
					mClickLinkToProtected = false;
					// turnOnWifi returning false ends the click at once, so no waiting flag is
					// left set.
					result = USecuResult.RESULT_STATE_FAILED;
				} else {
					LOG.d(TAG, "[DISABLE] Link click result: turn on Wifi , wait...");
					stateBroadcast(Defs.ProgressMsgNotify.ACTION_NOTIFY_WAIT_TURNON_WIFI_STATE);
					
					// The chain continues when WIFI_STATE_CHANGE_ON arrives.
					mWaitingForResultOfWifiOn = true;
					result = USecuResult.RESULT_STATE_OK;
				}
			}
		} else if (action != null 
				&& action.equals(Defs.UIAction.DO_PAIRING)) {
			
			LOG.d(TAG, "[DISABLE] Back from Wifi Settings.");
			
			result = USecuResult.RESULT_STATE_OK;
			
			// notify UI Wifi connectivity
			DetailedState curConn = mConnectionMgr.getWifiState();

			// Connecting or compliting or authenticating or obtaining IP address. MUST wait for it.
			if (curConn.equals(DetailedState.CONNECTING)
					|| curConn.equals(DetailedState.OBTAINING_IPADDR)
					|| curConn.equals(DetailedState.SCANNING)
					|| curConn.equals(DetailedState.AUTHENTICATING)) {
				
				// go to Pairing, wait for connection changed
				mWaitingConnForPair = true;
				
				LOG.d(TAG, "[DISABLE] Connecting... wait for connection notify~ ");

			} else if (curConn.equals(DetailedState.DISCONNECTED)
					|| curConn.equals(DetailedState.DISCONNECTING)
					|| curConn.equals(DetailedState.FAILED)) {
				LOG.d(TAG, "[DISABLE] Disconnected. notify UI ");
				
				stateBroadcast(Defs.PairingNotify.ACTION_NOTIFY_NO_WIFI_CONN);
				
			} else if (curConn.equals(DetailedState.CONNECTED)) {
				LOG.d(TAG, "[DISABLE] Connected ~ ");

				// On CONNECTED the outcome depends on MAC check and flag: NOT_TARGET_MAC without
				// the flag reports an invalid MAC; NOT_TARGET_MAC with it, or NO_PAIRED_MAC,
				// pairs; TARGET_MAC with the flag pairs the same device again; TARGET_MAC without
				// it re-announces Disable. NO_TARGET_MAC matches no case and returns OK.
				if (mServiceUtility.getTargetMacValidation().equals(
						MAC_VALIDATION.NOT_TARGET_MAC)) {
					if (!isPairAnotherNBEvent) {
						LOG.d(TAG, "[DISABLE] Connected... not Target! notify UI");
						
						stateBroadcast(Defs.PairingNotify.ACTION_NOTIFY_INVALID_MAC); 
						
						result = USecuResult.RESULT_STATE_FAILED;
					} else {
						LOG.d(TAG, "[DISABLE] Connected... no Paired target! start to pair~~");
						
						updateCurrentState(USECU_STATE.STATE_DISABLE, USECU_STATE.STATE_PAIRING);
						// go to Paring
						mWaitingConnForPair = true;

						mDataTransferMgr.pairWithTarget();

						result = USecuResult.RESULT_STATE_UPDATED;
					}
				} else if (mServiceUtility.getTargetMacValidation().equals(
						MAC_VALIDATION.NO_PAIRED_MAC)) {
					LOG.d(TAG, "[DISABLE] Connected... no Paired target! start to pair~~");
					
					updateCurrentState(USECU_STATE.STATE_DISABLE, USECU_STATE.STATE_PAIRING);
					
					// go to Paring
					mWaitingConnForPair = true;

					mDataTransferMgr.pairWithTarget();

					result = USecuResult.RESULT_STATE_UPDATED;
				} else if (mServiceUtility.getTargetMacValidation().equals(
						MAC_VALIDATION.TARGET_MAC)) {
					LOG.d(TAG, "[DISABLE] The same MAC");

					if (isPairAnotherNBEvent) {
						LOG.d(TAG, "[DISABLE] Pairing the same one");

						updateCurrentState(USECU_STATE.STATE_DISABLE, USECU_STATE.STATE_PAIRING);

						// go to Pairing
						mWaitingConnForPair = true;

						mDataTransferMgr.pairWithTarget();
						result = USecuResult.RESULT_STATE_UPDATED;
					} else {
						stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_DISABLE);
						
						result = USecuResult.RESULT_STATE_OK;
					}
				}
			} else if (curConn.equals(DetailedState.SUSPENDED)
					|| curConn.equals(DetailedState.IDLE)) {
				LOG.d(TAG, "[DISABLE] Other situations...");
				
				result = USecuResult.RESULT_STATE_OK;
			}
			
			return result;
		} else if (action != null && action.equals(
				Defs.StateAction.ALREADY_PAIRED)) {
			LOG.d(TAG, "[DISABLE] Paired, notify UI enter DISABLE");
			
			result = USecuResult.RESULT_STATE_OK;
			
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_DISABLE);
		}		

		return result;
	}

	/**
	 * Protected defaults to UPDATED; several branches return OK, ERROR or FAILED early instead,
	 * and unmatched actions keep the state.
	 */
	private int handleProtectedState(String action, String errMsg) {
		int result = USecuResult.RESULT_STATE_UPDATED;
		
		DataPair[] params = new DataPair[1];
		
		if (errMsg != null) {
			LOG.d(TAG, "[PROTECTED] errMsg - [" + errMsg + "]");
			
			params[0] = new DataPair();
			params[0].setKey(Defs.BUNDLE_EXCEPTION_MESSAGE);
			params[0].setValue(DataPair.TYPE_STRING, errMsg);
		}

		if (action != null
				&& action.equals(Defs.UIAction.CLICK_DISABLE_PROTECT)) {
			LOG.d(TAG, "[PROTECTED] users set disable Protected.");

			// The state stays Protected until the target confirms with DISABLE_PROTECTED_END.
			mDataTransferMgr.disableProtectModeWithTarget();

			return USecuResult.RESULT_STATE_OK;
		} else if (action != null
				&& action.equals(Defs.UIAction.CLICK_DISABLE_ALERT)) {
			LOG.d(TAG, "[PROTECTED] click disable alert, ignore.");

			// update UI to Protected
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_PROTECTED);

			return USecuResult.RESULT_STATE_ERROR;
		} else if (action != null 
				&& action.equals(Defs.SocketAction.DISABLE_PROTECTED_END)) {
			LOG.d(TAG, "[PROTECTED] NB notify disable Protected.");
			
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_DISABLE);
			// update state
			updateCurrentState(USECU_STATE.STATE_PROTECTED,
					USECU_STATE.STATE_DISABLE);
			// remove notification bar
			mServiceUtility.cancelStatusNotification();
		} else if (action != null
				&& action.equals(Defs.UIAction.CLICK_ENABLE_ALERT)) {
			LOG.d(TAG, "[PROTECTED] users set enable Alert mode.");
			// send socket (enable alarm)
			mDataTransferMgr.enableAlertModeWithTarget();

			result = USecuResult.RESULT_STATE_OK;
			return result;
		} else if (action != null 
				&& action.equals(Defs.SocketAction.ENABLE_ALERT_END)) {
			LOG.d(TAG, "[PROTECTED] got NB response enable Alert OK (click enable Alert).");
			
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_END);
			
			// update UI to Phone Alert
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_NBALERT);
			// update state
			updateCurrentState(USECU_STATE.STATE_PROTECTED,
					USECU_STATE.STATE_NBALERT);

			result = USecuResult.RESULT_STATE_UPDATED;

		} else if (action != null 
				&& action.equals(Defs.SocketAction.NB_ENABLE_ALARM_END)) {
			LOG.d(TAG, "[PROTECTED] got NB request entering Alert mode end.");
			
			// setNBReqAlertAction moves Protected to NB Alert and starts the alarm.
			setNBReqAlertAction();
		} else if (action != null 
				&& action.equals(Defs.SocketAction.SYSTEM_UNLOCK_END)) {
			LOG.d(TAG, "[PROTECTED] got NB System Unlock command OK. Goto Disable.");
			
			// update UI to Idle
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_DISABLE);
			
			updateCurrentState(USECU_STATE.STATE_PROTECTED, USECU_STATE.STATE_DISABLE);
		} else if (action != null 
				&& action.equals(Defs.SocketAction.NB_ENABLE_ALARM_FAILED)) {
			LOG.d(TAG, "[PROTECTED] got NB request entering Alert mode failed.");

			result = USecuResult.RESULT_STATE_FAILED;

			return result;
		} else if (action != null 
				&& action.equals(Defs.SocketAction.DISCONN_WITH_SOCKET_SERVER)) {
			LOG.d(TAG, "[PROTECTED] Protocol response was disconnected with socket server.");			
			// update state
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_DISCONN);
			updateCurrentState(USECU_STATE.STATE_PROTECTED, USECU_STATE.STATE_DISABLE);
		} else if (action != null 
				&& action.equals(Defs.SocketAction.SOCKET_SERVER_NO_RESPOND_TIMEOUT)) {
			LOG.d(TAG, "[PROTECTED] Protocol response Timeout arrived.");
			
			// update state
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_NO_RESPONSE);
			updateCurrentState(USECU_STATE.STATE_PROTECTED, USECU_STATE.STATE_DISABLE);
		} else if (action != null
				&& action.equals(Defs.SocketExAction.EX_SOCKET_EXCEPTION)) {
			LOG.d(TAG, "[PROTECTED] Socket thrown exception " + "during socket creation or setting options.");

			// if Socket exception is "Connection reset by peer" or "Connection timed out",
			// goto Quasi-Alert state, otherwise goto Disable state.
			if (errMsg.contains(Defs.SOCKET_EX_CONN_RESET_BY_PEER)
					|| errMsg.contains(Defs.SOCKET_EX_CONN_TIME_OUT)) {
				
				LOG.d(TAG, "wifi signal = " + mConnectionMgr.getWifiApRssi());

				stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_QUASIALERT);

				stateBroadcastWithData(Defs.MainPageNotify.ACTION_NOTIFY_EX_SOCKET, params);
			
				// update state
				updateCurrentState(USECU_STATE.STATE_PROTECTED, USECU_STATE.STATE_QUASIALERT);
				
			} else { 
				stateBroadcastWithData(Defs.MainPageNotify.ACTION_NOTIFY_EX_SOCKET, params);	
			
				// update state
				updateCurrentState(USECU_STATE.STATE_PROTECTED, USECU_STATE.STATE_DISABLE);

			}
		} else if (action != null
				&& action.equals(Defs.SocketExAction.EX_IO_EXCEPTION)) {
			LOG.d(TAG, "[PROTECTED] Socket thrown IO exception.");
		} else if (action != null 
				&& action.equals(Defs.StateAction.LOST_CONNECTION)) {
			LOG.d(TAG, "[PROTECTED] Disconnected, Alert mode!");
			// update UI to Phone Alert
			setAlertAction(USECU_STATE.STATE_PROTECTED);
		} else if (action != null 
				&& action.equals(Defs.StateAction.CONN_CHANGE_CONNECTED)) {
				LOG.d(TAG, "[PROTECTED] Connected notify, check MAC!");
				
				MAC_VALIDATION isValidMAC = mServiceUtility.getTargetMacValidation();
				// Reconnecting to the target keeps Protected. Any other result, including no
				// network at all, counts as lost and goes to Alert.
				if (isValidMAC.equals(MAC_VALIDATION.TARGET_MAC)) {
					return USecuResult.RESULT_STATE_OK;
				}
				
				// not connected to the target MAC
				setAlertAction(USECU_STATE.STATE_PROTECTED);

		} else if (action != null 
				&& action.equals(Defs.StateAction.WIFI_WEAK)) {
			LOG.d(TAG, "[PROTECTED] Wifi signal strength is weak!");
			
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_WIFI_SIGNAL_WEAK);
			
			// The short alarm sounds while the signal is weak, the state stays Protected, and
			// WIFI_STRONG stops it.
			mServiceUtility.startShortAlarm();
			
			getTopActivity().contains(mContext.getPackageName());
			
			return USecuResult.RESULT_STATE_OK;
			
		} else if (action != null 
				&& action.equals(Defs.StateAction.WIFI_STRONG)) {
			LOG.d(TAG, "[PROTECTED] Wifi signal strength is good.");
			
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_PROTECTED);
			
			mServiceUtility.stopShortAlarm();
			
			return USecuResult.RESULT_STATE_OK;
		} 

		return result;
	}

	/**
	 * Quasi-Alert is entered from Protected after a reset or timed-out socket. A link click links
	 * at once when Wi-Fi is connected; otherwise it is remembered and sent on the next
	 * CONN_CHANGE_CONNECTED to the target MAC. Failures clear the remembered click and stay in
	 * Quasi-Alert; LOST_CONNECTION goes to Alert.
	 */
	private int handleQuasiAlertState(String action, String errMsg) {
		int result = USecuResult.RESULT_STATE_UPDATED;
		
		DataPair[] params = new DataPair[1];
		
		if (errMsg != null) {
			LOG.d(TAG, "[QUASIALERT] errMsg - [" + errMsg + "]");
			
			params[0] = new DataPair();
			params[0].setKey(Defs.BUNDLE_EXCEPTION_MESSAGE);
			params[0].setValue(DataPair.TYPE_STRING, errMsg);
		}
		
		if (action != null && action.equals(
				Defs.StateAction.LOST_CONNECTION)) {
				LOG.d(TAG, "[QUASIALERT] Disconnected, Alert mode!");
				// update UI to Phone Alert
				setAlertAction(USECU_STATE.STATE_QUASIALERT);
			} else if (action != null && action.equals(
					Defs.UIAction.CLICK_ENABLE_PROTECT)) {
				LOG.d(TAG, "[QUASIALERT] UI click Link.");

				if (mConnectionMgr.getWifiState().equals(
						DetailedState.CONNECTED)) {
					mDataTransferMgr.linkModeWithTarget();
				} else {
					mClickLinkToProtected = true;
				}
			} else if (action != null
					&& action.equals(Defs.UIAction.CLICK_DISABLE_ALERT)) {
				LOG.d(TAG, "[QUASIALERT] UI click Disable Alert Mode.");

				stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_DISABLE);
				// update state
				updateCurrentState(USECU_STATE.STATE_QUASIALERT,
						USECU_STATE.STATE_DISABLE);
			} else if (action != null 
					&& action.equals(Defs.StateAction.CONN_CHANGE_CONNECTED)) {
				
				MAC_VALIDATION isValidMAC = mServiceUtility.getTargetMacValidation();
				// connected to valid MAC!
				if (isValidMAC.equals(MAC_VALIDATION.TARGET_MAC)) {
					if (mClickLinkToProtected) {
						mDataTransferMgr.linkModeWithTarget();
						mClickLinkToProtected = false;
					}
				}
			} else if (action != null && action.equals(
				Defs.SocketAction.LINK_GOTO_PROTECTED)) {
			// The flag is cleared before the transition so startGetRssiThread is not handed a
			// stale click. Quasi-Alert to Protected does not restart the RSSI thread, which is
			// still running from Protected.
			mClickLinkToProtected = false;

			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_PROTECTED);
			// update state
			updateCurrentState(USECU_STATE.STATE_QUASIALERT,
					USECU_STATE.STATE_PROTECTED);

			result = USecuResult.RESULT_STATE_UPDATED;
		} else if (action != null 
				&& action.equals(Defs.SocketAction.LINK_FAILED)) {
			LOG.d(TAG, "[QUASIALERT] Protocol response socket error.");
			mClickLinkToProtected = false;
			
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_SYNC_FAILED);
			
			return USecuResult.RESULT_STATE_ERROR;
		} else if (action != null 
				&& action.equals(Defs.SocketAction.LINK_IP_FAILED)) {
			LOG.d(TAG, "[QUASIALET] Protocol response verify IP error.");
			mClickLinkToProtected = false;
			
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_SYNC_FAILED);
			
			return USecuResult.RESULT_STATE_ERROR;
		} else if (action != null 
				&& action.equals(Defs.SocketAction.DISCONN_WITH_SOCKET_SERVER)) {
			LOG.d(TAG, "[QUASIALET] Protocol response was disconnected with socket server.");
			mClickLinkToProtected = false;
			
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_DISCONN);
			
			return USecuResult.RESULT_STATE_ERROR;
		} else if (action != null 
				&& action.equals(Defs.SocketAction.SOCKET_SERVER_NO_RESPOND_TIMEOUT)) {
			LOG.d(TAG, "[QUASIALET] Protocol response Timeout.");
			mClickLinkToProtected = false;
			
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_NO_RESPONSE);
			
			return USecuResult.RESULT_STATE_ERROR;					
			// error case:
			// Socket connection cannot be established. (Connection refused)
			// This SocketException may be thrown during socket creation
			// or setting options, and is the superclass of all other socket
			// related exceptions. (Connection refused)
		} else if (action != null 
				&& action.equals(Defs.SocketExAction.EX_CONNECT_EXCEPTION)) {
			LOG.d(TAG, "[QUASIALET] Socket connection cannot be established.");
			mClickLinkToProtected = false;
			
			stateBroadcastWithData(Defs.MainPageNotify.ACTION_NOTIFY_EX_CONNECT, params);
						
			return USecuResult.RESULT_STATE_ERROR;
		} else if (action != null 
				&& action.equals(Defs.SocketExAction.EX_SOCKET_EXCEPTION)) {
			LOG.d(TAG, "[QUASIALET] Socket thrown exception during socket creation or setting options");
			// clear click link
			mClickLinkToProtected = false;
			
			// Wifi can not correctly connect to AP when had valid connection info.
			if (errMsg.contains(Defs.SOCKET_EX_NO_ROUTE_TO_HOST)) {
				stateBroadcastWithData(Defs.MainPageNotify.ACTION_NOTIFY_WIFI_FAILED, params);
			} else {
				stateBroadcastWithData(Defs.MainPageNotify.ACTION_NOTIFY_EX_SOCKET, params);
			}
			
			return USecuResult.RESULT_STATE_ERROR;
		} else if (action != null 
				&& action.equals(Defs.SocketExAction.EX_IO_EXCEPTION)) {
			LOG.d(TAG, "[QUASIALERT] Socket thrown IO exception.");
			mClickLinkToProtected = false;
		} else if (action != null
				&& action.equals(Defs.SocketExAction.EX_SOCKET_TIMEOUT_EXCEPTION)) {
			mClickLinkToProtected = false;
			LOG.d(TAG, "[DISABLE] Protocol response connection failed.");

			stateBroadcastWithData(Defs.MainPageNotify.ACTION_NOTIFY_EX_SOCKET_TIMEOUT, params);

			return USecuResult.RESULT_STATE_ERROR;
		} 

		return result;
	}
	
	/**
	 * Alert is entered when the connection is lost and the alarm is sounding. CONNECTION_RELIVED
	 * checks the MAC and, on the target, stops the alarm and starts one relink.
	 * LINK_GOTO_PROTECTED returns to Protected. The failure branches below act only while
	 * mSyncResultConnRelive shows a relink in flight; most of them fall back to Disable and cancel
	 * the notification.
	 */
	private int handleAlertState(String action, String errMsg) {
		int result = USecuResult.RESULT_STATE_UPDATED;
		
		DataPair[] params = new DataPair[1];
		
		if (errMsg != null) {
			LOG.d(TAG, "errMsg - [" + errMsg + "]");
			
			params[0] = new DataPair();
			params[0].setKey(Defs.BUNDLE_EXCEPTION_MESSAGE);
			params[0].setValue(DataPair.TYPE_STRING, errMsg);
		}
		if (action != null
				&& action.equals(Defs.StateAction.CONNECTION_RELIVED)) {
			LOG.d(TAG, "[ALERT] the connection is relived.");

			result = USecuResult.RESULT_STATE_OK;

			// NOT_TARGET_MAC fails the relink check; NO_TARGET_MAC and NO_PAIRED_MAC match neither
			// test, so the result is OK and nothing happens.
			if (mServiceUtility.getTargetMacValidation() == MAC_VALIDATION.NOT_TARGET_MAC) {
				LOG.d(TAG, "[ALERT] the device doesn't connect to the target NB (MAC checked.)");
				
				result = USecuResult.RESULT_STATE_FAILED;
				
				stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_INVALID_MAC);
				
			} else if (mServiceUtility.getTargetMacValidation().equals(
					MAC_VALIDATION.TARGET_MAC)) {
				LOG.d(TAG, "mSyncResultConnRelive = " + mSyncResultConnRelive);
				// stop alarm firstly
				if (mServiceUtility.isAlarming()) {
					mServiceUtility.stopAlarm();
				}

				result = USecuResult.RESULT_STATE_OK;
				if (!mSyncResultConnRelive) {
					LOG.d(TAG,"[ALERT] Protocol do link after connection is relived");
					mSyncResultConnRelive = true;
					mDataTransferMgr.linkModeWithTarget();
				}
			}
		} else if (action != null 
				&& action.equals(Defs.SocketAction.LINK_GOTO_PROTECTED)) {
			LOG.d(TAG, "[ALERT] MAC check OK! Enter Protected.");

			mSyncResultConnRelive = false;

			// update UI, stop alarm and then change to Protected state							
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_PROTECTED);

			// update state
			updateCurrentState(USECU_STATE.STATE_ALERT,
					USECU_STATE.STATE_PROTECTED);

			result = USecuResult.RESULT_STATE_UPDATED;
		} else if (action != null && action.equals(
				Defs.SocketAction.ENABLE_ALERT_END)) {
			LOG.d(TAG, "[ALERT] MAC check OK! Enter Alert.");

			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_END);

			result = USecuResult.RESULT_STATE_OK;
		} else if (action != null
				&& action.equals(Defs.UIAction.CLICK_MUTE_ALARM)) {
			LOG.d(TAG, "[ALERT] click Mute Alarm.");
			// stop alarm
			if (mServiceUtility.isAlarming()) {
				mServiceUtility.stopAlarm();
			}

			result = USecuResult.RESULT_STATE_OK;
		} else if (action != null
				&& action.equals(Defs.UIAction.CLICK_DISABLE_ALERT)) {
			LOG.d(TAG, "[ALERT] click Disable Alert mode.");

			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_DISABLE);
			// update state
			updateCurrentState(USECU_STATE.STATE_ALERT,
					USECU_STATE.STATE_DISABLE);

			result = USecuResult.RESULT_STATE_UPDATED;
		} else if (action != null && action.equals(
				Defs.SocketAction.PHONE_DISABLE_ALERT_END)) {
			LOG.d(TAG, "[ALERT] got socket response Disable Phone Alert End, enter Protected.");
			// update UI to Protected
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_END);
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_PROTECTED);
			// update state
			updateCurrentState(USECU_STATE.STATE_ALERT,
					USECU_STATE.STATE_PROTECTED);
		} else if (mSyncResultConnRelive
				&& action != null
				&& action.equals(Defs.SocketAction.DISCONN_WITH_SOCKET_SERVER)) {

			LOG.d(TAG, "[ALERT] Protocol response was disconnected with socket server.");
			mSyncResultConnRelive = false;

			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_DISCONN);
			// update state
			updateCurrentState(USECU_STATE.STATE_ALERT,
					USECU_STATE.STATE_DISABLE);
			mServiceUtility.cancelStatusNotification();
		} else if (mSyncResultConnRelive
				&& action != null
				&& action.equals(Defs.SocketAction.SOCKET_SERVER_NO_RESPOND_TIMEOUT)) {
			LOG.d(TAG, "[ALERT] Protocol response Timeout arrived.");
			mSyncResultConnRelive = false;

			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_NO_RESPONSE);
			// update state
			updateCurrentState(USECU_STATE.STATE_ALERT,
					USECU_STATE.STATE_DISABLE);
			mServiceUtility.cancelStatusNotification();
		} else if (mSyncResultConnRelive
				&& action != null
				&& action.equals(Defs.SocketExAction.EX_SOCKET_TIMEOUT_EXCEPTION)) {
			LOG.d(TAG, "[ALERT] Protocol response connection failed.");
			mSyncResultConnRelive = false;

			stateBroadcastWithData(Defs.MainPageNotify.ACTION_NOTIFY_EX_SOCKET_TIMEOUT,
					params);
			// update state
			updateCurrentState(USECU_STATE.STATE_ALERT,
					USECU_STATE.STATE_DISABLE);
			mServiceUtility.cancelStatusNotification();
		} else if (mSyncResultConnRelive
				&& action != null
				&& action.equals(Defs.SocketExAction.EX_CONNECT_EXCEPTION)) {
			LOG.d(TAG, "[ALERT] Socket connection cannot be established.");
			mSyncResultConnRelive = false;

			stateBroadcastWithData(Defs.MainPageNotify.ACTION_NOTIFY_EX_CONNECT, params);
			// update state
			updateCurrentState(USECU_STATE.STATE_ALERT,
					USECU_STATE.STATE_DISABLE);
			mServiceUtility.cancelStatusNotification();
		} else if (mSyncResultConnRelive
				&& action != null
				&& action.equals(Defs.SocketExAction.EX_SOCKET_EXCEPTION)) {
			LOG.d(TAG, "[ALERT] Socket thrown exception during socket "
					+ "creation or setting options.");
			mSyncResultConnRelive = false;
			// Wifi can not correctly connect to AP when had valid connection info.
			if (errMsg.contains(Defs.SOCKET_EX_NO_ROUTE_TO_HOST)) {
				
				stateBroadcastWithData(Defs.MainPageNotify.ACTION_NOTIFY_WIFI_FAILED, params);
				
			} else {
				stateBroadcastWithData(Defs.MainPageNotify.ACTION_NOTIFY_EX_SOCKET, params);
			}			
			// update state
			updateCurrentState(USECU_STATE.STATE_ALERT,
					USECU_STATE.STATE_DISABLE);
			mServiceUtility.cancelStatusNotification();
		} else if (mSyncResultConnRelive && action != null
				&& action.equals(Defs.SocketExAction.EX_IO_EXCEPTION)) {
			LOG.d(TAG, "[ALERT] Socket thrown IO exception.");
			mSyncResultConnRelive = false;
		} else if (mSyncResultConnRelive
				&& action != null
				&& action.equals(Defs.SocketAction.LINK_IP_FAILED)) {
			LOG.d(TAG, "[ALERT] Protocol response verify IP error.");
			mSyncResultConnRelive = false;

			// An IP check failure resets the relink flag but stays in Alert, so a later
			// CONNECTION_RELIVED can try the link again.
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_SYNC_FAILED);
		} else if (mSyncResultConnRelive
				&& action != null
				&& action.equals(Defs.SocketAction.LINK_FAILED)) {
			LOG.d(TAG, "[ALERT] Protocol response socket error.");
			mSyncResultConnRelive = false;

			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_SYNC_FAILED);
			// update state
			updateCurrentState(USECU_STATE.STATE_ALERT,
					USECU_STATE.STATE_DISABLE);
			mServiceUtility.cancelStatusNotification();
		} else if (action != null
				&& action.equals(Defs.StateAction.SOCKET_CLOSED)) {
			// SOCKET_CLOSED goes to Disable whether or not a relink is in flight.
			LOG.d(TAG, "[ALERT] link failed, close socket.");

			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_DISABLE);

			updateCurrentState(USECU_STATE.STATE_ALERT, USECU_STATE.STATE_DISABLE);
		}
		
		return result;
	}
	
	/**
	 * The live Wi-Fi state is checked first. While connected, the UI and socket actions are
	 * handled and a disable click is sent to the target, which answers with NB_DISABLE_ALERT_END.
	 * While not connected, a disable click goes to Disable locally and LOST_CONNECTION goes to
	 * Alert. LOST_CONNECTION that arrives while Wi-Fi still reads CONNECTED is ignored.
	 */
	private int handleNBAlertState(String action, String errMsg) {
		int result = USecuResult.RESULT_STATE_UPDATED;

		DataPair[] params = new DataPair[1];
		
		if (errMsg != null) {
			LOG.d(TAG, "errMsg - [" + errMsg + "]");
			
			params[0] = new DataPair();
			params[0].setKey(Defs.BUNDLE_EXCEPTION_MESSAGE);
			params[0].setValue(DataPair.TYPE_STRING, errMsg);
		}
		
		if (mConnectionMgr.getWifiState().equals(
				DetailedState.CONNECTED)) {
				// (1) click disable: send command to tell NB disable phone alert mode
				// (2) got UI action from mainactivity, got socket response Disable Phone Alert End				
				if (action != null
						&& action.equals(Defs.UIAction.CLICK_DISABLE_ALERT)) {
					LOG.d(TAG, "[NBALERT] got click disable Alert action, send socket command Disable NB Alert");

					mDataTransferMgr.disableAlertModeWithTarget();

					result = USecuResult.RESULT_STATE_OK;
				} else if (action != null 
						&& action.equals(Defs.SocketAction.NB_DISABLE_ALERT_END)) {
					LOG.d(TAG, "[NBALERT] got socket response Disable Alert End, enter Disable.");

					// update UI to Disable
					stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_DISABLE);

					updateCurrentState(USECU_STATE.STATE_NBALERT,
							USECU_STATE.STATE_DISABLE);
				} else if (action != null && action.equals(
						Defs.SocketAction.PHONE_DISABLE_ALERT_END)) {
					LOG.d(TAG, "[NBALERT] got socket response Disable Alert End, enter Protected.");
					// update UI to Protected
					stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_END);
					stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_PROTECTED);

					// update state
					updateCurrentState(USECU_STATE.STATE_NBALERT,
							USECU_STATE.STATE_PROTECTED);
				} else if (action != null && action.equals(
						Defs.SocketAction.SYSTEM_UNLOCK_END)) {
					LOG.d(TAG, "[NBALERT] got NB System Unlock command OK. Goto Disable.");

					// update UI to Disable
					stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_DISABLE);

					// update state
					updateCurrentState(USECU_STATE.STATE_NBALERT,
							USECU_STATE.STATE_DISABLE);
				} else if (action != null && action.equals(
						Defs.SocketAction.DISCONN_WITH_SOCKET_SERVER)) {
					LOG.d(TAG,"[NBALERT] Protocol response was disconnected with socket server.");

					stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_DISCONN);

					// update state
					updateCurrentState(USECU_STATE.STATE_NBALERT,
							USECU_STATE.STATE_DISABLE);
				} else if (action != null && action.equals(
						Defs.SocketAction.SOCKET_SERVER_NO_RESPOND_TIMEOUT)) {
					LOG.d(TAG, "[NBALERT] Protocol response Timeout arrived.");

					stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_SOCKET_NO_RESPONSE);

					// update state
					updateCurrentState(USECU_STATE.STATE_NBALERT,
							USECU_STATE.STATE_DISABLE);
					mServiceUtility.cancelStatusNotification();

				} else if (action != null
					&& action.equals(Defs.SocketExAction.EX_SOCKET_EXCEPTION)) {
					LOG.d(TAG, "[NBALERT] Socket thrown exception during socket "
							+ "creation or setting options.");

					// Wifi can not correctly connect to AP when had valid connection info.
					if (errMsg.contains(Defs.SOCKET_EX_NO_ROUTE_TO_HOST)) {
				
						stateBroadcastWithData(Defs.MainPageNotify.ACTION_NOTIFY_WIFI_FAILED, params);
				
					} else {
						stateBroadcastWithData(Defs.MainPageNotify.ACTION_NOTIFY_EX_SOCKET, params);
					}

					// update state
					updateCurrentState(USECU_STATE.STATE_NBALERT, USECU_STATE.STATE_DISABLE);
					
					mServiceUtility.cancelStatusNotification();
					
				} else if (action != null && action.equals(Defs.SocketExAction.EX_IO_EXCEPTION)) {
					
					LOG.d(TAG, "[NBALERT] Socket thrown IO exception.");
				} 
							
			} else {
				// click disable: could not send command to tell NB disable phone alert mode
				if (action != null && action.equals(Defs.UIAction.CLICK_DISABLE_ALERT)) {
					LOG.d(TAG, "[NBALERT] click disable Alert when wifi connection loss.");
					stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_DISABLE);
					
					updateCurrentState(USECU_STATE.STATE_NBALERT,
							USECU_STATE.STATE_DISABLE);
									
				} else if (action != null 
						&& action.equals(Defs.StateAction.LOST_CONNECTION)) {
					LOG.d(TAG, "[NBALERT] Disconnected, Alert mode!");
					// update UI, play alarm and switch to Alert state...
					setAlertAction(USECU_STATE.STATE_NBALERT);
				}	
			}
		
		return result;
	}

	/**
	 * The new state is stored first so showStatusNotification receives it. Examples: Disable to
	 * Protected shows the notification, takes the Wi-Fi lock and starts the RSSI thread with the
	 * click flag; Protected to Disable cancels the notification, drops the lock and stops the RSSI
	 * thread; Protected to Alert starts the alarm and stops the RSSI thread but keeps the lock.
	 */
	private void updateCurrentState(USECU_STATE curStates,
			USECU_STATE updateStates) {
		mCurrSecurityState = updateStates;

		// Pairing to Start cancels any pending pairing wait; Pairing to Disable leaves the flag,
		// and the callers clear it themselves.
		if (updateStates.equals(USECU_STATE.STATE_START)
				&& curStates.equals(USECU_STATE.STATE_PAIRING)) {
			mWaitingConnForPair = false;
		} else if (updateStates.equals(USECU_STATE.STATE_PROTECTED)
				|| updateStates.equals(USECU_STATE.STATE_ALERT)
				|| updateStates.equals(USECU_STATE.STATE_NBALERT)) {

			if (updateStates.equals(USECU_STATE.STATE_ALERT)) {				
				// Only Alert starts the alarm here; NB Alert relies on setNBReqAlertAction to
				// start it.
				mServiceUtility.startAlarm();
				
				mServiceUtility.showStatusNotification(
						mCurrSecurityState,
						mContext.getString(R.string.statusbar_alarm));
			
			} else if (updateStates.equals(USECU_STATE.STATE_NBALERT)) {				
				mServiceUtility.showStatusNotification(
						mCurrSecurityState,
						mContext.getString(R.string.statusbar_alarm));
				
			} else if (updateStates.equals(USECU_STATE.STATE_PROTECTED)) {

				mServiceUtility.showStatusNotification(mCurrSecurityState,
						mContext.getString(R.string.statusbar_protected));

				// The Wi-Fi lock is taken on entering Protected and released only on a move from
				// Protected, Quasi-Alert, Alert or NB Alert to Disable.
				mConnectionMgr.setWifiLock(true);
			}
			// for not blinking led.
			if (mIsTargetNormal) {
				mIsTargetNormal = false;
			}

		} else if ((curStates.equals(USECU_STATE.STATE_PROTECTED)
				|| curStates.equals(USECU_STATE.STATE_QUASIALERT)
				|| curStates.equals(USECU_STATE.STATE_ALERT) 
				|| curStates.equals(USECU_STATE.STATE_NBALERT))
				&& updateStates.equals(USECU_STATE.STATE_DISABLE)) {
			mServiceUtility.cancelStatusNotification();
			
			mConnectionMgr.setWifiLock(false);
		}

		// stop the alarm when leaving Alert or NB Alert for Protected or Disable.
		if ((curStates.equals(USECU_STATE.STATE_ALERT)
				|| curStates.equals(USECU_STATE.STATE_NBALERT))
				&& (updateStates.equals(USECU_STATE.STATE_PROTECTED)
				|| updateStates.equals(USECU_STATE.STATE_DISABLE))) {
			if (mServiceUtility.isAlarming()) {
				mServiceUtility.stopAlarm();
			}
		}

		// Start the get rssi thread while the state has been changed from Disable or Alert to Protected.
		// Stop the get rssi thread while the state has been changed from Protected, Quasi-Alert or NB Alert to Disable or Alert.
		if (!curStates.equals(USECU_STATE.STATE_DISABLE)
				&& !curStates.equals(USECU_STATE.STATE_ALERT)) {
			// If the state has been changed to Alert or Disable and the get rssi thread is running,
			// then, stop get rssi thread.
			if ((curStates.equals(USECU_STATE.STATE_PROTECTED) 
					|| curStates.equals(USECU_STATE.STATE_QUASIALERT) 
					|| curStates.equals(USECU_STATE.STATE_NBALERT)) 
					&& (updateStates.equals(USECU_STATE.STATE_ALERT)
					|| updateStates.equals(USECU_STATE.STATE_DISABLE))) {
				if (mServiceUtility.isGettingRssi()) {
					mServiceUtility.stopGetRssiThread();
				}
			}
		} else {
			// If the state has been changed to Protected and the get rssi thread is not running,
			// then, start get rssi thread.
			if (updateStates.equals(USECU_STATE.STATE_PROTECTED) 
					&& !mServiceUtility.isGettingRssi()) {
				mServiceUtility.startGetRssiThread(mClickLinkToProtected);
				
				// The click flag is used once here as the thread's start argument, then cleared.
				mClickLinkToProtected = false;
			}
		}
		
		// Assigned last, so the UI copy shows the new state and any STATE_MUTEALERT left by
		// getStateForUI is replaced.
		mStateForUI = mCurrSecurityState;
	}
	
	/**
	 * The saved MAC preference decides where a failed or abandoned pairing goes: Disable when a
	 * device was paired before, otherwise Start.
	 */
	private void updatePairingState() {
		String mac = mServiceUtility.getPrefString(Defs.PREF_PAIRED_MAC, null);
		if (mac != null) {
			updateCurrentState(USECU_STATE.STATE_PAIRING, 
					USECU_STATE.STATE_DISABLE);
		} else {
			updateCurrentState(USECU_STATE.STATE_PAIRING, 
					USECU_STATE.STATE_START);
		}
	}
	
	/**
	 * Sends an implicit broadcast with the action only; a null action sends nothing.
	 */
	private void stateBroadcast(String notifyAction) {
		if (notifyAction != null) {
			LOG.d(TAG, "stateNotifyUI(), notify = " + notifyAction);

			Intent intentNotify = new Intent();
			intentNotify.setAction(notifyAction);

			mContext.sendBroadcast(intentNotify);
		}
	}
	
	/**
	 * Copies each DataPair into an extra: TYPE_INT becomes an int extra, and every other type
	 * becomes a String extra. Null items and null keys are skipped. Example: a one-slot array
	 * whose slot is null sends the action with no extras.
	 */
	private void stateBroadcastWithData(String notifyUI, DataPair[] data) {
		if (notifyUI != null) {
			LOG.d(TAG, "stateNotifyUIwithInt(), notify = " + notifyUI);

			Intent intentNotify = new Intent();
			intentNotify.setAction(notifyUI);

			for (DataPair item : data) {
				if (item != null) {
					String key = item.getKey();
					if (key != null) {
						if (DataPair.TYPE_INT.equals(item.getType())) {
							// getValue returns a boxed Integer for TYPE_INT, and the cast unboxes
							// it.
							intentNotify.putExtra(key, (int) item.getValue());
						} else {
							intentNotify.putExtra(key, (String) item.getValue());
						}
					}
				}
			}

			mContext.sendBroadcast(intentNotify);
		}
	}
	
	public USECU_STATE getUSecuAppState() {
		return mCurrSecurityState;
	}
	
	/**
	 * In Alert with the alarm no longer sounding, for example after CLICK_MUTE_ALARM, the UI is
	 * told STATE_MUTEALERT. That value stays in mStateForUI until the next updateCurrentState.
	 */
	public USECU_STATE getStateForUI() {
		if (mCurrSecurityState.equals(USECU_STATE.STATE_ALERT) &&
				!mServiceUtility.isAlarming()) {
			mStateForUI = USECU_STATE.STATE_MUTEALERT;
		}
		LOG.d(TAG, "getStateForUI(), {" + mStateForUI.toString() + "} state");
		
		return mStateForUI;
	}
	
	/**
	 * Runs in a fixed order: drop the target connection, notify the UI, bring MainPageActivity
	 * forward, toast if this app is not on top, then move to Alert. The caller's state lets
	 * updateCurrentState stop the RSSI thread, and entering Alert starts the alarm.
	 */
	private void setAlertAction(USECU_STATE curStates) {
		LOG.d(TAG, "setAlertAction()");
		mDataTransferMgr.disConnectedWithTarget();

		stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_LOSE_CONN_ALERT);

		Intent startDismissAlarmIntent = new Intent();
		//flag to prevent error which is "Calling startActivity() from outside of an Activity"
		startDismissAlarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startDismissAlarmIntent.setClass(mContext, MainPageActivity.class);

		mContext.startActivity(startDismissAlarmIntent);

		// If this app is not the top activity, show the alert toast.
		if (!(getTopActivity().contains(mContext.getPackageName()))) {
			LOG.d(TAG, "[PROTECTED] showAlertToast()");
			mServiceUtility.showAlertToast();
		}
		
		// update to Alert state
		updateCurrentState(curStates, USECU_STATE.STATE_ALERT);
	}

	/**
	 * Starts the alarm itself because updateCurrentState starts it only for Alert. The previous
	 * state passed is always Protected, even when called from Disable; for a move to NB Alert
	 * updateCurrentState produces the same effects from either state.
	 */
	private void setNBReqAlertAction() {
		LOG.d(TAG, "setNBAlertAction()");
		// notify UI, switch Phone Alert mode to "NBAlert"
		stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_NBALERT);
		mServiceUtility.startAlarm();

		Intent startDismissAlarmIntent = new Intent();
		//flag to prevent error which is "Calling startActivity() from outside of an Activity"
		startDismissAlarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startDismissAlarmIntent.setClass(mContext, MainPageActivity.class);

		mContext.startActivity(startDismissAlarmIntent);
		
		// If this app is not the top activity, show the alert toast.
		if (!(getTopActivity().contains(mContext.getPackageName()))) {
			LOG.d(TAG, "[PROTECTED] showAlertToast()");
			mServiceUtility.showAlertToast();
		}
		
		// update to NB Alert state
		updateCurrentState(USECU_STATE.STATE_PROTECTED, USECU_STATE.STATE_NBALERT);

	}
	
	/**
	 * This returns the class name of the top activity in the most recent task, or "" when no task
	 * is returned. Callers test it with contains(package name).
	 */
	private String getTopActivity() {
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for only the most recent task; its top activity is the one in front.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks.isEmpty())
			return "";
		ComponentName topActivity = tasks.get(0).topActivity;
		String className = topActivity.getClassName();
		LOG.d(TAG, "Top activity is [" + className + "] ~~~");
		return className;
	}
	
	public boolean getWaitingForResultOfScanWifi() {
		return mWaitingForResultOfScanWifi;
	}
	public boolean getWaitingForResultOfWifiOn() {
		return mWaitingForResultOfWifiOn;
	}
	
	/**
	 * Handles a connection to a non-target network during the link-click chain. Waiting for Wi-Fi
	 * on moves to a scan with a 3 s fallback. Waiting for a scan just scans again and keeps the
	 * running fallback timer. Waiting for the target AP ends the chain with an invalid-MAC notice.
	 */
	private void resultOfLinkClickOnConnInvalidTarget() {
		if (mWaitingForResultOfWifiOn) {
			mWaitingForResultOfWifiOn = false;
			
			LOG.d(TAG, "[DISABLE] Link click result: connected , but invalid target MAC. start scan Wifi...");
			
			stateBroadcast(Defs.ProgressMsgNotify.ACTION_NOTIFY_WAIT_SCANRESULT);
			mWaitingForResultOfScanWifi = true;
			mHandler.postDelayed(ScanWifiThread, SCAN_WIFI_TIMEOUT);
			
			mConnectionMgr.startScanWifi();
			
		} else if (mWaitingForResultOfScanWifi) {	
			
			mConnectionMgr.startScanWifi();
			
			LOG.d(TAG, "[DISABLE] Link click result: connected , but invalid target MAC. wait scan Wifi result");
			
		} else if (mWaitingForResultOfConnTargetAP) {
			mWaitingForResultOfConnTargetAP = false;
			
			LOG.d(TAG, "[DISABLE] Link click result: connected , but invalid target MAC. notify UI link fail. ");
			
			stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_INVALID_MAC);
		}
	}
	
	/**
	 * Clears whichever wait is pending, removing the scan fallback timer when a scan was pending.
	 * linkModeWithTarget then runs in every case.
	 */
	private void resultOfLinkClickOnConnValidTarget() {
		if (mWaitingForResultOfWifiOn) {
			mWaitingForResultOfWifiOn = false;
			
			LOG.d(TAG, "[DISABLE] Link click result: wifi on -> connect to valid target MAC. Start protocol linkModeWithTarget");
			
		} else if (mWaitingForResultOfScanWifi) {
			mWaitingForResultOfScanWifi = false;
			cancelScanWifiThread();
			
			LOG.d(TAG, "[DISABLE] Link click result: wait scan -> connect to valid target MAC. Start protocol linkModeWithTarget");
			
		} else if (mWaitingForResultOfConnTargetAP) {
			mWaitingForResultOfConnTargetAP = false;
			
			LOG.d(TAG, "[DISABLE] Link click result: connect Target AP ok -> connect to valid target MAC. Start protocol linkModeWithTarget");
		}
		
		mDataTransferMgr.linkModeWithTarget();
	}
	
	/**
	 * Clears whichever wait is pending along with the click flag, and always reports no Wi-Fi
	 * connection.
	 */
	private void resultOfLinkClickOnDisConnValidTarget() {
		if (mWaitingForResultOfWifiOn) {
			mWaitingForResultOfWifiOn = false;
			
			LOG.d(TAG, "[DISABLE] Link click result: disconnected for wifi on result, notify UI link fail.");
			
		} else if (mWaitingForResultOfScanWifi) {
			mWaitingForResultOfScanWifi = false;
			cancelScanWifiThread();
			
			LOG.d(TAG, "[DISABLE] Link click result: disconnected for wait wifi scan result, notify UI link fail.");
			
		} else if (mWaitingForResultOfConnTargetAP) {
			mWaitingForResultOfConnTargetAP = false;
			
			LOG.d(TAG, "[DISABLE] Link click result: disconnected for link, notify UI link fail. ");
		}
		
		mClickLinkToProtected = false;
		
		stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_NO_WIFI_CONN);
	}

	/**
	 * Fallback for a link-click scan: after 3 s it connects to the target AP even if no scan
	 * result came. It is posted from three places, and removeCallbacks at the start drops any
	 * copies still queued.
	 */
	private Runnable ScanWifiThread = new Runnable() {		

		@Override
		public void run() {
			LOG.d(TAG, "Scan Wifi " + SCAN_WIFI_TIMEOUT + " ms thread start~");

			mHandler.removeCallbacks(ScanWifiThread);
			
			// WIFI_SCAN_RESULT may already have cleared the flag and moved on; in that case the
			// run does nothing.
			if (mWaitingForResultOfScanWifi) {				
				mWaitingForResultOfScanWifi = false;
				
				LOG.d(TAG, "[DISABLE] Scan Wifi thread result: connect Target AP start...");
				
				// notify UI, and connect to target
				stateBroadcast(Defs.ProgressMsgNotify.ACTION_NOTIFY_WAIT_CONN_TARGET_RESULT);

				if (mServiceUtility.connectTargetAP()) {
					mWaitingForResultOfConnTargetAP = true;
					
				} else {
					LOG.d(TAG, "[DISABLE] Scan Wifi thread result: connect Target AP fail!");
					
					// failed to connect target AP!
					stateBroadcast(Defs.MainPageNotify.ACTION_NOTIFY_NO_WIFI_CONN);
				}
			}
		}
	};
	
	/**
	 * Stops pairing when the WiFi is still in the same scanning state after
	 * the scanning timeout.
	 * */
	private Runnable stopScanInPairThread = new Runnable() {
		@Override
		public void run() {
			LOG.d(TAG, "stopScanInPairThread(), mPairingWifiState = " + mPairingWifiState.toString());
			
			// Drops any further queued copies posted by repeated SCANNING pairing requests, so one
			// timeout is handled once.
			mHandler.removeCallbacks(stopScanInPairThread);
			
			// Raised only for the call below, so the STOP_PAIRING branch in handlePairingState
			// accepts this call and no other.
			mIsStopScanRunning = true;
			
			// If pairing state is still not changed, STOP!
			if (mPairingWifiState.equals(mConnectionMgr.getWifiState())) {
				handlePairingState(Defs.StateAction.STOP_PAIRING, 
						mConnectionMgr.getWifiState(), null);
			}
			// the run is over, so a later pair request posts a new timeout
			mIsStopScanRunning = false;
		}
	};

	/**
	 * Called when the scan result or a connection outcome arrives before the 3 s fallback.
	 */
	private void cancelScanWifiThread() {
		LOG.d(TAG, "removeCallback - ScanWifiThread");
		
		mHandler.removeCallbacks(ScanWifiThread);
	}

	/**
	 * Stop stopScanInPairThread
	 * <p>
	 * Need to initialize mIsStopScanRunning to false for next processing.
	 * */
	private void cancelStopScanInPairThread() {
		LOG.d(TAG, "removeCallback - stopScanInPairThread");
		mHandler.removeCallbacks(stopScanInPairThread);

		// SUSPENDED marks that no scan is being timed, matching the reset in the STOP_PAIRING
		// branch.
		mPairingWifiState = DetailedState.SUSPENDED;		
		mIsStopScanRunning = false;
	}
	
	/**
	 * Holds one typed extra for stateBroadcastWithData; the type string selects which value field
	 * is stored and returned.
	 */
	class DataPair {
		static final String TYPE_INT = "int";
		static final String TYPE_STRING = "String";
		
		private String mKey = null;
		private String mType = null;

		private int mIntValue = 0;
		private String mStringValue = null;

		public DataPair() {

		}

		public void setKey(String key) {
			mKey = key;
		}

		public String getKey() {
			return mKey;
		}

		/**
		 * A type other than TYPE_INT or TYPE_STRING is recorded but keeps no value, and getValue
		 * then returns null. For TYPE_INT the value must be an Integer, or the cast throws
		 * ClassCastException.
		 */
		public void setValue(String type, Object value) {
			mType = type;

			if (type.equals(TYPE_INT)) {
				mIntValue = (int) value;
			} else if (type.equals(TYPE_STRING)) {
				mStringValue = (String) value;
			}
		}

		public Object getValue() {
			Object obj = null;

			if (mType != null) {
				if (mType.equals(TYPE_INT)) {
					obj = mIntValue;
				} else if (mType.equals(TYPE_STRING)) {
					obj = mStringValue;
				}
			}

			return obj;
		}

		public String getType() {
			return mType;
		}
	}

	/**
	 * The ids equal the declaration order, 0 to 8, which handleState relies on when it maps an
	 * ordinal through byId. toString returns the description used in logs.
	 */
	public enum USECU_STATE {
		STATE_OFF(0, "Off state"), STATE_START(1, "Start state"), STATE_PAIRING(
				2, "Pairing state"), STATE_DISABLE(3, "Idle state"), STATE_PROTECTED(
				4, "Protected state"), STATE_QUASIALERT(
				5, "Quasi-Alert state"), STATE_NBALERT(6, "NB Alert state"), STATE_ALERT(7,
				"Disconnected, Alert state"), STATE_MUTEALERT(8,
				"Alert, MUTE alarm UI state");

		private int id;
		private String name;

		private USECU_STATE(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getId() {
			return this.id;
		}

		@Override
		public String toString() {
			return this.name;
		}

		/**
		 * Matches the description, not the constant name, ignoring case, and returns null when
		 * nothing matches. Example: "idle STATE" returns STATE_DISABLE, while "STATE_DISABLE"
		 * returns null.
		 */
		public static USECU_STATE byName(String name) {
			for (USECU_STATE e : USECU_STATE.values()) {
				if (e.name.equalsIgnoreCase(name)) {
					return e;
				}
			}
			return null;
		}

		/**
		 * Linear search over all values; an id outside 0 to 8 returns null.
		 */
		public static USECU_STATE byId(int id) {
			for (USECU_STATE e : USECU_STATE.values()) {
				if (e.id == id) {
					return e;
				}
			}
			return null;
		}
	}	
}
