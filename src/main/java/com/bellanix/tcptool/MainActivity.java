/*
 * Builds a screen for picking one of four socket modes, entering address and ports, and sending or
 * showing text. The spinner position becomes mType and updateUI fills in that mode's defaults. The
 * connect button calls changeConnection, which builds a CustomThread worker from the field texts
 * and starts it. The TCP client worker reports connectionSuccess, connectionFailure and receive
 * from its own threads, and each of these posts its view work through runOnUiThread. Sends go
 * through mRunThread.sendMessage, either as typed or converted from hex pairs by hexStr2Str, and
 * an optional Timer repeats them.
 */
package com.bellanix.tcptool;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * These four constants equal the spinner positions of the labels added in onCreate, so a
	 * selected position is stored straight into mType and used in every switch.
	 */
	private static final int TCP_CLIENT = 0;
	private static final int TCP_SERVER = 1;
	private static final int UDP_CLIENT = 2;
	private static final int UDP_SERVER = 3;

	private List<String> list = new ArrayList<String>();
	private Spinner mySpinner;
	private ArrayAdapter<String> adapter;
	private TextView mIpEditText;
	private TextView mPortEditText;
	private TextView mIpLable;
	private TextView mPortLable;
	private Button mConnBtn;
	private CheckBox mCheckBox_localport;
	private TextView mReceiveTv;
	private EditText mLocalPort;
	private EditText mMessageEdit;
	private Button mSendButton;
	/**
	 * The current worker, or null when none runs; changeConnection replaces it, and a mode change,
	 * a disconnect press and onStop clear it. The auto-send timer thread also reads it.
	 */
	private CustomThread mRunThread;
	/**
	 * Set by connectionSuccess and cleared by connectionFailure, possibly from a worker thread; it
	 * decides whether the connect button starts a worker or stops the current one.
	 */
	private boolean connectedServer;
	private int mType = TCP_CLIENT;
	/**
	 * Makes the listener skip its first call, the one for the initial selection, so the fields are
	 * not rewritten and mType stays TCP_CLIENT.
	 */
	private boolean mFirstRun = true;
	private Button mBtnClearRx;
	private CheckBox mCheckBox_rx;
	private CheckBox mCheckBox_tx;
	private CheckBox mCheckBox_auto;
	private EditText mAutoCycle;
	/**
	 * The last timer made by the auto-send checkbox; unticking the box and onDestroy cancel it.
	 */
	private Timer autoTimer;
	/**
	 * In client modes updateUI puts the remote defaults into the address and port fields; in
	 * server modes DEFAULT_REMOTEPORT is reused as the local listen port.
	 */
	private static final String DEFAULT_REMOTEIP = "192.168.1.1";
	private static final String DEFAULT_REMOTEPORT = "10086";
	private static final String DEFAULT_LOCALIP = "127.0.0.1";
	private static final String DEFAULT_LOCALPORT = "60000";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		list.add("TCP client");
		list.add("TCP server");
		list.add("UDP client");
		list.add("UDP server");
		// Views must be found before initData attaches the adapter and listeners, and setListener
		// needs the buttons.
		initView();
		initData();
		setListener();
	}

	private void initView() {
		mySpinner = findViewById(R.id.spinner_type);
		mIpEditText = findViewById(R.id.ip_et);
		mPortEditText = findViewById(R.id.port_et);
		mIpLable = findViewById(R.id.ip_lable);
		mPortLable = findViewById(R.id.port_lable);
		mCheckBox_localport = findViewById(R.id.checkBox_LocalPort);
		mLocalPort = findViewById(R.id.localport_et);
		mConnBtn = findViewById(R.id.conn_btn);
		mMessageEdit = findViewById(R.id.tv_message_send);
		mSendButton = findViewById(R.id.btn_send);
		mReceiveTv = findViewById(R.id.tv_receive_message);
		// Lets the receive view scroll as appended text grows past its height.
		mReceiveTv.setMovementMethod(ScrollingMovementMethod.getInstance());
		mBtnClearRx = findViewById(R.id.btn_clear);
		mCheckBox_rx = findViewById(R.id.checkBox_RX);
		mCheckBox_tx = findViewById(R.id.checkBox_TX);
		mCheckBox_auto = findViewById(R.id.checkBoxAutoSend);
		mAutoCycle = findViewById(R.id.auto_cycle);
	}

	private void initData() {
		// 将可选内容与ArrayAdapter连接起来
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		// 设置下拉列表的风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 将adapter 添加到spinner中
		mySpinner.setAdapter(adapter);
		// Position 0 matches TCP_CLIENT, the starting value of mType.
		mySpinner.setSelection(TCP_CLIENT);

		mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView parent, View view, int pos, long id) {
				if (mFirstRun) {
					mFirstRun = false;
				} else {
					// The position can be stored as the mode because the list order matches the
					// constants.
					mType = pos;
					// A running worker is stopped and dropped before updateUI rewrites the fields,
					// so it never outlives its mode.
					if (mRunThread != null) {
						mRunThread.stopThread();
						mRunThread = null;
					}
					updateUI(pos);
				}
			}

			@Override
			public void onNothingSelected(AdapterView parent) {
			}
		});

		mCheckBox_auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// The cycle is a period in milliseconds. The first send happens after 1000 ms,
					// and a value of 0 or less, or one that is not a number, starts no timer.
					int cycle = 0;
					try {
						cycle = Integer.parseInt(mAutoCycle.getText().toString());
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

					if (cycle > 0) {
						// schedule with a period runs at fixed delay: with cycle 500 the sends
						// start about 1000, 1500 and 2000 ms after the box is ticked, each
						// measured from the previous run.
						autoTimer = new Timer();
						autoTimer.schedule(new TimerTask() {

							@Override
							public void run() {
								// This runs on the timer's own thread, reading the message field
								// and the TX checkbox from there.
								String message = mMessageEdit.getText().toString();
								// Read once: the UI thread may set the field to null at any time.
								CustomThread runThread = mRunThread;
								if (runThread != null) {
									if (mCheckBox_tx.isChecked()) {
										runThread.sendMessage(hexStr2Str(message));
									} else {
										runThread.sendMessage(message);
									}
								}
							}
						}, 1000, cycle);
					}
				} else if (autoTimer != null) {
					// Cancelling stops further runs; the field keeps the cancelled timer.
					autoTimer.cancel();
				}

			}
		});

		mCheckBox_localport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The local port field is editable only while the box is ticked; updateUI sets the
				// box and the field together.
				if (isChecked) {
					mLocalPort.setEnabled(true);
				} else {
					mLocalPort.setEnabled(false);
				}

			}
		});

	}

	private void setListener() {
		mConnBtn.setOnClickListener(this);
		mSendButton.setOnClickListener(this);
		mBtnClearRx.setOnClickListener(this);
	}

	/**
	 * Rewrites labels, fields and button text for a mode. Client modes show remote address and
	 * port and reset the local port to DEFAULT_LOCALPORT. Server modes hide the remote port, show
	 * DEFAULT_LOCALIP in a disabled address field, and put DEFAULT_REMOTEPORT in the local port
	 * field, which changeConnection reads. The UDP server also disables sending until
	 * connectionSuccess enables it. Any other value changes nothing.
	 */
	public void updateUI(int type) {
		switch (type) {
		case TCP_CLIENT:
			mIpLable.setVisibility(View.VISIBLE);
			mIpEditText.setVisibility(View.VISIBLE);
			mIpEditText.setEnabled(true);
			mIpEditText.setText(DEFAULT_REMOTEIP);
			mPortLable.setVisibility(View.VISIBLE);
			mPortEditText.setVisibility(View.VISIBLE);
			mPortEditText.setText(DEFAULT_REMOTEPORT);
			mPortEditText.setEnabled(true);
			mCheckBox_localport.setChecked(false);
			mLocalPort.setEnabled(false);
			mLocalPort.setText(DEFAULT_LOCALPORT);
			mConnBtn.setText(R.string.connect);
			mSendButton.setEnabled(true);
			break;
		case TCP_SERVER:
			mIpLable.setVisibility(View.VISIBLE);
			mIpEditText.setVisibility(View.VISIBLE);
			mIpEditText.setEnabled(false);
			mIpEditText.setText(DEFAULT_LOCALIP);
			mPortLable.setVisibility(View.GONE);
			mPortEditText.setVisibility(View.GONE);
			mCheckBox_localport.setChecked(true);
			mLocalPort.setEnabled(true);
			mLocalPort.setText(DEFAULT_REMOTEPORT);
			mConnBtn.setText(R.string.listen);
			mSendButton.setEnabled(true);
			break;
		case UDP_CLIENT:
			mIpLable.setVisibility(View.VISIBLE);
			mIpEditText.setVisibility(View.VISIBLE);
			mIpEditText.setEnabled(true);
			mIpEditText.setText(DEFAULT_REMOTEIP);
			mPortLable.setVisibility(View.VISIBLE);
			mPortEditText.setVisibility(View.VISIBLE);
			mPortEditText.setText(DEFAULT_REMOTEPORT);
			mPortEditText.setEnabled(true);
			mCheckBox_localport.setChecked(false);
			mLocalPort.setEnabled(false);
			mLocalPort.setText(DEFAULT_LOCALPORT);
			mConnBtn.setText(R.string.connect);
			mSendButton.setEnabled(true);
			break;
		case UDP_SERVER:
			mIpLable.setVisibility(View.VISIBLE);
			mIpEditText.setVisibility(View.VISIBLE);
			mIpEditText.setEnabled(false);
			mIpEditText.setText(DEFAULT_LOCALIP);
			mPortLable.setVisibility(View.GONE);
			mPortEditText.setVisibility(View.GONE);
			mPortEditText.setText(null);
			mPortEditText.setEnabled(false);
			mCheckBox_localport.setChecked(true);
			mLocalPort.setEnabled(true);
			mLocalPort.setText(DEFAULT_REMOTEPORT);
			mConnBtn.setText(R.string.listen);
			mSendButton.setEnabled(false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.conn_btn:
			// When not connected, a worker is started for the current mode; otherwise the worker
			// is stopped. The TCP client's stopThread then calls connectionFailure, which clears
			// the flag and resets the button.
			if (!connectedServer) {
				changeConnection(mType);
			} else {
				mRunThread.stopThread();
				mRunThread = null;
			}
			break;
		case R.id.btn_send:
			// Uses the same conversion as the auto-send task: with TX ticked the text is read as
			// hex pairs first. With no worker the press does nothing.
			String message = mMessageEdit.getText().toString();

			if (mRunThread != null) {
				if (mCheckBox_tx.isChecked()) {
					mRunThread.sendMessage(hexStr2Str(message));
				} else {
					mRunThread.sendMessage(message);
				}
			}

			break;
		case R.id.btn_clear:
			mReceiveTv.setText("");
			break;
		default:
			break;
		}
	}

	/**
	 * Any existing worker is stopped first, then the one for the type is built from the current
	 * field texts. Client modes take the address and the remote port; server modes take only the
	 * local port. Ports are passed as unparsed strings. TCPClient parses its port on its own
	 * thread and reports a bad number through connectionFailure.
	 */
	private void changeConnection(int type) {
		if (mRunThread != null) {
			mRunThread.stopThread();
		}

		switch (type) {
		case TCP_CLIENT:
			mRunThread = new TCPClient(MainActivity.this, mIpEditText.getText().toString(),
					mPortEditText.getText().toString());
			break;
		case TCP_SERVER:
			mRunThread = new TCPServer(MainActivity.this, mLocalPort.getText().toString());
			break;
		case UDP_CLIENT:
			mRunThread = new UDPClient(MainActivity.this, mIpEditText.getText().toString(),
					mPortEditText.getText().toString());
			break;
		case UDP_SERVER:
			mRunThread = new UDPServer(MainActivity.this, mLocalPort.getText().toString());
			break;
		default:
			break;
		}

		if (mRunThread != null) {
			// Starting here moves the blocking connect or listen off the UI thread.
			mRunThread.start();// 开线程
		}

	}

	/**
	 * May be called from any thread; the text change is posted to the UI thread.
	 */
	public void waitConnect() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mConnBtn.setText(R.string.wait_connect);
			}
		});
	}

	/**
	 * The flag is set at once on the calling thread, and the view changes are posted. Client modes
	 * offer to interrupt, the TCP server shows connected and the UDP server shows disconnect.
	 */
	public void connectionSuccess() {
		connectedServer = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSendButton.setEnabled(true);
				switch (mType) {
				case TCP_CLIENT:
					mConnBtn.setText(R.string.interupt);
					break;
				case TCP_SERVER:
					mConnBtn.setText(R.string.connected);
					break;
				case UDP_CLIENT:
					mConnBtn.setText(R.string.interupt);
					break;
				case UDP_SERVER:
					mConnBtn.setText(R.string.disconnect);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * The flag is cleared at once. The posted part disables sending, shows err in a long toast and
	 * resets the connect button to connect or listen for the mode.
	 */
	public void connectionFailure(final String err) {
		connectedServer = false;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSendButton.setEnabled(false);

				switch (mType) {
				case TCP_CLIENT:
					Toast.makeText(MainActivity.this, "提示:" + err, Toast.LENGTH_LONG).show();
					mConnBtn.setText(R.string.connect);
					break;
				case TCP_SERVER:
					Toast.makeText(MainActivity.this, "提示:" + err, Toast.LENGTH_LONG).show();
					mConnBtn.setText(R.string.listen);
					break;
				case UDP_CLIENT:
					Toast.makeText(MainActivity.this, "提示:" + err, Toast.LENGTH_LONG).show();
					mConnBtn.setText(R.string.connect);
					break;
				case UDP_SERVER:
					Toast.makeText(MainActivity.this, "提示:" + err, Toast.LENGTH_LONG).show();
					mConnBtn.setText(R.string.listen);
					break;
				default:
					break;
				}

			}
		});
	}

	/**
	 * Empty messages are ignored. With RX ticked each character is shown as two hex digits, so
	 * "AB" is appended as "41 42".
	 */
	public void receive(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (message.length() != 0) {
					if (mCheckBox_rx.isChecked()) {
						mReceiveTv.append(str2HexStr(message));
					} else {
						mReceiveTv.append(message);
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true with no items added to the menu.
		return true;
	}

	@Override
	public void onStop() {
		// Leaving the visible state stops and drops the worker, so a connection does not continue
		// after the screen is hidden.
		if (mRunThread != null) {
			mRunThread.stopThread();
			mRunThread = null;
		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The auto-send timer has its own thread, which would outlive the screen.
		if (autoTimer != null) {
			autoTimer.cancel();
		}
		super.onDestroy();
	}

	// 16进制字符串转换
	public static int index_of_hex(char chr) {
		// Gives the position of chr in the digit string. Uppercase letters sit at 16 to 21, so
		// subtracting 6 maps 'A' (16) to 10. A character not in the string gives -1.
		String str = "0123456789abcdefABCDEF";
		int index = str.indexOf(chr);
		return (index >= 16) ? (index - 6) : index;
	}

	/**
	 * Turns hex digit pairs into chars 0 to 255 and keeps each space as a space char. Example "41
	 * 42": '4' and '1' give 4*16+1=65, 'A'; the index then skips to the space, which is kept; "42"
	 * gives 'B'; the result is "A B". Pairs are read from wherever the scan stands, so a space
	 * separates only where it falls between pairs. A non-hex digit counts as -1, so "4G" gives
	 * 64-1=63.
	 */
	public static String hexStr2Str(String hexStr) {
		char[] hexs = hexStr.toCharArray();
		StringBuilder retStr = new StringBuilder("");
		for (int i = 0; i < hexStr.length(); i++) {
			if (hexs[i] == ' ') {
				retStr.append(' ');
				continue;
			}
			// A last digit without a partner is a byte of its own: "414" gives "A" and 0x04.
			if (i + 1 == hexs.length) {
				retStr.append((char) (index_of_hex(hexs[i]) & 0xff));
				break;
			}

			int bit = 16 * index_of_hex(hexs[i]);
			// The addition binds before & 0xff, so the whole sum is masked to one byte.
			retStr.append((char) (bit + index_of_hex(hexs[i + 1]) & 0xff));
			i++;
		}

		return retStr.toString();
	}

	/**
	 * Encodes each char as one ISO-8859-1 byte, with chars above 0xFF becoming the encoder's '?'
	 * replacement. It writes two uppercase hex digits per byte, joined by single spaces, and trims
	 * the trailing space. "AB" gives "41 42", and an empty string gives "".
	 */
	public static String str2HexStr(String str) {
		char[] hex = "0123456789ABCDEF".toCharArray();
		StringBuilder retStr = new StringBuilder("");
		byte[] bs = new byte[1024];
		try {
			bs = str.getBytes("iso8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		int bit;
		for (int i = 0; i < bs.length; i++) {
			// Masking before the shift keeps a negative byte in the table range: 0xC8 (-56) & 0xf0
			// is 0xC0, shifted to 12, 'C'.
			bit = (bs[i] & 0x0f0) >> 4;
			retStr.append(hex[bit]);
			bit = bs[i] & 0x0f;
			retStr.append(hex[bit]);

			retStr.append(' ');
		}
		return retStr.toString().trim();
	}

}
