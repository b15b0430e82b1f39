/* Stand-in for the UC game SDK (a sign-in and billing service), not a rebuild; see README. */
package cn.uc.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.exception.AliNotInitException;
import cn.uc.gamesdk.open.GameParamInfo;
import cn.uc.gamesdk.param.SDKParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Answers through events posted to the main looper: 1 init ok, 2 init failed, 4 login (sid),
 * 13/14 logout ok/failed, 15/16 exit confirmed/cancelled. Payments always stay unpaid.
 */
public class UCGameSdk {
	private static final String TAG = "UCGameSdk";
	private static final UCGameSdk SDK = new UCGameSdk();

	private final Set<SDKEventReceiver> receivers = new LinkedHashSet<>();
	private boolean inited;
	private String sid;

	public static UCGameSdk defaultSdk() {
		return SDK;
	}

	public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
		if (activity == null) {
			throw new AliLackActivityException();
		}
		int gameId = ((GameParamInfo) params.get("gameParams")).getGameId();
		inited = gameId > 0;
		post(inited ? 1 : 2, "invalid gameId " + gameId);
	}

	public void registerSDKEventReceiver(SDKEventReceiver receiver) {
		if (receiver != null) {
			receivers.add(receiver);
		}
	}

	public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
		receivers.remove(receiver);
	}

	/**
	 * Login here shows no sign-in screen: it makes a random sid at once and posts it as event 4.
	 * The UC game SDK has the player sign in first.
	 */
	public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
		check(activity, params);
		sid = UUID.randomUUID().toString();
		post(4, sid);
	}

	public void logout(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
		check(activity, params);
		post(sid == null ? 14 : 13, null);
		sid = null;
	}

	public void exit(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
		check(activity, params);
		new Handler(Looper.getMainLooper()).post(() -> new AlertDialog.Builder(activity)
				.setMessage("确定退出游戏吗？")
				.setPositiveButton("退出", (dialog, which) -> post(15, "exit"))
				.setNegativeButton("继续游戏", (dialog, which) -> post(16, "cancel"))
				.show());
	}

	/**
	 * Nothing is charged here: once the fields are present, pay only logs the params with unpaid
	 * and posts no event. The UC game SDK's pay starts a payment.
	 */
	public void pay(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
		check(activity, params, "amount", "cpOrderId", "accountId", "notifyUrl", "sign", "signType");
		Log.i(TAG, "pay " + params + ": unpaid");
	}

	public void submitRoleData(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
		check(activity, params, "roleId", "roleName", "roleLevel", "roleCTime", "zoneId", "zoneName");
		Log.i(TAG, "submitRoleData " + params);
	}

	private void check(Activity activity, SDKParams params, String... needed)
			throws AliLackActivityException, AliNotInitException {
		if (activity == null) {
			throw new AliLackActivityException();
		}
		if (!inited) {
			throw new AliNotInitException();
		}
		for (String name : needed) {
			if (params.get(name) == null) {
				throw new IllegalArgumentException("missing " + name);
			}
		}
	}

	private void post(int event, String arg) {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (SDKEventReceiver receiver : new ArrayList<>(receivers)) {
				for (Method method : receiver.getClass().getDeclaredMethods()) {
					Subscribe subscribe = method.getAnnotation(Subscribe.class);
					if (subscribe != null && subscribe.event() == event) {
						method.setAccessible(true);
						try {
							method.invoke(receiver, method.getParameterCount() == 0 ? new Object[0] : new Object[] {arg});
						} catch (ReflectiveOperationException e) {
							throw new RuntimeException(e);
						}
					}
				}
			}
		});
	}
}
