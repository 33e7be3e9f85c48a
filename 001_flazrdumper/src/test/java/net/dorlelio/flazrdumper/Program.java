package net.dorlelio.flazrdumper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Runs the program as its own JVM in a folder laid out like stubs/, through WindowDump, with
 * this module's classpath (002's own Server comes first there).
 */
class Program {
	final File dir;
	private Process process;

	/** A fresh folder; with flazr, the stand-in of stubs/ is linked into it. */
	Program(boolean flazr) throws IOException {
		dir = Files.createTempDirectory("flazrdumper").toFile();
		if( flazr )
			Files.createSymbolicLink(new File(dir, "flazr-0.7-RC2").toPath(),
					new File("../stubs/flazr-0.7-RC2").getAbsoluteFile().toPath());
	}
	void start(String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				WindowDump.class.getName()));
		command.addAll(Arrays.asList(args));
		process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.log")).start();
	}
	/** Closes the window as a user would and waits until the program has ended. */
	void close() throws Exception {
		new File(dir, "close").createNewFile();
		for( int i = 0; i < 300 && process.isAlive(); i++ ) Thread.sleep(100);
		if( process.isAlive() ) {
			process.destroyForcibly();
			throw new AssertionError("the program did not end");
		}
	}
	/** What the window shows under key (title, url, flazr, rtmpdump, dialog), once it holds text. */
	String shows(String key, String text) throws Exception {
		String shown = null;
		for( int i = 0; i < 150; i++ ) {
			shown = load(new File(dir, "window.properties")).getProperty(key, "");
			if( shown.contains(text) ) break;
			Thread.sleep(100);
		}
		return shown;
	}
	/** Starts a program while taken holds a port, and returns the dialog that it shows. */
	static String dialogWhileTaken(ServerSocket taken, boolean flazr, int port) throws Exception {
		Program program = new Program(flazr);
		program.start(String.valueOf(port));
		String dialog = program.shows("dialog", " ");
		program.close();
		taken.close();
		return dialog;
	}
	static Properties load(File file) throws IOException {
		Properties prop = new Properties();
		if( file.isFile() == false ) return prop;
		InputStream is = new FileInputStream(file);
		if( file.getName().endsWith(".xml") ) prop.loadFromXML(is); else prop.load(is);
		is.close();
		return prop;
	}
	static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	/** An HTTP client that reads the status line and headers, then the body as it comes. */
	static class Player {
		final Socket socket;
		final DataInputStream in;
		final String status;

		Player(int port, String path) throws Exception {
			Socket s = null;
			for( int i = 0; s == null; i++ ) {
				try {
					s = new Socket("localhost", port);
				} catch( IOException e ) {
					if( i > 100 ) throw e;
					Thread.sleep(100);
				}
			}
			socket = s;
			socket.setSoTimeout(20000);
			socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
			in = new DataInputStream(socket.getInputStream());
			status = line();
			while( line().length() > 0 ) { }
		}
		private String line() throws IOException {
			String s = "";
			for( int c; (c = in.read()) != '\n'; s += (char) c ) {
				if( c == -1 ) return s;
			}
			return s.trim();
		}
		byte[] read(int n) throws IOException {
			byte[] b = new byte[n];
			in.readFully(b);
			return b;
		}
	}
}
