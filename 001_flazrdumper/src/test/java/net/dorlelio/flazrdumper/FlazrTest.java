/*
 * Starts the program with flazr linked in and checks that the flazr area shows the RTMP server's
 * and nginx's startup lines. After the window is closed, it checks that port 1935 is free again. A
 * second test holds 1935 itself and expects a dialog.
 */
package net.dorlelio.flazrdumper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;

/** The RTMP server child process (the stand-in in stubs/, on port 1935). */
public class FlazrTest {
	@Test
	public void showsTheRtmpServersLogAndStopsItOnExit() throws Exception {
		Program program = new Program(true);
		program.start(String.valueOf(Program.freePort()));
		String log = program.shows("flazr", "start worker process");
		assertTrue(log, log.contains("RtmpServer: nginx-rtmp on port 1935"));
		assertTrue(log, log.contains("start worker process"));
		program.close();

		boolean free = false;
		// Up to 50 tries 100 ms apart, about 5 s, for the child processes to release port 1935.
		for( int i = 0; i < 50 && free == false; i++ ) {
			try {
				new ServerSocket(1935).close();
				free = true;
			} catch( IOException e ) {
				Thread.sleep(100);
			}
		}
		assertTrue("port 1935 is still taken", free);
	}

	@Test
	public void aTakenRtmpPortBringsADialog() throws Exception {
		assertFalse(Program.dialogWhileTaken(new ServerSocket(1935), true, Program.freePort()).isEmpty());
	}
}
