/*
 * Checks under Robolectric that the manifest registers exactly one input method,
 * MyInputMethodService, guarded by the BIND_INPUT_METHOD permission, and that the service asks for
 * its input view to be shown.
 */
package com.brilator.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyInputMethodServiceTest {
	@Test
	public void registeredInputMethodAlwaysShowsItsInputView() {
		// Input methods are services that handle the android.view.InputMethod action, so querying
		// that action lists the ones the app's manifest declares.
		List<ResolveInfo> methods = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentServices(new Intent("android.view.InputMethod"), PackageManager.GET_META_DATA);
		assertEquals(1, methods.size());
		assertEquals(MyInputMethodService.class.getName(), methods.get(0).serviceInfo.name);
		assertEquals(Manifest.permission.BIND_INPUT_METHOD, methods.get(0).serviceInfo.permission);
		// setupService builds the service and runs its onCreate before the check is made.
		assertTrue(Robolectric.setupService(MyInputMethodService.class).onEvaluateInputViewShown());
	}
}
