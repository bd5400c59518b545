package com.example.bluetoothlib;

import static com.example.bluetoothlib.UnityJobsTest.await;
import static com.example.bluetoothlib.UnityJobsTest.start;
import static com.example.bluetoothlib.UnityJobsTest.unity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

/** What Unity asks of the robot's Bluetooth link: switching, scanning, connecting and talking. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
	private static final String MAC = "00:11:22:33:44:55";

	private static BluetoothSocket robotSocket() throws Exception {
		return ShadowBluetoothDevice.newInstance(MAC)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	private static byte[] sent(BluetoothSocket socket) throws Exception {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		byte[] bytes = new byte[sink.available()];
		sink.read(bytes);
		return bytes;
	}

	private static MainActivity connected() throws Exception {
		MainActivity game = start(new Intent());
		game.ConnenctBluetooth(MAC);
		assertEquals("MainClient ConnenctCallBack " + MAC, await("MainClient ConnenctCallBack"));
		return game;
	}

	@Test
	public void bluetoothOnAndOff() {
		MainActivity game = start(new Intent());
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.disable();
		game.OpenBluetooth("Robot");
		assertTrue(adapter.isEnabled());
		assertTrue(game.IsOpenBluetooth());
		game.Close();
		assertFalse(adapter.isEnabled());
		assertFalse(game.IsOpenBluetooth());
		game.ChangeModelName("Rex");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Robot ChangeRobotShowName Rex"), unity());
	}

	@Test
	public void phoneWithoutBluetooth() throws Exception {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainActivity game = start(new Intent());
		game.OpenBluetooth("MainClient");
		assertFalse(game.IsOpenBluetooth());
		game.startScan();
		game.stopScan();
		game.Close();
		game.ConnenctBluetooth(MAC);
		assertEquals("MainClient ConnenctCallBack ", await("MainClient ConnenctCallBack"));
	}

	@Test
	public void scanReportsEachFoundDevice() {
		MainActivity game = start(new Intent());
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		game.startScan();
		assertTrue(adapter.isDiscovering());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance(MAC)));
		shadowOf(Looper.getMainLooper()).idle();
		game.stopScan();
		assertFalse(adapter.isDiscovering());
		assertEquals(Arrays.asList("MainClient OnFoundDevice " + MAC), unity());
	}

	@Test
	public void connectAndDisconnect() throws Exception {
		MainActivity game = connected();
		game.DisConnenct();
		assertEquals("MainClient OnDisConnenct " + MAC, await("MainClient OnDisConnenct"));
	}

	@Test
	public void robotEndingTheLinkIsReported() throws Exception {
		connected();
		shadowOf(robotSocket()).getInputStreamFeeder().close();
		assertEquals("MainClient OnDisConnenct " + MAC, await("MainClient OnDisConnenct"));
	}

	@Test
	public void failedOrCancelledConnectAnswersEmpty() throws Exception {
		robotSocket().close();
		start(new Intent()).ConnenctBluetooth(MAC);
		assertEquals("MainClient ConnenctCallBack ", await("MainClient ConnenctCallBack"));

		ShadowBluetoothDevice.reset();
		ShadowLog.clear();
		shadowOf(robotSocket()).blockConnect();
		MainActivity game = start(new Intent());
		game.ConnenctBluetooth(MAC);
		game.CannelConnect();
		assertEquals("MainClient ConnenctCallBack ", await("MainClient ConnenctCallBack"));
	}

	@Test
	public void framesGoToTheRobotOnlyAfterAConnect() throws Exception {
		MainActivity game = connected();
		start(new Intent()).SendMsg((byte) 0x10, new byte[] {1, 2}, 2);
		game.SendMsg((byte) 0x10, new byte[] {1, 2}, 2);
		assertArrayEquals(new byte[] {0x10, 2, 1, 2}, sent(robotSocket()));
	}

	@Test
	public void heartbeatsWhileStateIsOne() throws Exception {
		MainActivity game = connected();
		BluetoothSocket socket = robotSocket();
		game.SetSendXTState(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertArrayEquals(new byte[] {3, 0, 3, 0}, sent(socket));
		game.SetSendXTState(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(0, sent(socket).length);
	}

	@Test
	public void robotFramesReachUnityPackedExceptCommand3() throws Exception {
		connected();
		OutputStream robot = shadowOf(robotSocket()).getInputStreamFeeder();
		robot.write(new byte[] {3, 0, 0x20, 2, 7, 8});
		robot.flush();
		String ack = await("MainClient OnMsgAck ");
		byte[] packed = ("\u0011" + MAC + "\u0002\u0020\u0007\u0008").getBytes();
		assertArrayEquals(packed, Base64.decode(ack.substring("MainClient OnMsgAck ".length()), Base64.DEFAULT));
		assertEquals(2, unity().size());
	}
}
