/*
 * Connects a game's script layer to the UC game SDK: it registers named entry points with AFSDK,
 * initialises the platform SDK when the activity is first created, and forwards login, logout,
 * exit, payment and role-data calls. A login's sid goes to tryEnterGame, which trades it with the
 * game server for an account id; the id is kept in mAccountId and in the AFSDK value
 * "Game_Sdk_Uid", and results go back to AFSDK as numbered empty messages. State lives in static
 * fields: mContext must be set by androidOnCreate before any other call, because every platform
 * call casts it to Activity. getChargeCoinParams stores the sign under the same keys that
 * SDK_ChargeCoin reads, so it must run first for a sign to be sent.
 */
package com.zenvenor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.uc.gamesdk.UCGameSdk;
import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.exception.AliNotInitException;
import cn.uc.gamesdk.open.GameParamInfo;
import cn.uc.gamesdk.open.UCOrientation;
import cn.uc.gamesdk.param.SDKParams;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class SDK {

	/**
	 * Key names under which getChargeCoinParams stores the server's sign; SDK_ChargeCoin reads the
	 * same literal strings back.
	 */
	public static final String CHARGE_SIGN = "Game_sign";
	public static final String CHARGE_SIGNTYPE = "Game_signtype";
	/**
	 * Taken from AFSDK in androidOnCreate and cast to Activity wherever used; doInit calls
	 * getIntent on it, so it must already be set there.
	 */
	private static Context mContext = null;
	
	public static boolean isRunFlashScreen = true;
	/**
	 * True when the activity was relaunched with FLAG_ACTIVITY_BROUGHT_TO_FRONT; the lifecycle
	 * hooks then only log, and androidOnDestroy leaves the receiver registered.
	 */
	public static boolean mRepeatCreate = false;

	private static final int SHOW_FLOAT = 1000;
	private static final int HIDE_FLOAT = 1001;

	/**
	 * Intent data URI, or the "data" extra when that is empty; handed to initSdk as "pullup_info".
	 */
	private static String pullupInfo;
	/**
	 * Null until the first login succeeds; both server checks send it as "sid".
	 */
	private static String mSid = null;
	/**
	 * Set only by a successful tryEnterGame; SDK_ChargeCoin sends it as the paying account.
	 */
	private static String mAccountId = null;
	
	private static Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			msg.getData();
		}
	};

	/**
	 * Once doInit registers this receiver, the UC SDK calls these private methods by their event
	 * numbers, until androidOnDestroy unregisters it.
	 */
	private static SDKEventReceiver receiver = new SDKEventReceiver() {

		@Subscribe(event = 1)
		private void onInitSucc() {
			AFSDK.getInstance().sendEmptyMessage(1000);
		}

		@Subscribe(event = 2)
		private void onInitFailed(String message) {
			AFSDK.getInstance().ToastMessage("初始化失败: " + message);
			AFSDK.getInstance().sendEmptyMessage(1001);
		}

		@Subscribe(event = 4)
		private void onLoginSucc(String sid) {

			// Stored before tryEnterGame because that method reads mSid rather than taking a
			// parameter.
			mSid = sid;
			SDK.tryEnterGame();
			

		}

		@Subscribe(event = 5)
		private void onLoginFailed(String desc) {
		}

		@Subscribe(event = 13)
		private void onLogoutSucc() {
			// Reopening login right after logout is what turns SDK_SwitchAccount into a new login,
			// which leads back to onLoginSucc and tryEnterGame.
			SDK_Login();
		}

		@Subscribe(event = 14)
		private void onLogoutFailed() {
		}

		@Subscribe(event = 15)
		private void onExit(String msg) {
			((Activity) mContext).finish();
			System.exit(0);

		}

		@Subscribe(event = 16)
		private void onExitCanceled(String msg) {

		}

	};
	
	public static void runBaiduFlashScreen(Context context) {
		return;
	}
	
	/**
	 * Entry point for the activity's creation. On a brought-to-front relaunch it only sets
	 * mRepeatCreate; otherwise it registers the lifecycle hooks and initialises the SDK once.
	 */
	public static void androidOnCreate() {

		Log.e("Cocos2dx", "!!! androidOnCreate");

		mContext = AFSDK.getInstance().getContext();

		Activity aliSdkActivity = (Activity) mContext;
		Intent intent = aliSdkActivity.getIntent();
		int flags = intent.getFlags();
		// Bit test on the launch flags; any other flag combination counts as a fresh create.
		if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			Log.i("AppActivity", "onCreate with flag FLAG_ACTIVITY_BROUGHT_TO_FRONT");
			mRepeatCreate = true;
		} else {
			AFSDK.getInstance().registerFunction("Fun_Android_On_Start", "androidOnStart");
			AFSDK.getInstance().registerFunction("Fun_Android_On_Restart", "androidOnRestart");
			AFSDK.getInstance().registerFunction("Fun_Android_On_Resume", "androidOnResume");
			AFSDK.getInstance().registerFunction("Fun_Android_On_Pause", "androidOnPause");
			AFSDK.getInstance().registerFunction("Fun_Android_On_Stop", "androidOnStop");
			AFSDK.getInstance().registerFunction("Fun_Android_On_New_Intent", "androidOnNewIntent");
			AFSDK.getInstance().registerFunction("Fun_Android_On_Activity_Result", "androidOnActivityResult");
			AFSDK.getInstance().registerFunction("Fun_Android_On_Destroy", "androidOnDestroy");

			doInit();
		}

	}
	
	/**
	 * Each lifecycle hook only logs, and only for a repeated create; for a fresh create it does
	 * nothing.
	 */
	public static void androidOnStart() {
		if (mRepeatCreate) {
			Log.i("AppActivity", "onStart is repeat activity!");
		}
	}

	public static void androidOnRestart() {
		if (mRepeatCreate) {
			Log.i("AppActivity", "onRestart is repeat activity!");
		}
	}

	public static void androidOnResume() {
		if (mRepeatCreate) {
			Log.i("AppActivity", "onResume is repeat activity!");
		}
	}

	public static void androidOnPause() {
		if (mRepeatCreate) {
			Log.i("AppActivity", "onPause is repeat activity!");
		}
	}

	public static void androidOnStop() {
		if (mRepeatCreate) {
			Log.i("AppActivity", "onStop is repeat activity!");
		}
	}

	public static void androidOnNewIntent() {
		if (mRepeatCreate) {
			Log.i("AppActivity", "onNewIntent is repeat activity!");
		}
	}

	public static void androidOnActivityResult() {
		if (mRepeatCreate) {
			Log.i("AppActivity", "onActivityResult is repeat activity!");
		}
	}

	public static void androidOnDestroy() {
		if (mRepeatCreate) {
			Log.i("AppActivity", "onDestroy is repeat activity!");
		} else {

			// Unregistering happens only for the instance that ran doInit; the receiver is kept,
			// so a later doInit registers it again.
			UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
		}

	}
	
	/**
	 * Maps the script-side names to the static methods below; it does not touch mContext, so it
	 * can run before androidOnCreate.
	 */
	public static void globalInit() {

		Log.d("Cocos2dx", "!!! globalInit");

		// 在lua中调用java使用的统一接口
		AFSDK.getInstance().registerFunction("Fun_Login", "SDK_Login");
		AFSDK.getInstance().registerFunction("Fun_CheckSession", "SDK_CheckSession");
		AFSDK.getInstance().registerFunction("Fun_SwitchAccount", "SDK_SwitchAccount");
		AFSDK.getInstance().registerFunction("Fun_QuitDialog", "SDK_QuitDialog");
		AFSDK.getInstance().registerFunction("Fun_EnterUserCenter", "SDK_EnterUserCenter");
		AFSDK.getInstance().registerFunction("Fun_Charge", "SDK_ChargeCoin");
		AFSDK.getInstance().registerFunction("Fun_OnRoleCreate", "SDK_OnRoleCreate");
		AFSDK.getInstance().registerFunction("Fun_OnRoleLevelUp", "SDK_OnRoleLevelUp");
		AFSDK.getInstance().registerFunction("Fun_OnEnterGame", "SDK_OnEnterGame");

	}

	/**
	 * Builds the SDK parameters from AFSDK values and starts initialisation. "Custom_Gameid" must
	 * parse as an int or parseInt throws NumberFormatException; any orientation other than exactly
	 * "portrait" gives landscape.
	 */
	private static void doInit() {

		String gameId = AFSDK.getInstance().getValue("Custom_Gameid");

		Intent intent = ((Activity) mContext).getIntent();
		pullupInfo = intent.getDataString();

		if (TextUtils.isEmpty(pullupInfo)) {
			pullupInfo = intent.getStringExtra("data");
		}

		// 1.创建游戏参数配置的对象
		GameParamInfo gameParamInfo = new GameParamInfo();

		// 在UC开放平台申请的实际GameID
		gameParamInfo.setGameId(Integer.parseInt(gameId));

		gameParamInfo.setEnableUserChange(true);

		// 服务器区服ID,不分区时，传0
		gameParamInfo.setServerId(0);

		// 设置游戏的横竖屏，竖屏为UCOrientation.PORTRAIT,横屏为UCOrientation.LANDSCAPE
		if (AFSDK.getInstance().getValue("Custom_Orientation").equals("portrait")) {
			gameParamInfo.setOrientation(UCOrientation.PORTRAIT);
		} else {
			gameParamInfo.setOrientation(UCOrientation.LANDSCAPE);
		}

		gameParamInfo.setEnablePayHistory(true);

		gameParamInfo.setEnableUserChange(true);

		SDKParams sdkParams = new SDKParams();
		// 2.设置获取到的1中的GameParamInfo对象到SDKParams中.
		sdkParams.put("gameParams", gameParamInfo);

		sdkParams.put("debugMode", false);
		sdkParams.put("pullup_info", pullupInfo);

		// 3.使用参数调用init接口完成初始化请求
		try {
			// A missing-activity failure is only logged, and the receiver is still registered
			// below.
			UCGameSdk.defaultSdk().initSdk(((Activity) mContext), sdkParams);
		} catch (AliLackActivityException e) {
			e.printStackTrace();
		}
		UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);

	}

	/**
	 * Login result arrives later through the receiver; an uninitialised SDK or missing activity is
	 * only logged, and no message is sent.
	 */
	public static void SDK_Login() {

		try {
			UCGameSdk.defaultSdk().login(((Activity) mContext), null);
		} catch (AliLackActivityException e) {
			e.printStackTrace();
		} catch (AliNotInitException e) {
			// initSDK未成功，未执行登录操作
			e.printStackTrace();
		}

	}

	/**
	 * Asks the game server at Client_Url + "/get_sid" to resolve mSid. Success needs status 1 and
	 * data.accountId: for {"status":1,"data":{"accountId":"42"}} mAccountId becomes "42",
	 * "Game_Sdk_Uid" is set and message 1002 is sent. Any other status, a missing field or an HTTP
	 * failure sends 1003.
	 */
	private static void tryEnterGame() {

		Log.e("Cocos2dx", "!!! tryEnterGame ");

		String url = AFSDK.getInstance().getValue("Client_Url") + "/get_sid";
		RequestParams params = new RequestParams();
		params.put("operation", "GET_SID");
		params.put("sid", mSid);
		System.out.println("!!!params=" + params.toString());
		// Runs asynchronously; the fields are updated only when a callback fires.
		HttpUtil.get(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.d("Cocos2dx", "!!! onSuccess response = " + response);
				
				// The flag is set only after accountId has been read, so a partial response that
				// throws counts as a failure.
				boolean isOK = false;
				try {
					if (response.getInt("status") == 1) {
						mAccountId = response.getJSONObject("data").getString("accountId");
						isOK = true;
						
						AFSDK.getInstance().setValue("Game_Sdk_Uid", mAccountId);
						AFSDK.getInstance().sendEmptyMessage(1002);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (!isOK) {
					AFSDK.getInstance().sendEmptyMessage(1003);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.d("Cocos2dx", "!!! onFailure response = " + errorResponse);
				
				AFSDK.getInstance().sendEmptyMessage(1003);
			}
		});

	}

	/**
	 * Reports role data, then hands the device identifier to AFSDK.
	 */
	public static void SDK_OnEnterGame() {
		submitExtendData(); 
		AFSDK.getInstance().sendImei();
	}


	/**
	 * Same session query, sent to Client_Url itself; it posts 1006 when the response carries
	 * status 1 and an accountId, and 1007 otherwise, without changing any field.
	 */
	public static void SDK_CheckSession() {

		String url = AFSDK.getInstance().getValue("Client_Url");
		RequestParams params = new RequestParams();
		params.put("operation", "GET_SID");
		params.put("sid", mSid);

		HttpUtil.get(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.e("Cocos2dx", "!!! onSuccess response = " + response);

				boolean isOK = false;
				
				try {
					if (response.getInt("status") == 1) {
						// The value is discarded; reading it only checks that it is present,
						// because getString throws and leaves isOK false.
						response.getJSONObject("data").getString("accountId");
						isOK = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				

				if (!isOK) {
					AFSDK.getInstance().sendEmptyMessage(1007);

				} else
					AFSDK.getInstance().sendEmptyMessage(1006);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				AFSDK.getInstance().sendEmptyMessage(1007);
			}
		});
	}

	/**
	 * Logging out triggers onLogoutSucc, which opens login again.
	 */
	public static void SDK_SwitchAccount() {

		try {
			UCGameSdk.defaultSdk().logout((Activity) mContext, null);
		} catch (AliLackActivityException e) {
			e.printStackTrace();
		} catch (AliNotInitException e) {
			// initSDK未成功，未执行登出操作
			e.printStackTrace();
		}

	}

	/**
	 * Shows the SDK's exit dialog; confirming reaches onExit, which ends the process, and
	 * cancelling does nothing.
	 */
	public static void SDK_QuitDialog() {

		// 调用退出游戏
		try {
			UCGameSdk.defaultSdk().exit(((Activity) mContext), null);
		} catch (AliLackActivityException e) {
			e.printStackTrace();
		} catch (AliNotInitException e) {
			// initSDK未成功，未执行退出操作
			e.printStackTrace();
		}

	}

	/**
	 * No user centre call is made; the toast tells the player to use the floating window instead.
	 */
	public static void SDK_EnterUserCenter() {
		AFSDK.getInstance().ToastMessage("请通过悬浮窗进行操作");
	}


	/**
	 * Fills the request sent to the game server before paying. The account id comes from
	 * "Game_Sdk_Uid", so it is only set after tryEnterGame has succeeded.
	 */
	public static void setChargeCoinParams(RequestParams params) {

		String accountId = AFSDK.getInstance().getValue("Game_Sdk_Uid");

		String pay_money_str = AFSDK.getInstance().getValue("Game_Charge_Money");
		int pay_money = Integer.parseInt(pay_money_str);

		// Whole units are printed with two decimals, e.g. "6" becomes "6.00". Locale.US keeps the
		// decimal point on every device. A non-numeric or missing money value throws
		// NumberFormatException.
		String amount_str = String.format(Locale.US, "%.2f", pay_money / 1.00f);

		// 支付结果通知
		String notifyUrl = AFSDK.getInstance().getValue("Pay_Callback_Url");

		params.add("notifyUrl", notifyUrl);
		// 账户ID
		params.add("accountId", accountId);
		// 支付金额
		params.add("money", amount_str);
		// 校验串
		params.add("sign", "123");

		System.out.println("!!!! params==" + params);
	}

	/**
	 * Expects {"data":{"sign":...,"signType":...}}. The sign is stored before signType is read, so
	 * a response missing only signType leaves a new sign beside the old signType; the
	 * JSONException is only logged.
	 */
	public static void getChargeCoinParams(JSONObject jsonObject) {
		try {
			JSONObject dataObj = jsonObject.getJSONObject("data");
			
			System.out.println("!!! getChargeCoinParams==" + dataObj);
			
			String sign = dataObj.getString("sign");
			AFSDK.getInstance().setValue(SDK.CHARGE_SIGN, sign);

			String signType = dataObj.getString("signType");
			AFSDK.getInstance().setValue(SDK.CHARGE_SIGNTYPE, signType);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the SDK payment with values from AFSDK: the money is formatted as in
	 * setChargeCoinParams, and cpid serves as both callbackInfo and cpOrderId. The role values
	 * read below are discarded, and failures are only logged, with no message sent.
	 */
	public static void SDK_ChargeCoin() {

		String pay_money_str = AFSDK.getInstance().getValue("Game_Charge_Money");
		int pay_money = Integer.parseInt(pay_money_str);

		String amount_str = String.format(Locale.US, "%.2f", pay_money / 1.00f); // 支付金额


		String notifyUrl = AFSDK.getInstance().getValue("Pay_Callback_Url"); // 支付结果通知

		AFSDK.getInstance().getValue("Game_Role_Level"); // 角色等级
		AFSDK.getInstance().getValue("Game_Role_Name"); // 角色名

		AFSDK.getInstance().getValue("Game_Role_Identityid"); // 游戏厂商角色Id
		String cpid = AFSDK.getInstance().getValue("Game_Charge_Cpid"); // CP订单号 必须唯一
		String signType = AFSDK.getInstance().getValue("Game_signtype"); 
		String sign = AFSDK.getInstance().getValue("Game_sign"); 
		String gameServerId = AFSDK.getInstance().getValue("Game_Server_Id"); 
		Log.e("!!!serverid:", gameServerId);
		SDKParams sdkParams = new SDKParams();
		// 支付成功后会回调该值,方便cp自行校验订单
		sdkParams.put("callbackInfo", cpid);
		sdkParams.put("notifyUrl", notifyUrl);
		sdkParams.put("amount", amount_str);
		sdkParams.put("cpOrderId", cpid); //CP订单号 必须唯一
		// Null if tryEnterGame has not succeeded since start.
		sdkParams.put("accountId", mAccountId);
		sdkParams.put("signType", signType);
		sdkParams.put("sign", sign);
		try {
			UCGameSdk.defaultSdk().pay((Activity) mContext, sdkParams);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (AliLackActivityException e) {
			e.printStackTrace();
		} catch (AliNotInitException e) {
			// initSDK未成功，未执行支付操作
			e.printStackTrace();
		}
	}
	
	/**
	 * Role creation and level-up send the same role data snapshot.
	 */
	public static void SDK_OnRoleCreate() {
		submitExtendData();
	}

	public static void SDK_OnRoleLevelUp() {
		submitExtendData();
	}

	/**
	 * Reports the current role to the SDK. Parsing happens before the try, so a non-numeric level
	 * or date throws NumberFormatException to the caller.
	 */
	private static void submitExtendData() {

		long roleLevel = Long.parseLong(AFSDK.getInstance().getValue("Game_Role_Level"));
		// The stored creation time is divided by 1000, e.g. 123456789 becomes 123456; the
		// remainder is dropped.
		long roleCTime = Long.parseLong(AFSDK.getInstance().getValue("Game_Role_Create_Date")) / 1000;
		String roleId = AFSDK.getInstance().getValue("Game_Role_Identityid");
		String roleName = AFSDK.getInstance().getValue("Game_Role_Name");
		String zoneId = AFSDK.getInstance().getValue("Game_Server_Id");
		String zoneName = AFSDK.getInstance().getValue("Game_Server_Name");
		Log.e("!!!serverid:", zoneId);
        SDKParams params = new SDKParams();
        //角色信息请求参数
        params.put("roleId",roleId);
        params.put("roleName",roleName);
        params.put("roleLevel",roleLevel);
        params.put("roleCTime",roleCTime);
        params.put("zoneId",zoneId);
        params.put("zoneName",zoneName);
        try {
			UCGameSdk.defaultSdk().submitRoleData((Activity) mContext, params);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (AliNotInitException e) {
			e.printStackTrace();
		} catch (AliLackActivityException e) {
			e.printStackTrace();
		}
	}

}
