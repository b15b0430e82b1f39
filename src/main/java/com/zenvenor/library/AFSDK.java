/*
 * Keeps one process-wide bridge that the launcher activity sets up. init loads sdk.properties once
 * into a string map and then starts SDK. Game code and SDK code share that map through getValue
 * and setValue, and map function names to SDK methods that callFunction runs by reflection.
 * Results reach the game as message codes through the Handler it sets. The charge flow first asks
 * the game's server for a sign over HTTP. init must run before any call that uses the activity.
 */
package com.zenvenor.library;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenvenor.sdk.SDK;

import org.apache.http.Header;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The game's bridge to the channel SDK: it keeps the settings and Game_* values, calls the SDK
 * method registered for a function name, and hands SDK's messages to the game's Handler.
 */
public class AFSDK {

	private static final String TAG = "AFSDK";
	private static final AFSDK instance = new AFSDK();

	/**
	 * Holds the keys from sdk.properties plus the Game_* values the game sets. A null value is
	 * stored and read back as null, the same as a missing key.
	 */
	private final Map<String, String> values = new HashMap<>();
	/**
	 * Maps a function name to an SDK method name; registering a name again replaces the earlier
	 * method.
	 */
	private final Map<String, String> functions = new HashMap<>();
	private boolean settingsLoaded = false;
	private Activity activity;
	private Handler handler;

	public static AFSDK getInstance() {
		return instance;
	}

	/** Called by the launcher activity's onCreate. */
	public void init(Activity activity) {
		this.activity = activity;
		// Settings load only once per process, so values changed with setValue survive later
		// launches instead of being reset to the file's values. The flag is set before loading, so
		// a failed load is not retried.
		if (!settingsLoaded) {
			settingsLoaded = true;
			Properties settings = new Properties();
			try (InputStream in = activity.getAssets().open("sdk.properties")) {
				settings.load(in);
			} catch (IOException e) {
				// A missing or unreadable file is only logged; values keeps what it had and the
				// SDK still starts.
				Log.e(TAG, "sdk.properties", e);
			}
			for (String key : settings.stringPropertyNames()) {
				values.put(key, settings.getProperty(key));
			}
		}
		SDK.globalInit();
		SDK.androidOnCreate();
	}

	public Context getContext() {
		return activity;
	}

	public String getValue(String key) {
		return values.get(key);
	}

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	public void registerFunction(String funName, String methodName) {
		functions.put(funName, methodName);
	}

	/** Calls the public static SDK method registered for funName. */
	public void callFunction(String funName) {
		// An unregistered name only logs a warning, so a lifecycle hook that nothing registered
		// does no harm.
		String methodName = functions.get(funName);
		if (methodName == null) {
			Log.w(TAG, "no function registered as " + funName);
			return;
		}
		try {
			// getMethod finds only public methods with no parameters, and invoking with a null
			// target works only for static ones. An exception thrown inside the method arrives
			// wrapped and is rethrown with funName as the message.
			SDK.class.getMethod(methodName).invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(funName, e);
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void sendEmptyMessage(int what) {
		// Before setHandler is called, messages are dropped, not queued.
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	public void ToastMessage(String message) {
		// Posting to the UI thread lets this be called from any thread.
		activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
	}

	/** Sends the device IMEI with the account to the game's server. */
	public void sendImei() {
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		RequestParams params = new RequestParams();
		params.put("operation", "SEND_IMEI");
		params.put("imei", telephony.getDeviceId());
		params.put("accountId", getValue("Game_Sdk_Uid"));
		// The reply is not examined; the plain handler only receives it.
		HttpUtil.get(getValue("Client_Url"), params, new JsonHttpResponseHandler());
	}

	/**
	 * The game's charge entry, called once Game_Charge_Money, Game_Charge_Cpid, Game_Server_Id and
	 * the role values are set: the server signs the order, then Fun_Charge pays through UC.
	 */
	public void chargeCoin() {
		RequestParams params = new RequestParams();
		// SDK supplies the request parameters. Only a reply with status 1 is handed back to SDK,
		// and getChargeCoinParams must run before Fun_Charge pays.
		SDK.setChargeCoinParams(params);
		HttpUtil.get(getValue("Client_Url") + "/get_sign", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// optInt gives 0 when status is missing or not a number, which counts as a
				// refusal.
				if (response.optInt("status") == 1) {
					SDK.getChargeCoinParams(response);
					callFunction("Fun_Charge");
				} else {
					Log.e(TAG, "charge sign refused: " + response);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Network errors and error statuses with a JSON body end here, and no payment is
				// started.
				Log.e(TAG, "charge sign request failed: " + errorResponse, throwable);
			}
		});
	}
}
