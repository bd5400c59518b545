/*
 * Runs one session to read, not to check: a plain host activity calls GotoUnity with a listener
 * proxy that prints each call, and MainActivity is created from the intent the host recorded.
 * Unity-side calls then open Bluetooth, connect and send a frame before the host asks for a
 * download.
 */
package com.example.bluetoothlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: a host app opens the game, then Unity's scripts and the host app call MainActivity.
 * What Unity receives shows as "I/UnityPlayer: gameObject method message" lines.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		// Routing ShadowLog to standard output is what prints the UnityPlayer lines; nothing here
		// asserts.
		ShadowLog.stream = System.out;
		Activity host = Robolectric.setupActivity(Activity.class);
		MainActivity.UnityListener listener = (MainActivity.UnityListener) Proxy.newProxyInstance(
				MainActivity.class.getClassLoader(), new Class<?>[] {MainActivity.UnityListener.class},
				(proxy, method, args) -> {
					System.out.println("host app got " + method.getName() + Arrays.toString(args));
					return null;
				});
		MainActivity.GotoUnity(host, "model-7", "Robot", "/sdcard/robot.png", 1, listener);
		MainActivity game = UnityJobsTest.start(shadowOf(host).getNextStartedActivity());

		game.platformInit("MainClient");
		game.OpenBluetooth("MainClient");
		System.out.println("IsOpenBluetooth: " + game.IsOpenBluetooth());
		game.ConnenctBluetooth("00:11:22:33:44:55");
		// Idles the looper until the connect callback arrives, so SendMsg runs afterwards;
		// otherwise it throws after about 5 s.
		UnityJobsTest.await("MainClient ConnenctCallBack");
		game.SendMsg((byte) 0x01, new byte[] {0x10}, 1);
		MainActivity.DownloadModel("model-8", 1);
		// DownloadModel only posts its message, so this idle is what delivers it.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
