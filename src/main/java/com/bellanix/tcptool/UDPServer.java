/*
 * Runs a UDP server that listens on the configured port and broadcasts replies on that same port.
 * run binds one datagram socket and starts a receive thread and a send thread sharing it. Every
 * datagram arriving on the port is passed to the activity's receive, whatever host sent it.
 * sendMessage encodes text as ISO-8859-1 and queues it, and the send thread turns each entry into
 * one datagram to the broadcast address. stopThread closes the socket, which ends the blocking
 * receive, then interrupts both threads and reports the stop.
 */
package com.bellanix.tcptool;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;

public class UDPServer extends CustomThread {
	private DatagramSocket mServerSocket;
	private SendMessageThread mSendMessageThread;
	private ReceiveMessageThread mReceiveMessageThread;
	private final String mPort;
	private final MainActivity mActivity;

	public UDPServer(MainActivity activity, String port) {
		this.mActivity = activity;
		this.mPort = port;
	}

	@Override
	public void run() {
		try {
			// Binds the port on all local addresses. If the port is already in use, this throws
			// and run reports connectionFailure.
			mServerSocket = new DatagramSocket(Integer.parseInt(mPort));
			mReceiveMessageThread = new ReceiveMessageThread(mServerSocket);
			mReceiveMessageThread.start();
			mSendMessageThread = new SendMessageThread(mServerSocket);
			mSendMessageThread.start();
			mActivity.connectionSuccess();
		} catch (IOException e) {
			if (mReceiveMessageThread != null) {
				mReceiveMessageThread.interrupt();
			}
			if (mSendMessageThread != null) {
				mSendMessageThread.interrupt();
			}
			mActivity.connectionFailure(e.toString());
			e.printStackTrace();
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
				// Each pass blocks for one datagram in a new 1024-byte buffer, so a longer
				// datagram is cut to 1024 bytes. It is decoded in the platform default charset,
				// not the ISO-8859-1 that sendMessage uses.
				while (true) {
					byte data[] = new byte[1024];
					DatagramPacket packet = new DatagramPacket(data, data.length);
					inputsocket.receive(packet);
					// getData is the full 1024-byte buffer; only the packet's own length is decoded.
					String message = new String(packet.getData(), 0, packet.getLength());
					mActivity.receive(message);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 发送消息线程：把队列中的字节作为数据报发往广播地址的同一端口
	class SendMessageThread extends Thread {
		private DatagramSocket outsocket = null;
		private LinkedBlockingQueue<byte[]> mMessageList = new LinkedBlockingQueue<byte[]>();

		public SendMessageThread(DatagramSocket socket) {
			outsocket = socket;

		}

		public void run() {
			try {
				while (true) {
					byte[] message = new byte[1024];
					try {
						if (Thread.interrupted()) {
							return;
						}
						// Blocks until sendMessage queues something. The interrupt flag is checked
						// only between messages.
						message = mMessageList.take();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The broadcast address is a setting, so that a run on one machine can point it at
					// loopback.
					DatagramPacket packet = new DatagramPacket(message, message.length,
							InetAddress.getByName(System.getProperty("tcptool.udp.broadcast", "255.255.255.255")),
							Integer.parseInt(mPort));
					// The property is read and the address resolved for each datagram, so a
					// changed setting applies from the next send.
					outsocket.send(packet);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void sendMessage(String message) {
			byte[] b = new byte[1024];
			try {
				// One byte per char, for example "AB" becomes 0x41 0x42. Chars above 255 are
				// replaced with '?'.
				b = message.getBytes("iso8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mMessageList.add(b);
		}
	}

	@Override
	public void stopThread() {
		try {
			// The blocking receive then throws, and the receive thread's handler ends it. If run
			// never created the socket, the resulting exception is caught here.
			mServerSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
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
		// Messages are dropped until run has started the send thread.
		if (mSendMessageThread != null) {
			mSendMessageThread.sendMessage(message);
		}

	}
}
