/*
 * Drives AppActivity and AFSDK end to end under Robolectric against a local GameServer, checking
 * the message codes, toasts, log lines and server log that each job produces. The AFSDK singleton
 * and the SDK state behind it live across tests, so the methods run in name order. a and b run
 * before any login, so the session check still sees no account, and z destroys the activity last.
 * HTTP replies and SDK events wait on the main looper and only run when a test idles it.
 */
package com.zenvenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.AppActivity;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import server.GameServer;

/** The jobs through AppActivity, in order: the session check before any login, the destroy last. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkJobsTest {

	/**
	 * Holds the codes received by the Handler set in launch, in arrival order.
	 */
	static final List<Integer> messages = new CopyOnWriteArrayList<>();
	static String serverUrl;
	static final AFSDK afsdk = AFSDK.getInstance();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the OS pick a free port, and the URL uses the port actually bound. The guard
		// keeps a second call from starting another server.
		if (serverUrl == null) {
			serverUrl = "http://127.0.0.1:" + GameServer.start(0).getAddress().getPort();
		}
	}

	/** Launches AppActivity as the game does, its messages going to {@link #messages}. */
	static ActivityController<AppActivity> launch(Intent intent) {
		messages.clear();
		// The handler is set before the activity is built, so it catches the message sent while
		// onCreate starts the SDK.
		afsdk.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		});
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
		// Client_Url is pointed at the local server, replacing any value from sdk.properties. idle
		// then runs what the launch posted, so the init message is already in the list on return.
		afsdk.setValue("Client_Url", serverUrl);
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 50 ms make the ten seconds, and each round idles the main looper where
		// replies and events wait. If the condition never holds, the final assert fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	static void call(String funName, int expectedMessage) throws InterruptedException {
		// Clearing first means a code left from an earlier call cannot satisfy the wait.
		messages.clear();
		afsdk.callFunction(funName);
		await(() -> messages.contains(expectedMessage));
	}

	static String lastLog(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		// An empty string means nothing was logged under the tag, which several tests assert.
		return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
	}

	static void setRole() {
		afsdk.setValue("Game_Role_Level", "12");
		afsdk.setValue("Game_Role_Create_Date", "1700000000123");
		afsdk.setValue("Game_Role_Identityid", "role7");
		afsdk.setValue("Game_Role_Name", "hero");
		afsdk.setValue("Game_Server_Id", "s3");
		afsdk.setValue("Game_Server_Name", "zone three");
	}

	@Test
	public void a_startSendsInitOk() {
		launch(new Intent());
		assertEquals(List.of(1000), messages);
	}

	@Test
	public void b_checkSessionBeforeAndAfterLogin() throws Exception {
		launch(new Intent());
		// Expects 1007 before any login and 1006 after it. This only holds while no earlier test
		// has logged in.
		call("Fun_CheckSession", 1007);
		call("Fun_Login", 1002);
		call("Fun_CheckSession", 1006);
	}

	@Test
	public void c_loginStoresTheServersAccount() throws Exception {
		launch(new Intent());
		call("Fun_Login", 1002);
		// The account comes from the server's GET_SID reply: acc- followed by the first 16 hex
		// digits of the sid's MD5.
		assertTrue(afsdk.getValue("Game_Sdk_Uid").startsWith("acc-"));
		// Nothing listens on port 1, so the same login fails and sends 1003.
		afsdk.setValue("Client_Url", "http://127.0.0.1:1");
		call("Fun_Login", 1003);
	}

	@Test
	public void d_switchAccountLogsInAgain() throws Exception {
		launch(new Intent());
		call("Fun_Login", 1002);
		String before = afsdk.getValue("Game_Sdk_Uid");
		// A switch makes a new random sid, so the server derives a different account from it.
		call("Fun_SwitchAccount", 1002);
		assertNotEquals(before, afsdk.getValue("Game_Sdk_Uid"));
	}

	@Test
	public void e_userCenterToast() {
		launch(new Intent());
		afsdk.callFunction("Fun_EnterUserCenter");
		assertEquals("请通过悬浮窗进行操作", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void f_roleCreateAndLevelUpSubmitRoleData() {
		launch(new Intent());
		setRole();
		// Both hooks must log the same role data. SDKParams sorts by key, which fixes the order in
		// the expected text. 1700000000123 must show as 1700000000, with its last three digits
		// dropped.
		for (String funName : new String[] {"Fun_OnRoleCreate", "Fun_OnRoleLevelUp"}) {
			ShadowLog.clear();
			afsdk.callFunction(funName);
			assertTrue(lastLog("UCGameSdk").contains("roleCTime=1700000000, roleId=role7, roleLevel=12,"));
		}
	}

	@Test
	public void g_enterGameSendsRoleAndImei() throws Exception {
		AppActivity activity = launch(new Intent()).get();
		call("Fun_Login", 1002);
		setRole();
		// Gives sendImei a known device id to look for in the server log.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
		afsdk.callFunction("Fun_OnEnterGame");
		assertTrue(lastLog("UCGameSdk").contains("roleName=hero, zoneId=s3, zoneName=zone three}"));
		String sent = "SEND_IMEI imei=861234567890123 accountId=" + afsdk.getValue("Game_Sdk_Uid");
		// The server logs on its own thread, so the test waits instead of checking once.
		await(() -> GameServer.log.contains(sent));
	}

	@Test
	public void h_chargePaysWithTheServersSign() throws Exception {
		launch(new Intent());
		call("Fun_Login", 1002);
		setRole();
		afsdk.setValue("Game_Charge_Money", "30");
		afsdk.setValue("Game_Charge_Cpid", "order42");
		ShadowLog.clear();
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // a device whose decimal separator is a comma
		afsdk.chargeCoin();
		await(() -> lastLog("UCGameSdk").startsWith("pay "));
		Locale.setDefault(locale);
		// 30 must be written as 30.00 even under a comma locale. The sign is the server's 32-digit
		// hex MD5, and pay ends its log line with unpaid.
		assertTrue(lastLog("UCGameSdk").matches("pay \\{accountId=acc-\\w+, amount=30\\.00, callbackInfo=order42, "
				+ "cpOrderId=order42, notifyUrl=http://127.0.0.1:8080/pay_notify, sign=[0-9a-f]{32}, signType=MD5}: unpaid"));

		ShadowLog.clear();
		// An unreachable server ends in onFailure, so nothing is paid.
		afsdk.setValue("Client_Url", "http://127.0.0.1:1");
		afsdk.chargeCoin();
		await(() -> lastLog("AFSDK").startsWith("charge sign request failed"));
		assertEquals("", lastLog("UCGameSdk"));

		afsdk.setValue("Client_Url", serverUrl);
		// The test expects the server to refuse a request without an account id, so nothing is
		// paid.
		afsdk.setValue("Game_Sdk_Uid", null);
		afsdk.chargeCoin();
		await(() -> lastLog("AFSDK").startsWith("charge sign refused"));
		assertEquals("", lastLog("UCGameSdk"));
	}

	@Test
	public void i_quitDialogCancelKeepsPlayingConfirmEndsTheProcess() {
		AppActivity activity = launch(new Intent()).get();
		afsdk.callFunction("Fun_QuitDialog");
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Cancel must leave the activity running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(activity.isFinishing());

		int[] exitStatus = {-1};
		// checkPermission is left empty so nothing else is refused while this manager is set.
		// checkExit records the status and throws, so System.exit cannot end the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("exit trapped");
			}
		});
		try {
			afsdk.callFunction("Fun_QuitDialog");
			idle();
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		} catch (RuntimeException expected) {
			// System.exit(0) was trapped.
		} finally {
			System.setSecurityManager(null);
		}
		// Confirm must both finish the activity and ask to exit with status 0.
		assertTrue(activity.isFinishing());
		assertEquals(0, exitStatus[0]);
	}

	@Test
	public void j_initFailureToastsAndSends1001() {
		// A Custom_Gameid of 0 is expected to make init fail, with 1001 and a failure toast. The
		// value is set back right after so later launches start again.
		afsdk.setValue("Custom_Gameid", "0");
		launch(new Intent());
		afsdk.setValue("Custom_Gameid", "1001");
		assertEquals(List.of(1001), messages);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("初始化失败"));
	}

	@Test
	public void z_destroyUnregistersTheReceiver() {
		ActivityController<AppActivity> controller = launch(new Intent());
		assertEquals(List.of(1000), messages);
		// After a destroy, a login's result must reach nothing under the Cocos2dx tag. A fresh
		// launch must then start the SDK again and send 1000.
		controller.pause().stop().destroy();
		ShadowLog.clear();
		afsdk.callFunction("Fun_Login");
		idle();
		assertEquals("", lastLog("Cocos2dx"));
		launch(new Intent());
		assertEquals("a fresh launch after a destroy inits again", List.of(1000), messages);
	}
}
