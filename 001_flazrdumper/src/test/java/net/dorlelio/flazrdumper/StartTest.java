/*
 * Checks startup and its settings. A first run on a given port shows the title and the default
 * rtmpdump URL and saves both to setting.xml. A second run without arguments uses the saved port
 * and an edited URL. A non-numeric port argument is saved as 8888, and an HTTP port that is
 * already in use brings up a dialog.
 */
package net.dorlelio.flazrdumper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Test;

/** Start, settings, and an HTTP port that is taken. */
public class StartTest {
	@Test
	public void startsOnTheGivenPortAndSavesItForTheNextStart() throws Exception {
		Program program = new Program(false);
		File setting = new File(program.dir, "setting.xml");
		int port = Program.freePort();
		program.start(String.valueOf(port));
		assertEquals("FlazrDumper", program.shows("title", "FlazrDumper"));
		assertEquals("rtmp://localhost/live/livestream", program.shows("url", "rtmp:"));
		// The fresh folder has no public_html, so a 404 here only shows that the HTTP server
		// answers on the port.
		assertTrue(new Program.Player(port, "/index.html").status.contains("404"));
		program.close();

		Properties saved = Program.load(setting);
		assertEquals(String.valueOf(port), saved.getProperty("port"));
		assertEquals("rtmp://localhost/live/livestream", saved.getProperty("rtmpDumpUrl"));

		saved.setProperty("rtmpDumpUrl", "rtmp://localhost/live/other");
		OutputStream os = new FileOutputStream(setting);
		saved.storeToXML(os, null);
		os.close();
		// Without an argument, the port can only come from setting.xml; the request below proves
		// it was reused.
		program.start();
		assertEquals("rtmp://localhost/live/other", program.shows("url", "other"));
		assertTrue(new Program.Player(port, "/index.html").status.contains("404"));
		program.close();
	}

	@Test
	public void aPortArgumentThatIsNoNumberGives8888() throws Exception {
		Program program = new Program(false);
		program.start("port");
		program.shows("title", "FlazrDumper");
		program.close();
		assertEquals("8888", Program.load(new File(program.dir, "setting.xml")).getProperty("port"));
	}

	@Test
	public void aTakenHttpPortBringsADialog() throws Exception {
		// Port 0 picks a free port, which this socket then holds while the program tries to bind
		// it.
		ServerSocket taken = new ServerSocket(0);
		assertFalse(Program.dialogWhileTaken(taken, false, taken.getLocalPort()).isEmpty());
	}
}
