/*
 * Checks that a second launch carrying FLAG_ACTIVITY_BROUGHT_TO_FRONT leaves the already started
 * SDK alone. That launch must send no message and only log each lifecycle step under the
 * AppActivity tag.
 */
package com.zenvenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** A launch that brings the task to the front; it sets SDK.mRepeatCreate for the whole JVM. */
@RunWith(RobolectricTestRunner.class)
public class RepeatLaunchTest {

	@Test
	public void broughtToFrontSkipsInitAndOnlyLogs() {
		// A normal first launch runs first so the SDK is started, which sends 1000.
		SdkJobsTest.launch(new Intent());
		assertEquals(List.of(1000), SdkJobsTest.messages);
		// Clearing the log keeps only the repeat launch's lines for the comparison below.
		ShadowLog.clear();
		SdkJobsTest.launch(new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)).pause().stop().destroy();
		assertEquals(List.of(), SdkJobsTest.messages);
		List<String> logged = ShadowLog.getLogsForTag("AppActivity").stream().map(l -> l.msg).collect(Collectors.toList());
		assertEquals(List.of("onCreate with flag FLAG_ACTIVITY_BROUGHT_TO_FRONT", "onStart is repeat activity!",
				"onResume is repeat activity!", "onPause is repeat activity!", "onStop is repeat activity!",
				"onDestroy is repeat activity!"), logged);
	}
}
