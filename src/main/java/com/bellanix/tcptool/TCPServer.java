/*
 * Runs a TCP server that serves one client at a time. run binds a listening socket on the
 * configured port, tells the activity it is waiting, and blocks in accept until a client connects.
 * It then starts a receive thread and a send thread on that socket and reports success. Bytes in
 * both directions are mapped to text as ISO-8859-1, and received text goes to the activity's
 * receive. stopThread closes both sockets, interrupts the two threads and reports the end through
 * connectionFailure.
 */
package com.bellanix.tcptool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;

public class TCPServer extends CustomThread {
	private ServerSocket mServerSocket;
	private Socket mSocket;
	private SendMessageThread mSendMessageThread;
	private ReceiveMessageThread mReceiveMessageThread;
	private final String mPort;
	private final MainActivity mActivity;

	public TCPServer(MainActivity activity, String port) {
		this.mActivity = activity;
		this.mPort = port;
	}

	@Override
	public void run() {
		try {
			// The listening socket is created and bound only once for this object. setReuseAddress
			// has to come before bind to take effect on the bound port.
			if (mServerSocket == null) {
				mServerSocket = new ServerSocket();
				mServerSocket.setReuseAddress(true);
				mServerSocket.bind(new InetSocketAddress(Integer.parseInt(mPort)));
			}
			mActivity.waitConnect();
			// Blocks until a client connects, and only that first client is served. If stopThread
			// closes the listening socket while this waits, accept throws and the IOException
			// handler below runs.
			mSocket = mServerSocket.accept();
			mReceiveMessageThread = new ReceiveMessageThread(mSocket);
			mReceiveMessageThread.start();
			mSendMessageThread = new SendMessageThread(mSocket);
			mSendMessageThread.start();
			// Success is reported only after both threads exist, so sendMessage from the activity
			// finds a send thread.
			mActivity.connectionSuccess();
		} catch (UnknownHostException e) {
			if (mReceiveMessageThread != null) {
				mReceiveMessageThread.interrupt();
			}
			if (mSendMessageThread != null) {
				mSendMessageThread.interrupt();
			}
			e.printStackTrace();
			mActivity.connectionFailure(e.toString());
		} catch (IOException e) {
			if (mReceiveMessageThread != null) {
				mReceiveMessageThread.interrupt();
			}
			if (mSendMessageThread != null) {
				mSendMessageThread.interrupt();
			}
			e.printStackTrace();
			mActivity.connectionFailure(e.toString());
		}
	}

	// 接收消息线程
	class ReceiveMessageThread extends Thread {
		private InputStream ois;
		private String message = "";

		public ReceiveMessageThread(Socket socket) {
			try {
				ois = socket.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			try {
				while (!Thread.interrupted()) {
					// The buffer is sized to what can be read without blocking; with nothing
					// pending it is empty and the thread waits for the next byte, taken with what
					// arrived alongside. -1 there means the client closed the connection, which is
					// reported like a stop.
					byte[] buffer = new byte[ois.available()];
					ois.read(buffer);
					if (buffer.length == 0) {
						int next = ois.read();
						if (next < 0) {
							stopThread();
							return;
						}
						buffer = new byte[1 + ois.available()];
						buffer[0] = (byte) next;
						ois.read(buffer, 1, buffer.length - 1);
					}
					// ISO-8859-1 maps each byte to exactly one char, for example 0xE9 to 'é', so
					// no received byte is lost or merged.
					message = new String(buffer, "iso8859-1");
					mActivity.receive(message);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 发送消息线程
	class SendMessageThread extends Thread {
		private Socket outsocket = null;
		private LinkedBlockingQueue<byte[]> mMessageList = new LinkedBlockingQueue<byte[]>();

		public SendMessageThread(Socket socket) {
			outsocket = socket;
		}

		public void run() {
			OutputStream out;
			try {
				out = outsocket.getOutputStream();
				// Each pass blocks in take until a message is queued, then writes and flushes it
				// as a whole.
				while (true) {
					byte[] message = new byte[1024];
					try {
						// The interrupt flag is checked only between messages.
						if (Thread.interrupted()) {
							return;
						}
						message = mMessageList.take();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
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
				// Uses the same charset as the receive side. Chars above 255 have no byte in it
				// and are replaced, so "€" goes out as '?'.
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
			// Closing the listening socket also wakes an accept that is still waiting.
			mServerSocket.close();
			// Closing the client's socket ends both message threads and tells the client.
			mSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (mReceiveMessageThread != null) {
			mReceiveMessageThread.interrupt();
		}
		if (mSendMessageThread != null) {
			mSendMessageThread.interrupt();
		}
		// A stop is reported to the activity as a failure with a fixed message.
		mActivity.connectionFailure("连接终止");
	}

	@Override
	public void sendMessage(String message) {
		// The send thread is null until a client has connected, so messages sent before that are
		// dropped.
		if (mSendMessageThread != null) {
			mSendMessageThread.sendMessage(message);
		}

	}
}
