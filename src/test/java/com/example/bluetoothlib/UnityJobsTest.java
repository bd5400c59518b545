/*
 * Drives MainActivity under Robolectric and checks two things: what reaches Unity, read back from
 * UnityPlayer log lines, and what reaches a recording UnityListener proxy. The static helpers
 * unity, await and start are also used by BluetoothJobsTest and UnityHostExample. Static
 * MainActivity calls post to the main looper, so tests idle it before asserting, and clearStatics
 * resets MainActivity's static fields before each test.
 */
package com.example.bluetoothlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** What reaches Unity or the host app: opening the game, photographs, listener calls, keys and helpers. */
@RunWith(RobolectricTestRunner.class)
public class UnityJobsTest {
	/**
	 * Each entry is a method name plus its argument list, e.g. SaveModel("Robot", 3) is stored as
	 * SaveModel[Robot, 3].
	 */
	private final List<String> calls = new ArrayList<>();
	/**
	 * Returns null for every call, which a Proxy allows only for listener methods with void or
	 * reference return types.
	 */
	private final MainActivity.UnityListener listener = (MainActivity.UnityListener) Proxy.newProxyInstance(
			MainActivity.class.getClassLoader(), new Class<?>[] {MainActivity.UnityListener.class},
			(proxy, method, args) -> {
				calls.add(method.getName() + Arrays.asList(args == null ? new Object[0] : args));
				return null;
			});

