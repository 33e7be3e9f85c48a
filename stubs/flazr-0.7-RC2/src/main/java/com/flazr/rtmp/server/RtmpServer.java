/*
 * Stand-in for flazr's RTMP server: it hands the RTMP work on to Debian's nginx with
 * libnginx-mod-rtmp, run in the foreground on conf/nginx.conf of this folder.
 */
package com.flazr.rtmp.server;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RtmpServer {
	public static void main(String[] args) throws Exception {
		try {
			new ServerSocket(1935).close();
		} catch (IOException e) {
			System.err.println("RtmpServer: " + e);
			return;
		}
		System.err.println("RtmpServer: nginx-rtmp on port 1935, prefix " + prefix());
		Process nginx = new ProcessBuilder(nginx()).inheritIO().start();
		// Ended from outside, this server takes its nginx with it.
		Runtime.getRuntime().addShutdownHook(new Thread(nginx::destroy));
		System.exit(nginx.waitFor());
	}

	static String prefix() {
		return new File("").getAbsolutePath() + File.separator;
	}

	static List<String> nginx(String... more) {
		List<String> command = new ArrayList<String>(Arrays.asList("nginx", "-p", prefix(), "-e", "stderr", "-c", "conf/nginx.conf"));
		command.addAll(Arrays.asList(more));
		return command;
	}
}
