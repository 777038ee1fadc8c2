package com.bellanix.tcptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Drives the one screen as a person would, against plain Java sockets on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private static final int[] VIEW_IDS = { R.id.spinner_type, R.id.ip_lable, R.id.ip_et, R.id.port_lable,
			R.id.port_et, R.id.checkBox_LocalPort, R.id.localport_et, R.id.conn_btn, R.id.tv_message_send,
			R.id.btn_send, R.id.tv_receive_message, R.id.btn_clear, R.id.checkBox_RX, R.id.checkBox_TX,
			R.id.checkBoxAutoSend, R.id.auto_cycle };

	private ActivityController<? extends MainActivity> mController;
	private MainActivity mActivity;
	private ServerSocket mPeerServer;
	private Socket mPeer;

	@BeforeClass
	public static void pointBroadcastAtLoopback() {
		System.setProperty("tcptool.udp.broadcast", "127.0.0.1");
	}

	@After
	public void tearDown() throws Exception {
		if (mActivity != null && !mActivity.isFinishing()) {
			mController.pause().stop().destroy();
		}
		if (mPeer != null) {
			mPeer.close();
		}
		if (mPeerServer != null) {
			mPeerServer.close();
		}
	}

	// Android starts the activity that the manifest's launcher intent names.
	@Test
	public void launcherIntentOpensTheScreenInTcpClientMode() throws Exception {
		launch();
		for (int id : VIEW_IDS) {
			assertNotNull("view " + Integer.toHexString(id), mActivity.findViewById(id));
		}
		assertEquals("TCP client", ((Spinner) mActivity.findViewById(R.id.spinner_type)).getSelectedItem());
		assertTcpClientScreen();
	}

	// Choosing a mode stops the running worker and sets the screen for that mode.
	@Test
	public void choosingAModeStopsTheWorkerAndUpdatesTheScreen() throws Exception {
		launch();
		connectTcpClient();
		select(3);
		assertEquals(-1, mPeer.getInputStream().read());
		assertEquals(mActivity.getString(R.string.listen), text(R.id.conn_btn));
		assertEquals(View.GONE, mActivity.findViewById(R.id.port_et).getVisibility());
		assertFalse(mActivity.findViewById(R.id.btn_send).isEnabled());
		assertTrue(mActivity.findViewById(R.id.localport_et).isEnabled());

		select(0);
		assertTcpClientScreen();
	}

	private void assertTcpClientScreen() {
		assertEquals(mActivity.getString(R.string.connect), text(R.id.conn_btn));
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.port_et).getVisibility());
		assertFalse(mActivity.findViewById(R.id.localport_et).isEnabled());
		assertTrue(mActivity.findViewById(R.id.btn_send).isEnabled());
	}

	@Test
	public void tcpClientTalksBothWaysAndDisconnects() throws Exception {
		launch();
		connectTcpClient();
		type(R.id.tv_message_send, "hello");
		click(R.id.btn_send);
		assertEquals("hello", readPeer(5));
		mPeer.getOutputStream().write("world".getBytes("ISO-8859-1"));
		waitFor(() -> text(R.id.tv_receive_message).equals("world"));

		click(R.id.conn_btn);
		assertEquals(mActivity.getString(R.string.connect), text(R.id.conn_btn));
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertEquals(-1, mPeer.getInputStream().read());

		// A server that closes the connection is reported, and the button offers connect again.
		mPeer.close();
		mPeerServer.close();
		connectTcpClient();
		mPeer.close();
		waitFor(() -> text(R.id.conn_btn).equals(mActivity.getString(R.string.connect)));
	}

	@Test
	public void tcpClientReportsARefusedConnection() throws Exception {
		launch();
		type(R.id.ip_et, "127.0.0.1");
		type(R.id.port_et, String.valueOf(freeTcpPort()));
		assertStartFails("ConnectException", R.string.connect);
	}

	@Test
	public void tcpServerAcceptsAClientTalksAndStops() throws Exception {
		launch();
		select(1);
		int port = freeTcpPort();
		type(R.id.localport_et, String.valueOf(port));
		listenAndAcceptPeer(port);

		mPeer.getOutputStream().write("ping".getBytes("ISO-8859-1"));
		waitFor(() -> text(R.id.tv_receive_message).equals("ping"));
		type(R.id.tv_message_send, "pong");
		click(R.id.btn_send);
		assertEquals("pong", readPeer(4));

		click(R.id.conn_btn);
		assertEquals(mActivity.getString(R.string.listen), text(R.id.conn_btn));
		assertNotNull(ShadowToast.getTextOfLatestToast());
		mPeer.setSoTimeout(5000);
		assertEquals(-1, mPeer.getInputStream().read());

		// A client that closes the connection is reported, and the button offers listen again.
		mPeer.close();
		listenAndAcceptPeer(port);
		mPeer.close();
		waitFor(() -> text(R.id.conn_btn).equals(mActivity.getString(R.string.listen)));
	}

	private void assertStartFails(String error, int buttonText) throws Exception {
		click(R.id.conn_btn);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().toString().contains(error));
		assertEquals(mActivity.getString(buttonText), text(R.id.conn_btn));
	}

	private void listenAndAcceptPeer(int port) throws Exception {
		click(R.id.conn_btn);
		waitFor(() -> text(R.id.conn_btn).equals(mActivity.getString(R.string.wait_connect)));
		mPeer = new Socket(LOOPBACK, port);
		waitFor(() -> text(R.id.conn_btn).equals(mActivity.getString(R.string.connected)));
	}

	@Test
	public void tcpServerReportsAPortInUse() throws Exception {
		launch();
		select(1);
		mPeerServer = new ServerSocket(0);
		type(R.id.localport_et, String.valueOf(mPeerServer.getLocalPort()));
		assertStartFails("BindException", R.string.listen);
	}

	@Test
	public void udpClientSendsADatagramAndShowsTheReply() throws Exception {
		launch();
		select(2);
		try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
			peer.setSoTimeout(5000);
			type(R.id.ip_et, "127.0.0.1");
			type(R.id.port_et, String.valueOf(peer.getLocalPort()));
			click(R.id.conn_btn);
			waitFor(() -> text(R.id.conn_btn).equals(mActivity.getString(R.string.interupt)));
			type(R.id.tv_message_send, "hello");
			click(R.id.btn_send);
			DatagramPacket packet = new DatagramPacket(new byte[64], 64);
			peer.receive(packet);
			assertEquals("hello", new String(packet.getData(), 0, packet.getLength(), "ISO-8859-1"));
			peer.send(new DatagramPacket("world".getBytes("ISO-8859-1"), 5, packet.getSocketAddress()));
			waitFor(() -> text(R.id.tv_receive_message).equals("world"));

			click(R.id.conn_btn);
			assertEquals(mActivity.getString(R.string.connect), text(R.id.conn_btn));
			// Stopped means its socket is closed, so the port is free again.
			new DatagramSocket(packet.getPort()).close();
		}
	}

	@Test
	public void udpClientReportsABadPort() throws Exception {
		launch();
		select(2);
		type(R.id.ip_et, "127.0.0.1");
		type(R.id.port_et, "port");
		assertStartFails("NumberFormatException", R.string.connect);
	}

	@Test
	public void udpServerReceivesAndSendsToTheBroadcastSetting() throws Exception {
		launch();
		select(3);
		int port;
		try (DatagramSocket probe = new DatagramSocket(0)) {
			port = probe.getLocalPort();
		}
		type(R.id.localport_et, String.valueOf(port));
		click(R.id.conn_btn);
		waitFor(() -> text(R.id.conn_btn).equals(mActivity.getString(R.string.disconnect)));
		assertTrue(mActivity.findViewById(R.id.btn_send).isEnabled());
		try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
			peer.send(new DatagramPacket("hi".getBytes("ISO-8859-1"), 2, LOOPBACK, port));
		}
		waitFor(() -> text(R.id.tv_receive_message).equals("hi"));

		// On loopback the server's own socket receives what it sent to the "broadcast" address.
		type(R.id.tv_message_send, "echo");
		click(R.id.btn_send);
		waitFor(() -> text(R.id.tv_receive_message).equals("hiecho"));

		click(R.id.conn_btn);
		assertEquals(mActivity.getString(R.string.listen), text(R.id.conn_btn));
	}

	@Test
	public void hexBoxesSendAndShowBytes() throws Exception {
		launch();
		connectTcpClient();
		click(R.id.checkBox_TX);
		type(R.id.tv_message_send, "4869");
		click(R.id.btn_send);
		assertEquals("Hi", readPeer(2));

		click(R.id.checkBox_RX);
		mPeer.getOutputStream().write("Hi".getBytes("ISO-8859-1"));
		waitFor(() -> text(R.id.tv_receive_message).equals("48 69"));
	}

	@Test
	public void hexConversionRules() {
		assertEquals(10, MainActivity.index_of_hex('a'));
		assertEquals(10, MainActivity.index_of_hex('A'));
		assertEquals(15, MainActivity.index_of_hex('F'));
		assertEquals(9, MainActivity.index_of_hex('9'));
		assertEquals(-1, MainActivity.index_of_hex('g'));

		assertEquals("Hi", MainActivity.hexStr2Str("4869"));
		assertEquals("JJ", MainActivity.hexStr2Str("4a4A"));
		assertEquals("\u00c8", MainActivity.hexStr2Str("c8"));
		assertEquals("A B", MainActivity.hexStr2Str("41 42"));
		assertEquals("", MainActivity.hexStr2Str(""));
		// A last digit without a partner is a byte of its own.
		assertEquals("A\u0004", MainActivity.hexStr2Str("414"));

		assertEquals("48 69", MainActivity.str2HexStr("Hi"));
		assertEquals("C8 FF", MainActivity.str2HexStr("\u00c8\u00ff"));
		assertEquals("", MainActivity.str2HexStr(""));
	}

	@Test
	public void autoSendRepeatsUntilUncheckedAndACycleOfZeroStartsNothing() throws Exception {
		launch();
		connectTcpClient();
		type(R.id.tv_message_send, "tick");
		type(R.id.auto_cycle, "100");
		click(R.id.checkBoxAutoSend);
		assertEquals("ticktick", readPeer(8));

		click(R.id.checkBoxAutoSend);
		// What was sent before the box was unchecked is drained; then the line falls quiet.
		InputStream in = mPeer.getInputStream();
		mPeer.setSoTimeout(300);
		long deadline = System.currentTimeMillis() + 2000;
		try {
			while (System.currentTimeMillis() < deadline) {
				in.read(new byte[64]);
			}
			throw new AssertionError("still sending after unchecking");
		} catch (SocketTimeoutException quiet) {
		}

		type(R.id.auto_cycle, "0");
		click(R.id.checkBoxAutoSend);
		mPeer.setSoTimeout(1500);
		try {
			throw new AssertionError("sent with a cycle of 0: " + in.read());
		} catch (SocketTimeoutException quiet) {
		}

		// An empty cycle starts nothing either.
		click(R.id.checkBoxAutoSend);
		type(R.id.auto_cycle, "");
		click(R.id.checkBoxAutoSend);
		assertTrue(((CheckBox) mActivity.findViewById(R.id.checkBoxAutoSend)).isChecked());
	}

	@Test
	public void clearEmptiesTheReceiveArea() throws Exception {
		launch();
		connectTcpClient();
		mPeer.getOutputStream().write("data".getBytes("ISO-8859-1"));
		waitFor(() -> text(R.id.tv_receive_message).equals("data"));
		click(R.id.btn_clear);
		assertEquals("", text(R.id.tv_receive_message));
	}

	@Test
	public void leavingTheScreenStopsTheWorker() throws Exception {
		launch();
		connectTcpClient();
		mController.pause().stop();
		assertEquals(-1, mPeer.getInputStream().read());
	}

	private void launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
		assertEquals(1, found.size());
		Class<? extends MainActivity> activity = Class.forName(found.get(0).activityInfo.name)
				.asSubclass(MainActivity.class);
		mController = Robolectric.buildActivity(activity, intent).setup();
		mActivity = mController.get();
	}

	private void connectTcpClient() throws Exception {
		mPeerServer = new ServerSocket(0, 1, LOOPBACK);
		type(R.id.ip_et, "127.0.0.1");
		type(R.id.port_et, String.valueOf(mPeerServer.getLocalPort()));
		click(R.id.conn_btn);
		mPeerServer.setSoTimeout(5000);
		mPeer = mPeerServer.accept();
		mPeer.setSoTimeout(5000);
		waitFor(() -> text(R.id.conn_btn).equals(mActivity.getString(R.string.interupt)));
	}

	private String readPeer(int length) throws Exception {
		byte[] data = mPeer.getInputStream().readNBytes(length);
		return new String(data, "ISO-8859-1");
	}

	private void select(int position) {
		((Spinner) mActivity.findViewById(R.id.spinner_type)).setSelection(position);
		idle();
	}

	private void type(int id, String value) {
		((TextView) mActivity.findViewById(id)).setText(value);
	}

	private void click(int id) {
		mActivity.findViewById(id).performClick();
		idle();
	}

	private String text(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}

	private static int freeTcpPort() throws Exception {
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("condition not met within 5 s");
			}
			Thread.sleep(20);
		}
	}
}
