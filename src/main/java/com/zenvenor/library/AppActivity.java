/*
 * Forwards the launcher activity's lifecycle to AFSDK. onCreate hands the activity to init, and
 * each later callback first does the platform's own handling. It then runs the SDK method
 * registered under a fixed Fun_Android_* name.
 */
package com.zenvenor.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The launcher activity: hands itself to AFSDK and forwards its lifecycle to the registered hooks. */
public class AppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init must come first, because AFSDK keeps this activity for its toasts and requests from
		// here on.
		AFSDK.getInstance().init(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AFSDK.getInstance().callFunction("Fun_Android_On_Start");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		AFSDK.getInstance().callFunction("Fun_Android_On_Restart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		AFSDK.getInstance().callFunction("Fun_Android_On_Resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AFSDK.getInstance().callFunction("Fun_Android_On_Pause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		AFSDK.getInstance().callFunction("Fun_Android_On_Stop");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the name is passed, so the hook gets neither the intent nor, in onActivityResult,
		// the codes and data.
		AFSDK.getInstance().callFunction("Fun_Android_On_New_Intent");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AFSDK.getInstance().callFunction("Fun_Android_On_Activity_Result");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AFSDK.getInstance().callFunction("Fun_Android_On_Destroy");
	}
}
