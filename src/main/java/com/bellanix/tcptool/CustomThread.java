/*
 * Base thread type for the socket workers, with no-op stop and send hooks.
 */
package com.bellanix.tcptool;

public class CustomThread extends Thread {
	public void stopThread() {
	}

	public void sendMessage(String message) {
	}
}
