/*
 * Connects a TCP socket on its own thread, then splits the work between two inner threads. One
 * reads bytes and hands them to MainActivity.receive; the other takes queued byte arrays and
 * writes them. run reports connectionSuccess after both have started, and any exception, including
 * a bad port number, becomes connectionFailure. stopThread closes the shared socket, interrupts
 * the sender and reports a disconnect. Text and bytes map one to one through ISO-8859-1 in both
 * directions.
 */
package com.bellanix.tcptool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

public class TCPClient extends CustomThread {
	private final MainActivity mActivity;
	private final String mAddress;
	private final String mPort;
	private RxMessageThread mRxMessageThread;
	private SendMessageThread mSendMessageThread;
	private Socket mSocket;

	public TCPClient(MainActivity activity, String address, String port) {
		super();
		mActivity = activity;
		mAddress = address;
		mPort = port;
	}

	@Override
	public void run() {
		try {
			// The Socket constructor blocks until it connects or fails, which is why it runs on
			// this thread.
			mSocket = new Socket(mAddress, Integer.parseInt(mPort));
			mSendMessageThread = new SendMessageThread(mSocket);
			mSendMessageThread.start();// 开线程发送数据
			mRxMessageThread = new RxMessageThread(mSocket);
			mRxMessageThread.start();// 开线程接收数据
			// Reported only after the send thread exists, so sends made after the button changes
			// reach the queue.
			mActivity.connectionSuccess();
		} catch (Exception e) {
			mActivity.connectionFailure(e.toString());
		}
	}

	@Override
	public void stopThread() {
		try {
			// Nothing interrupts the receive loop, so on a stop it ends through the IOException
			// from this closed socket.
			mSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mSendMessageThread != null) {
			mSendMessageThread.interrupt();
		}
		// This is also reached from the receive loop when the server closes, so that case too
		// clears connectedServer and resets the buttons.
		mActivity.connectionFailure("连接断开");
	}

	@Override
	public void sendMessage(String message) {
		if (mSendMessageThread != null) {
			mSendMessageThread.sendMessage(message);
		}
	}

	class RxMessageThread extends Thread {
		private String message = "";

		private InputStream ois;

		public RxMessageThread(Socket socket) {

			try {
				// 获得输入流对象
				ois = socket.getInputStream();

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void run() {
			try {

				while (!interrupted()) {
					// available() may be 0. The read then returns at once with an empty array, so
					// the loop waits for the next byte and takes it with what arrived alongside; -1
					// there means the server closed the connection, which is reported like a stop.
					byte[] b = new byte[ois.available()];

					ois.read(b);
					if (b.length == 0) {
						int next = ois.read();
						if (next < 0) {
							stopThread();
							return;
						}
						b = new byte[1 + ois.available()];
						b[0] = (byte) next;
						ois.read(b, 1, b.length - 1);
					}

					// ISO-8859-1 maps each byte to a char of the same value, so str2HexStr can
					// recover the exact bytes.
					message = new String(b, "iso8859-1");

					mActivity.receive(message);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	class SendMessageThread extends Thread {
		private Socket outsocket;
		private LinkedBlockingQueue<byte[]> mMessageList = new LinkedBlockingQueue<byte[]>();

		public SendMessageThread(Socket socket) {
			this.outsocket = socket;
		}

		@Override
		public void run() {
			try {
				// 获得输出流对象
				OutputStream out = outsocket.getOutputStream();

				while (true) {
					byte[] message = new byte[1024];

					if (interrupted()) {
						return;
					}
					try {
						message = mMessageList.take();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// 被中断时写出空缓冲区，套接字已关闭则抛出IOException结束线程
					out.write(message);
					out.flush();
				}

			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		public void sendMessage(String message) {
			byte[] b = new byte[1024];
			try {
				b = message.getBytes("iso8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// The queue is unbounded, so adding never blocks the caller, whether that is the UI
			// thread or the timer thread.
			mMessageList.add(b);
		}
	}
}
