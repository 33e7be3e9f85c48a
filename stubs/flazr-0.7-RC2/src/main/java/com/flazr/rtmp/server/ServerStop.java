/*
 * Stand-in for flazr's ServerStop: asks the nginx that RtmpServer started to quit, and waits for it.
 * nginx-rtmp does not end a live session on quit, so after a second it is told to stop.
 */
package com.flazr.rtmp.server;

import java.io.File;

public class ServerStop {
	public static void main(String[] args) throws Exception {
		new ProcessBuilder(RtmpServer.nginx("-s", "quit")).inheritIO().start().waitFor();
		for (int i = 0; i < 10 && new File("nginx.pid").exists(); i++) {
			Thread.sleep(100);
		}
		if (new File("nginx.pid").exists()) {
			new ProcessBuilder(RtmpServer.nginx("-s", "stop")).inheritIO().start().waitFor();
		}
	}
}
