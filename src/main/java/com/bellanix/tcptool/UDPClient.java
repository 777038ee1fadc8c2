/*
 * Runs a UDP client that sends to one fixed host and port. run checks the address and port, opens
 * a datagram socket on a free local port, starts a send thread and a receive thread sharing it,
 * and reports success. Each queued string goes out as one datagram to the configured host. Any
 * datagram arriving on the local port is decoded and handed to the activity. Text is encoded and
 * decoded in the platform default charset.
 */
package com.bellanix.tcptool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;

public class UDPClient extends CustomThread {
	private final String mAddress;
	private final String mPort;
	private SendMessageThread mSendMessageThread;
	private ReceiveMessageThread mReceiveMessageThread;
	private final MainActivity mActivity;
	private DatagramSocket mSocket;

	public UDPClient(MainActivity activity, String address, String port) {
		this.mActivity = activity;
		this.mAddress = address;
		this.mPort = port;
	}

	@Override
	public void run() {
		try {
			// A host that cannot be resolved or a port that is not a number fails here, as a
			// failed connect, and not later in the send thread.
			InetAddress.getByName(mAddress);
			Integer.parseInt(mPort);
			// The no-argument constructor binds any free local port, and replies must be sent to
			// that port.
			mSocket = new DatagramSocket();
			mSendMessageThread = new SendMessageThread(mSocket);
			mSendMessageThread.start();
			mReceiveMessageThread = new ReceiveMessageThread(mSocket);
			mReceiveMessageThread.start();
			mActivity.connectionSuccess();
		} catch (Exception e) {
			mActivity.connectionFailure(e.toString());
		}
	}

	// 接收消息线程
	class ReceiveMessageThread extends Thread {
		private DatagramSocket inputsocket;

		public ReceiveMessageThread(DatagramSocket socket) {
			inputsocket = socket;

		}

		@Override
		public void run() {
			try {
				while (true) {
					// A new 1024-byte buffer is used for each datagram. A longer datagram is cut
					// to 1024 bytes.
					byte data[] = new byte[1024];
					DatagramPacket packet = new DatagramPacket(data, data.length);
					inputsocket.receive(packet);
					// Only the packet's own length is decoded, so its edge spaces are kept.
					String message = new String(packet.getData(), 0, packet.getLength());
					mActivity.receive(message);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 发送消息线程
	class SendMessageThread extends Thread {
		private DatagramSocket outsocket = null;
		private LinkedBlockingQueue<String> mMessageList = new LinkedBlockingQueue<String>();

		public SendMessageThread(DatagramSocket socket) {
			outsocket = socket;

		}

		public void run() {
			try {
				while (true) {
					String message = "";

					try {
						if (Thread.interrupted()) {
							return;
						}
						message = mMessageList.take();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The host is resolved again for every message.
					InetAddress remoteAddress = InetAddress.getByName(mAddress);
					// The length passed is the encoded byte count, not the char count. For
					// example, "é" is 2 bytes in UTF-8.
					DatagramPacket packet = new DatagramPacket(message.getBytes(), message.getBytes().length,
							remoteAddress, Integer.parseInt(mPort));
					outsocket.send(packet);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void sendMessage(String message) {
			// The queue is unbounded, so add never blocks the caller.
			mMessageList.add(message);
		}
	}

	@Override
	public void stopThread() {
		// receive does not react to interrupt; closing the socket ends the receive thread.
		if (mSocket != null) {
			mSocket.close();
		}
		if (mReceiveMessageThread != null) {
			mReceiveMessageThread.interrupt();
		}
		if (mSendMessageThread != null) {
			mSendMessageThread.interrupt();
		}
		mActivity.connectionFailure("连接终止");
	}

	@Override
	public void sendMessage(String message) {
		// The send thread is null until run has opened the socket, so messages sent before that
		// are dropped.
		if (mSendMessageThread != null) {
			mSendMessageThread.sendMessage(message);
		}
	}
}