	/** What Unity has received so far, one "gameObject method message" line each. */
	static List<String> unity() {
		List<String> lines = new ArrayList<>();
		// Items accumulate in logging order for the whole test unless ShadowLog.clear() is called,
		// so an index such as get(2) counts every message so far.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			lines.add(item.msg);
		}
		return lines;
	}

	/** Delivers the activity's handler messages until Unity has one starting with prefix, for 5 s at most. */
	static String await(String prefix) throws InterruptedException {
		// 500 rounds with a 10 ms sleep give the 5 s limit; idling delivers messages already
		// posted, and the sleep lets other threads post theirs.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String line : unity()) {
				// The whole line is returned, e.g. "MainClient ConnenctCallBack 00:11:22:33:44:55"
				// for the prefix "MainClient ConnenctCallBack".
				if (line.startsWith(prefix)) {
					return line;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("Unity got no " + prefix + " in " + unity());
	}

	/**
	 * setup() runs creation through resume, so lines MainActivity sends on creation, such as
	 * GotoScene, exist on return.
	 */
	static MainActivity start(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/**
	 * Resets the static activity, listener and open-activity class so a value from one test cannot
	 * reach another.
	 */
	@Before
	public void clearStatics() {
		MainActivity.sMainActivity = null;
		MainActivity.RegisterUnityListener(null);
		MainActivity.SetOpenActivity(null);
	}

	@Test
	public void gotoUnityStartsTheGameOrBringsItForward() {
		Activity host = Robolectric.setupActivity(Activity.class);
		// With no running game, GotoUnity only launches MainActivity; GotoScene is sent when start
		// creates it, to MainClient, with picPath's slash escaped as \/.
		MainActivity.GotoUnity(host, "m1", "Robot", "/a.png", 2, listener);
		Intent launch = shadowOf(host).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity game = start(launch);
		assertEquals(Arrays.asList("MainClient GotoScene {\"modelID\":\"m1\",\"modelName\":\"Robot\",\"picPath\":\"\\/a.png\",\"modelType\":2}"), unity());

		game.platformInit("Game");
		// With a game running, GotoUnity launches MainActivity again and also posts GotoScene,
		// which reaches Unity, now addressed to Game, only after idling.
		MainActivity.GotoUnity(host, "m2", "Dog", "/b.png", 0, listener);
		assertEquals(MainActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Game GotoScene {\"modelID\":\"m2\",\"modelName\":\"Dog\",\"picPath\":\"\\/b.png\",\"modelType\":0}", unity().get(1));

		// A null host still gets the message to the running game.
		MainActivity.GotoUnity(null, "m3", "Cat", "/c.png", 1, listener);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(unity().get(2).startsWith("Game GotoScene {\"modelID\":\"m3\""));
	}

	@Test
	public void photographRoundTrip() {
		// The photographBack launch extra yields a PhotographBack line on creation, ahead of the
		// one posted below.
		MainActivity game = start(new Intent().putExtra("photographBack", "/launch.png"));
		MainActivity.RegisterUnityListener(listener);
		game.Photograph("Robot", "/dir");
		MainActivity.PhotographBack(game, "/back.png");
		shadowOf(Looper.getMainLooper()).idle();
		Intent data = new Intent();
		// RESULT_OK is -1, hence PhotographResult[7, -1, data] on the listener.
		game.onActivityResult(7, Activity.RESULT_OK, data);
		assertEquals(Arrays.asList("MainClient PhotographBack /launch.png", "MainClient PhotographBack /back.png"), unity());
		assertEquals(Arrays.asList("Photograph[" + game + ", Robot, /dir]", "PhotographResult[7, -1, " + data + "]"), calls);

		// With both modelID and photographBack present, only one line is added and it is
		// GotoScene, so modelID takes precedence.
		start(new Intent().putExtra("modelID", "m1").putExtra("photographBack", "/p.png"));
		assertEquals(3, unity().size());
		assertTrue(unity().get(2).startsWith("MainClient GotoScene "));
	}

	@Test
	public void unityCallsReachTheListenerOnlyWhenOneIsRegistered() {
		MainActivity game = start(new Intent());
		MainActivity.RegisterUnityListener(listener);
		game.SaveModelOrActions("acts");
		game.DelModel("old");
		// ActivityFinish reaches the listener as BackThirdApp with the activity as argument.
		game.ActivityFinish();
		game.PublishModel("Robot");
		game.ActivationRobot("mcu", "sn");
		game.CallPlatformFunc("share", "x");
		game.SaveModel("Robot", 3);
		assertEquals(Arrays.asList("SaveModelOrActions[acts]", "DelModel[old]", "BackThirdApp[" + game + "]",
				"PublishModel[" + game + ", Robot]", "ActivationRobot[mcu, sn]", "CallPlatformFunc[" + game + ", share, x]",
				"SaveModel[Robot, 3]"), calls);

		calls.clear();
		MainActivity.RegisterUnityListener(null);
		// Without a listener these calls record nothing and must not throw, even with null result
		// data.
		game.SaveModelOrActions("acts");
		game.ActivityFinish();
		game.Photograph("Robot", "/dir");
		game.onActivityResult(7, Activity.RESULT_OK, null);
		MainActivity.RegisterUnityListener(listener);
		// A listener alone is not enough: with sMainActivity null, nothing is recorded.
		MainActivity.sMainActivity = null;
		game.CallPlatformFunc("share", "x");
		assertEquals(new ArrayList<String>(), calls);
	}

	@Test
	public void hostCallsReachUnity() {
		start(new Intent());
		MainActivity.DownloadModel("Robot", 1);
		MainActivity.ChangeModelName("Rex");
		MainActivity.DeleteModel("Old", 2);
		MainActivity.CallUnityFunc("f", 5);
		// Nothing posted reaches Unity before this idle; all lines go to MainClient since
		// platformInit was not called.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("MainClient DownloadModel {\"modelID\":\"Robot\",\"modelType\":1}",
				"MainClient ChangeRobotShowName Rex", "MainClient DeleteModel {\"modelID\":\"Old\",\"modelType\":2}",
				"MainClient CallUnityFunc {\"funcName\":\"f\",\"arg\":5}"), unity());
	}

	@Test
	public void platformInitChoosesTheUnityObject() {
		MainActivity game = start(new Intent());
		game.platformInit("Robot");
		// The platformInit name replaces MainClient for device reports and posted host calls
		// alike.
		game.notifyCallBack("00:11:22:33:44:55");
		MainActivity.ChangeModelName("Rex");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Robot OnFoundDevice 00:11:22:33:44:55", "Robot ChangeRobotShowName Rex"), unity());
	}

	@Test
	public void setOpenActivityStartsItOnEveryCreation() {
		MainActivity.SetOpenActivity(Activity.class);
		// The class is started on both creations, so the first creation does not consume it.
		for (int i = 0; i < 2; i++) {
			MainActivity game = start(new Intent());
			assertEquals(Activity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void backKeyIsSwallowedOthersAreNot() {
		MainActivity game = start(new Intent());
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(game.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
	}

	@Test
	public void unityHelpers() {
		MainActivity game = start(new Intent());
		long before = System.currentTimeMillis();
		long now = game.GetUnixMs();
		assertTrue(before <= now && now <= System.currentTimeMillis());
		assertEquals(5, game.Max(5, 3));
		assertEquals(5, game.Max(3, 5));
	}

	@Test
	public void afterOnDestroyStaticCallsSendNothing() {
		Activity host = Robolectric.setupActivity(Activity.class);
		// After destroy() the static calls reach no Unity object, even once the looper idles.
		Robolectric.buildActivity(MainActivity.class, new Intent()).setup().destroy();
		MainActivity.PhotographBack(host, "/p.png");
		MainActivity.DownloadModel("Robot", 1);
		MainActivity.ChangeModelName("Rex");
		MainActivity.DeleteModel("Old", 2);
		MainActivity.CallUnityFunc("f", 5);
		MainActivity.GotoUnity(host, "m1", "Robot", "/a.png", 2, listener);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new ArrayList<String>(), unity());
		// GotoUnity still launches the game with its modelID extra, although nothing is sent to
		// Unity.
		assertTrue(shadowOf(host).getNextStartedActivity().hasExtra("modelID"));
	}
}
