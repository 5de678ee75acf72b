package com.fenrarel.trocatoque;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * The first broadcast registers the listener, which then hears every call for the life of the
 * process. The static status and pcontext are shared with it.
 */
public class IncomingCall extends BroadcastReceiver {
	public static int status = 0;
	public static Context pcontext;
	private static MyPhoneStateListener phoneListener;

	@Override
	public void onReceive(Context context, Intent intent) {
		pcontext = context;
		try {
			// TELEPHONY MANAGER class object to register one listner
			TelephonyManager tmgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Create Listner, once
			if (phoneListener == null) {
				phoneListener = new MyPhoneStateListener();
				// Register listener for LISTEN_CALL_STATE
				tmgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			}

		} catch (Exception e) {
			Log.e("Phone Receive Error", " " + e);
		}

	}

	private class MyPhoneStateListener extends PhoneStateListener {

		public void onCallStateChanged(int state, String incomingNumber) {
			/*Pegando as preferencias armazenadas*/
			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(pcontext);
			boolean troca_toque = sharedPrefs.getBoolean("troca_toque", false);
			// With the default "1440", this per-call path stays inactive unless "ligacao" was
			// chosen.
			String intervalo = sharedPrefs.getString("intervalo", "1440");

			if (troca_toque == true) {
				if (intervalo.equals("ligacao")) {

					// The service starts only when idle follows ringing, so once per incoming call.
					if (state == TelephonyManager.CALL_STATE_IDLE) {
						if (status == 1) {
							status = 0;
							Intent serviceIntent = new Intent(pcontext,
									Servico.class);
							pcontext.startService(serviceIntent);
						}
					}
					if (state == TelephonyManager.CALL_STATE_RINGING) {
						status = 1;
					}
				}
			}

		}

	}

}
