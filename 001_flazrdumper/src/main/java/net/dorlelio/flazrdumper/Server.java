/*
 * Relays a live RTMP stream to HTTP clients as FLV, with a Swing window showing logs. On start it
 * restores saved settings, opens the window, launches a flazr RTMP server as a child java process
 * and accepts TCP connections on the chosen port. A GET for the root or a livestream.flv path
 * starts one shared rtmpdump child process. Its stdout is copied into a byte buffer, from which a
 * reader thread splits FLV tags into a header list and a map of data tags keyed by sequence
 * number. Each client thread writes the headers and then data tags in key order. The client that
 * created rtmpdump kills it when its connection ends, and a shutdown hook saves settings and stops
 * both child processes.
 */
package net.dorlelio.flazrdumper;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;

import net.dorlelio.flazrdumper.io.Util;

public class Server extends Thread {
	private ServerSocket httpServer = null;
	private Socket clientSocket = null;
	/**
	 * Fallback whenever the saved or argument port is missing, unparsable or out of range.
	 */
	private int defaultPort = 8888;
	private int port = defaultPort;
	private GuiWB gui;
	private Flazr flazr;
	private RtmpDump rtmpdump;
	private String[] args;
	private Properties prop;

	/**
	 * Starts as this default, is replaced by the saved value in init, and is read back from the
	 * text field when settings are saved.
	 */
	public String livestream_url = "rtmp://localhost/live/livestream";
	/**
	 * Fallback working directory for flazr, used only when a relative flazr-0.7-RC2 directory does
	 * not exist.
	 */
	public String debug_flazr_path = "D:\\FlazrDumper\\flazr-0.7-RC2";
	public String debug_rtmpdump_path = "D:\\FlazrDumper\\rtmpdump-2.3";
	/**
	 * FLV file header plus header tags, which each new client receives first; filled and cleared
	 * only by RecordStream.
	 */
	private List<byte[]> headerList = Collections.synchronizedList(new ArrayList<byte[]>());
	/**
	 * Media tags keyed by a rising sequence number; RecordStream keeps at most 2000 by dropping
	 * the lowest key.
	 */
	private SortedMap<Integer, byte[]> dataList = Collections.synchronizedSortedMap(new TreeMap<Integer, byte[]>());
	/**
	 * Hex dumps of the most recent tags, at most three, shown in the GUI by GuiThread.
	 */
	private List<String> rtmpdumpLogList = Collections.synchronizedList(new ArrayList<String>());

	public static void main(String[] args) {
		Server server = new Server();
		// Arguments are stored before start because init reads them on the server thread.
		server.args = args;
		server.start();
	}
	private void setLookAndFeel()
	{
		try {   
			// On failure the default look and feel stays in place.
			UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) { }
	}
	/**
	 * Order matters: loadState must fill prop before the port is read. The saved port comes first,
	 * then a first argument overrides it; an argument below 1024 or above 65535 gives 8888, so
	 * "80" yields 8888 and "9000" yields 9000.
	 */
	void init() {
		setLookAndFeel();

		loadState();

		setOnExitListener();

		try {
			// A null prop, or a missing or non-numeric "port", throws here and falls back to the
			// default.
			port = Integer.parseInt( prop.getProperty("port"));
		} catch( Exception e) {
			port = defaultPort;
		}

		try
		{
			if( args.length > 0) {
				port = Integer.parseInt(args[0]);
				if( port < 1024 ) port = defaultPort;
				if( port > 65535 ) port = defaultPort;
			}
		} catch( Exception e ) {
			port = defaultPort;
		}

		livestream_url = ( prop == null )? livestream_url : prop.getProperty("rtmpDumpUrl", livestream_url);
		
		// If the window cannot be built, gui stays null, and later GUI updates check for null.
		try {
			gui = new GuiWB();
			gui.setTitle("FlazrDumper");
			gui.rtmpDumpUrlTextField.setText( livestream_url);
			// Closing the window exits the JVM, which runs the shutdown hook from
			// setOnExitListener.
			gui.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			gui.setVisible( true);
		} catch( Exception e ) {
			gui = null;
		}
	}
	private void loadState() {
		SaveProperties sp = new SaveProperties();
		prop = sp.load();
	}

	/**
	 * Writes a fresh Properties holding only the URL and port, so any other saved keys are not
	 * kept.
	 */
	private void saveState() {
		if ( gui != null )
			livestream_url = gui.rtmpDumpUrlTextField.getText();

		Properties prop = new Properties();
		prop.setProperty("rtmpDumpUrl", livestream_url);
		prop.setProperty("port", String.valueOf(port));

		SaveProperties sp = new SaveProperties();
		sp.save( prop);
	}
	private void setOnExitListener() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override public void run(){
				// Settings are saved before the child processes are stopped.
				saveState();

				Thread main = Thread.currentThread();
				System.out.println("Starting shutdown...");
				System.out.flush();
				if(  flazr != null ) flazr.kill();
				if(  rtmpdump != null ) rtmpdump.kill();
				main.interrupt();
				try {
					main.join(3000);
				} catch(InterruptedException ex) { }
				System.out.println("Done.");
				System.out.flush();
			}
		});
	}
	/**
	 * Startup order: settings and window, then the log thread, then the flazr process, then the
	 * HTTP listener.
	 */
	public void run() {
		init();

		GuiThread guiThread = new GuiThread();
		guiThread.start();
		flazr = new Flazr();
		flazr.start();
		try {
			System.out.println("http:" + port);
			httpServer = new ServerSocket();
			try {
				httpServer.bind(new InetSocketAddress(port));
			} catch (IOException e) {
				// After this dialog the socket stays unbound, so accept throws and the catch below
				// ends the loop.
				bindError();
			}

			while (true) {
				clientSocket = httpServer.accept();
				// Client starts its own thread in its constructor, so this loop goes straight back
				// to accept.
				new Client(this, clientSocket);
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * Caps the flazr log at about 100 lines and keeps it scrolled to the end, then every 500 ms
	 * copies the rtmpdump hex log into the other text area.
	 */
	class GuiThread extends Thread
	{
		private JTextArea flazrLogTextArea;

		public void run() {
			try {
				flazrLogTextArea = gui.flazrTextArea;
				flazrLogTextArea.setEditable(false);
				flazrLogTextArea.getDocument().addDocumentListener(new DocumentListener()
				{
					public void insertUpdate(DocumentEvent e)
					{
						final Document doc = flazrLogTextArea.getDocument();
						final Element root = doc.getDefaultRootElement();
						if (root.getElementCount() > 100)
						{
							// Removal is deferred with invokeLater because a Swing document cannot
							// be changed while it is notifying its listeners.
							EventQueue.invokeLater(new Runnable()
							{
								public void run()
								{
									removeLines(doc, root);
								}
							});
						}

						Element fl = root.getElement(root.getElementCount() - 1);

						// Moving the caret to the start of the last line keeps the newest output
						// in view.
						flazrLogTextArea.setCaretPosition(fl.getStartOffset());
					}

					// Removes the first line together with its line break, so each insert past the
					// limit drops one line.
					private void removeLines(final Document doc, final Element root)
					{
						Element fl = root.getElement(0);
						try
						{
							doc.remove(0, fl.getEndOffset());
						}
						catch (BadLocationException ble)
						{
							System.out.println(ble);
						}
					}

					public void removeUpdate(DocumentEvent e)
					{
					}
			
					public void changedUpdate(DocumentEvent e)
					{
					}
				});

				while( true ) {
					StringBuffer sb = new StringBuffer();
					// Iterating a synchronized list needs the list's own lock; each pass takes a
					// fresh snapshot.
					synchronized( rtmpdumpLogList ) {
						for( int i = 0; i < rtmpdumpLogList.size(); i++ ) {
							sb.append( rtmpdumpLogList.get(i)).append("\n");
						}
					}
					if( gui != null ) gui.rtmpDumpTextArea.setText( sb.toString().trim());
					Thread.sleep( 500 );
				}
			} catch( InterruptedException e ) {
			}
		}
	}
	/**
	 * Handles one HTTP connection; for the stream paths it shares the single rtmpdump process with
	 * the other clients.
	 */
	class Client extends Thread {
		private Server server;
		private Socket socket = null;
		private BufferedInputStream is;
		private BufferedOutputStream os;
		/**
		 * True only for the client that found no rtmpdump running and so started it; only that
		 * client kills it.
		 */
		private boolean dumper = false;
		private long start = 0;

		public Client( Server owner, Socket clientSocket) {
			server = owner;
			socket = clientSocket;
			this.start();
		}
		public void run() {
			try {
				System.out.println("http open:" + socket);
				is = new BufferedInputStream(socket.getInputStream());
				os = new BufferedOutputStream(socket.getOutputStream());

				Http http = new Http(is, os);
				http.readHeader(is);
				System.out.println(http.header);
				System.out.println( new File(".").getAbsoluteFile().getParent() );

				if (http.header.startsWith("GET")) {
					String path = http.public_html;
					// Strips the public_html prefix; if the path lacks it, path stays equal to
					// public_html itself.
					if ( http.path.startsWith( http.public_html )) {
						path = http.path.substring( http.public_html.length() );
					}
					if ( path.equals("/")
							|| path.equals("/livestream.flv")
							|| path.equals("/live/livestream.flv")) {
						// Locking on the server makes the null check and the creation one step, so
						// two clients cannot start two processes.
						synchronized( server ) {
							if( rtmpdump == null )
								dumper = true;
							startRtmpDump();
						}

						// Waits up to 50 × 100 ms = 5 s for the first data tag, stopping early if
						// rtmpdump exits.
						for( int i = 0; i < 50; i++ ) {
							if( rtmpdump.isRunning() == false ) break;
							if( dataList.size()>0 ) break;
							Thread.sleep( 100 );
						}

						// Without both header and data tags the client gets an empty 404, and the
						// exception skips to cleanup.
						if( isReady() == false ) {
							os.write("HTTP/1.0 404 Not Found\r\n".getBytes());
							os.write("Content-Type: video/x-flv\r\n".getBytes());
							os.write("Content-Length: 0\r\n".getBytes());
							os.write("Connection: close\r\n\r\n".getBytes());
							os.flush();

							throw new IOException();
						}

						os.write("HTTP/1.0 200 OK\r\n".getBytes());
						os.write("Server: FlazrDumper-0.4.5\r\n".getBytes());
						os.write("Content-Type: video/x-flv\r\n\r\n".getBytes());
						os.flush();

						// Waits up to 5 s more, until over 100 tags are buffered, before
						// streaming.
						for( int i = 0; i < 50; i++ ) {
							if( dataList.size()>100 ) break;
							Thread.sleep(100);
						}

						sendDataLoop();
					} else {
						http.fileResponse();
						// The exception only jumps to the shared cleanup after the file response.
						throw new Exception();
					}
				}
			} catch (Exception e) {
			}
			try {
				System.out.println("http close:" + socket);
				is.close();
				os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Runs for every client, but only kills when this client owns the process.
			stopRtmpDump();
		}

		void stopRtmpDump()
		{
			if( dumper && rtmpdump != null ) {
				rtmpdump.kill();
				// Clearing the field lets the next client start a new process; it also ends other
				// clients' sendDataLoop.
				rtmpdump = null;
			}
		}

		RtmpDump startRtmpDump()
		{
			if( rtmpdump == null ) {
				rtmpdump = new RtmpDump();
				rtmpdump.start();
			}

			return rtmpdump;
		}
		byte[] timeshift(byte[] data)
		{
			long t = data[7] << 24 | data[4] << 16 | data[5] << 8 | data[6];
			long time = t;
			if( start > 0 ) {
				time = t - start;
			} else {
				start = time;
			}
			data[7] = (byte)(time >> 24 & 0xFF);
			data[4] = (byte)(time >> 16 & 0xFF);
			data[5] = (byte)(time >> 8 & 0xFF);
			data[6] = (byte)(time & 0xFF);

			return data;
		}

		/**
		 * Sends every header, then starts at the newest key, so a client joins live instead of
		 * replaying the buffer. Each found key is written and the key advanced; a missing key
		 * means the tag is not produced yet, so it sleeps 1 ms and gives up after over 10000
		 * misses in a row. It also stops when rtmpdump is cleared, the map empties, or trimming
		 * passes the wanted key. Example: keys 500..2499 give latest 2499, then it waits for 2500.
		 */
		void sendDataLoop() throws IOException, InterruptedException {
			for( int i = 0; i < headerList.size(); i++ ) {
				os.write( headerList.get(i));
			}
			os.flush();
			int latest = server.dataList.lastKey();
			int wait = 0;
			int nowait = 0;
			while( rtmpdump != null && server.dataList.size() != 0 && latest >= server.dataList.firstKey() ){
				byte[] data = server.dataList.get(latest);
				if (data != null) {
					os.write(data);

					wait = 0;
					nowait++;
					latest++;
				} else {
					Thread.sleep( 1 );
					wait++;
					nowait = 0;
					if( wait > 10000 ) {
						break;
					}
				}
			}
		}
		boolean isReady()
		{
			// Both the header and the first data tag must be present before a 200 response is
			// sent.
			if( headerList.size() == 0 || dataList.size() == 0 )
				return false;

			return true;
		}
	}

	/**
	 * Runs rtmpdump for the current URL, copies its stdout into an 8 MiB buffer and parses that
	 * buffer on a RecordStream thread.
	 */
	class RtmpDump extends Thread {
		private InputStream is = null;
		private Process process = null;
		/**
		 * Output is dropped until a read chunk begins with the bytes F, L, V; from then on every
		 * chunk is kept.
		 */
		private boolean playing = false;
		/**
		 * Cleared once rtmpdump's stdout ends, which lets Client stop waiting for data early.
		 */
		private boolean running = true;
		private ByteArrayOutputStream out = new ByteArrayOutputStream();
		private ByteBuffer bb = ByteBuffer.allocate( 8*1024*1024);

		public RtmpDump()
		{ }

		public void run()
		{
			try {
				// The URL is read from the text field at start time, so later edits apply only to
				// the next process.
				List<String> list = getOption( getLiveStreamUrl());
				ProcessBuilder pb = new ProcessBuilder( list );
				process = pb.start();
				is = process.getInputStream();
				InputStream es = process.getErrorStream();
				// The error stream is drained on its own thread so the process does not stall on a
				// full pipe.
				ErrorStream err = new ErrorStream( es );
				err.start();

				// Started before any bytes arrive; its read calls poll bb until enough bytes are
				// buffered.
				new RecordStream().start();

				int r;
				byte[] buff = new byte[8*1024*1024];
				// A chunk that would overflow bb makes write throw, which ends this loop through
				// the catch.
				while ((r = is.read(buff)) > -1) {
					if( buff[0] == 'F' && buff[1] == 'L' && buff[2] == 'V' )
						playing = true;
					if( playing ) {
						out.write( buff, 0, r );

						write( out.toByteArray());
						out.reset();
					}
				}
			} catch( IOException e) {
			}
			try {
				if (this.is != null) {
					this.is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			running = false;
		}
		/**
		 * Splits the buffered stream into FLV tags, each built in out from its 11-byte header,
		 * body and 4-byte trailing size.
		 */
		class RecordStream extends Thread
		{
			long time = 0;
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			int readHead() throws IOException
			{
				// Util decodes the body size from bytes 1 to 3 of the 11-byte tag header.
				byte[] b = read(11);
				byte[] d = new byte[3];
				System.arraycopy( b, 1, d, 0, 3 );
				out.write( b );
				return Util.intFrom3bytes(d);
			}

			byte[] readBody( int size ) throws IOException
			{
				byte[] b = read(size);
				out.write( b );

				return b;
			}

			int readFoot() throws IOException
			{
				// The trailing field holds the size of the tag just read, header included.
				byte[] b = read(4);
				out.write( b );

				return Util.intFrom4bytes( b );
			}

			public void run()
			{
				try {
					// Clearing first keeps tags from a previous rtmpdump process from being
					// served.
					headerList.clear();
					dataList.clear();

					boolean hasMetaData = false;
					int seq = 0;
					// FLV file header of 9 bytes plus the first 4-byte previous-tag-size field.
					byte[] data = read(13);

					headerList.add(data);
					while( true ) {
						int size = readHead();
						byte[] body = readBody( size );
						int prevsize = readFoot();

						// The trailing size must equal body plus 11; a 200-byte body needs 211. A
						// mismatch ends parsing.
						if( size+11 != prevsize ) {
							throw new IOException();
						}
						data = out.toByteArray();
						secIntervalOut( data );

						// A tag goes to headerList if it passes isAVCHeader or isAACHeader, or is
						// metadata while under ten data tags are stored; all others are data. A
						// metadata tag arriving after ten data tags is stored as data.
						if ( (seq >= 10 || isMetaData( body ) == false )
							&& isAVCHeader( body ) == false
							&& isAACHeader( body ) == false )
						{
							// A data tag seen before any metadata ends parsing and clears both
							// lists.
							if( hasMetaData == false ) break;
							synchronized( dataList ) {
								dataList.put( seq++, data );
								if( dataList.size() > 2000 ) {
									dataList.remove( dataList.firstKey());
								}
								out.reset();
							}
							continue;
						}

						if( isMetaData( body ) ) hasMetaData = true;

						synchronized( headerList )
						{
							headerList.add( data );
							out.reset();
						}
					}
				} catch( IOException e ) {
				}

				// Clearing on exit makes isReady false and makes sendDataLoop stop once the map is
				// empty.
				headerList.clear();
				dataList.clear();
			}
			/**
			 * Adds a hex dump of the tag and keeps only the latest three entries.
			 */
			void secIntervalOut( byte[] data )
			{
				String s = Util.hexString( data, 16);
				time = System.currentTimeMillis();

				rtmpdumpLogList.add( s );
				if( rtmpdumpLogList.size() > 3 ) {
					rtmpdumpLogList.remove(0);
				}
			}
			/**
			 * Tests the leading body bytes against the fixed values below; the body must have at
			 * least four bytes.
			 */
			boolean isAVCHeader( byte[] data )
			{
				if( data[0] == 0x17
						&& data[1] == 0x00
						&& data[2] == 0x00
						&& data[2] == 0x00
						&& data[3] == 0x00) {
					return true;
				}
				return false;
			}
			boolean isAACHeader( byte[] data )
			{
				if( (data[0]&0xFF) == 0xAF
						&& data[1] == 0x00 ) {
					return true;
				}
				return false;
			}
			/**
			 * True only when the body starts with the 13 fixed bytes below.
			 */
			boolean isMetaData( byte[] data )
			{
				if( data[0] == 0x02
						&& data[1] == 0x00
						&& data[2] == 0x0A
						&& data[3] == 0x6F
						&& data[4] == 0x6E
						&& data[5] == 0x4D
						&& data[6] == 0x65
						&& data[7] == 0x74
						&& data[8] == 0x61
						&& data[9] == 0x44
						&& data[10] == 0x61
						&& data[11] == 0x74
						&& data[12] == 0x61 ) {
					return true;
				}
				return false;
			}
		}
		boolean isRunning() { return running; }

		/**
		 * Reads and discards rtmpdump's error output, pausing 20 ms after each line.
		 */
		class ErrorStream extends Thread {
			BufferedReader br;
			InputStream is;

			public ErrorStream(InputStream is) {
				this.is = is;
				this.br = new BufferedReader(new InputStreamReader( is ));
			}

			public void run() {
				try {
					String line = null;
					while ((line = br.readLine()) != null) {
						Thread.sleep(20);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Setting bb to null makes the next read or write fail on the lock, so both the reader and
		 * the copy loop end with an IOException; the 500 ms pause gives them time before the
		 * process is destroyed.
		 */
		public void kill() {
			bb = null;
			try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
			System.out.println("rtmpdump kill");
			if( this.process != null ) this.process.destroy();
			System.out.println("rtmpdump killed");
			rtmpdumpLogList.clear();
		}

		/**
		 * Uses the OS-specific binary under rtmpdump-2.3, else rtmpdump.exe under the debug path.
		 * The command is split on single spaces, so each space in the path or URL starts a new
		 * argument.
		 */
		private List<String> getOption(String url) {
			String sp = System.getProperty("file.separator");
			File file = new File( "rtmpdump-2.3" + sp + getRtmpDumpFile());
			if( file.isFile() == false ) {
				file = new File( debug_rtmpdump_path + sp + "rtmpdump.exe" );
			}
			String filepath = file.getAbsolutePath();
			String rtmpdump = filepath + " -v -r " + url;
			System.out.println( rtmpdump );
			String[] options = rtmpdump.split(" ");
			return Arrays.asList( options );
		}

		/**
		 * Polls every 20 ms until at least len bytes are buffered, then removes exactly len bytes
		 * and keeps the rest. Example: 30 bytes buffered and len 11 leaves 19 bytes, compacted to
		 * the start.
		 */
		public byte[] read( int len ) throws IOException
		{
			byte[] buff = new byte[len];

			try {
				while( true ) {
					synchronized( bb ) {
						if( bb.position() >= len ) {
							bb.flip();
							bb.get( buff );
							bb.compact();
							break;
						}
					}
					Thread.sleep( 20 );
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				throw new IOException();
			}
			return buff;
		}
		private void write( byte[] buff ) throws IOException
		{
			try {
				synchronized( bb ) {
					// A chunk that does not fit is rejected whole rather than partly stored.
					if( bb.position() + buff.length > bb.capacity() ) {
						throw new IOException();
					}
					bb.put( buff );
				}
			} catch (Exception e) {
				throw new IOException();
			}
		}
	}

	/**
	 * Runs the flazr RTMP server as a child java process and copies its output to stdout and the
	 * flazr log area.
	 */
	class Flazr extends Thread {
		Process p = null;
		Process kp = null;
		/**
		 * Set once a license line is seen; until then each stdout line is held back before
		 * logging.
		 */
		boolean copyright = false;

		public Flazr() { }
		public void run() {
			p = exec( getOption(), true );
		}
		/**
		 * With async true the process is kept in p and the method returns at once; otherwise it
		 * waits until both output readers reach end of stream.
		 */
		Process exec( List<String> list, boolean async )
		{
			ProcessBuilder pb = new ProcessBuilder( list );
			File dir = new File( "flazr-0.7-RC2");
			if( dir.isDirectory() == false ) {
				dir = new File( debug_flazr_path );
			}
			pb.directory( dir );
			try {
				Process p = pb.start();
				if( async ) this.p = p;
				InputStreamThread ist = new InputStreamThread( p.getInputStream());
				InputStreamThread est = new InputStreamThread( p.getErrorStream());
				est.setErrorStream( true );
				ist.start();
				est.start();
				if( async == false ) {
					ist.join();
					est.join();
				}
			} catch( IOException e ) {
				e.printStackTrace();
			} catch ( InterruptedException e ) {
				e.printStackTrace();
			}
			return p;
		}

		/**
		 * Runs the flazr stop command on a helper thread and waits at most 3 s for it, then closes
		 * the server's output streams and destroys it.
		 */
		void kill()
		{
			System.out.println("flazr kill");
			try {
				Thread t = new Thread( new Runnable() {
					public void run() {
						try {
							kp = exec( getKillOption(), false );
							kp.waitFor();
							kp.destroy();
						} catch( InterruptedException e ) {
							e.printStackTrace();
						}
					}
				});
				t.start();
				t.join(3000);
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
			if( kp != null ) kp.destroy();

			try {
				p.getInputStream().close();
				p.getErrorStream().close();
			} catch( Exception e ) {
				e.printStackTrace();
			}
			if( p != null ) p.destroy();
			System.out.println("flazr killed");
		}
		void log( String msg )
		{
			System.out.println( msg );
			if( gui != null ) {
				// Removes each match of a space, a bracketed part, a space, four characters, a
				// space and another bracketed part; a newline goes before every entry except the
				// first.
				msg = msg.replaceAll( " \\[.*?\\] .... \\[.*?\\]", "" );
				gui.flazrTextArea.append(
							gui.flazrTextArea.getDocument().getLength() > 0 ?
								"\n" + msg : msg );
			}
		}
		public class InputStreamThread extends Thread {
			private boolean errorstream = false;
			private BufferedReader br;
			private int count = 0;

			public InputStreamThread(InputStream is) {
				br = new BufferedReader(new InputStreamReader(is));
			}
			public InputStreamThread(InputStream is, String charset) {
				try {
					br = new BufferedReader(new InputStreamReader(is,charset));
				} catch( UnsupportedEncodingException e ) {
					throw new RuntimeException( e );
				}
			}
			public void setErrorStream( boolean b )
			{
				errorstream = b;
			}
			public void run() {
				try {
					String line = null;
					while((line = br.readLine()) != null) {
						// Only the first 100 lines are checked for a bind failure or the license
						// notice. A license match at position 0 of a line does not count.
						if( count < 100 ) {
							if( line.indexOf( "java.net.BindException") >= 0 ) {
								bindError();
							}
							if( line.indexOf( "http://www.gnu.org/licenses/" ) > 0 ) {
								copyright = true;
							}
						}
						if( errorstream == false ) {
							for( int i = 0; i < 5 && copyright == false; i++)
								try { Thread.sleep(100); } catch( InterruptedException e ){ }
							log( line );
						} else {
							log( line );
						}
						count++;
					}
				} catch(IOException e) {
					// A read failure ends this thread with an unchecked exception.
					throw new RuntimeException( e );
				}
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		private List<String> getOption() {
			// Windows uses semicolons and backslashes in the class path, other systems colons and
			// slashes.
			String flazr = "java -Xmx128m -cp conf;lib\\commons-cli-1.2.jar;lib\\commons-codec-1.2.jar;lib\\commons-httpclient-3.1.jar;lib\\flazr-0.7-RC2.jar;lib\\jcl104-over-slf4j-1.4.2.jar;lib\\log4j-1.2.14.jar;lib\\netty-3.1.5.GA.jar;lib\\slf4j-api-1.4.2.jar;lib\\slf4j-log4j12-1.4.2.jar -Dflazr.log.suffix=-server com.flazr.rtmp.server.RtmpServer %*";
			if( Server.isWindows() == false ) {
				flazr = "java -Xmx128m -cp conf:lib/commons-cli-1.2.jar:lib/commons-codec-1.2.jar:lib/commons-httpclient-3.1.jar:lib/flazr-0.7-RC2.jar:lib/jcl104-over-slf4j-1.4.2.jar:lib/log4j-1.2.14.jar:lib/netty-3.1.5.GA.jar:lib/slf4j-api-1.4.2.jar:lib/slf4j-log4j12-1.4.2.jar -Dflazr.log.suffix=-server com.flazr.rtmp.server.RtmpServer $*";
			}
			System.out.println( flazr );
			String[] options = flazr.split(" ");
			return Arrays.asList( options );
		}
		private List<String> getKillOption() {
			// Same class path with the stop class, a -stop log suffix and no heap limit.
			String flazr = "java -cp conf;lib\\commons-cli-1.2.jar;lib\\commons-codec-1.2.jar;lib\\commons-httpclient-3.1.jar;lib\\flazr-0.7-RC2.jar;lib\\jcl104-over-slf4j-1.4.2.jar;lib\\log4j-1.2.14.jar;lib\\netty-3.1.5.GA.jar;lib\\slf4j-api-1.4.2.jar;lib\\slf4j-log4j12-1.4.2.jar -Dflazr.log.suffix=-stop com.flazr.rtmp.server.ServerStop %*";
			if( Server.isWindows() == false ) {
				flazr = "java -cp conf:lib/commons-cli-1.2.jar:lib/commons-codec-1.2.jar:lib/commons-httpclient-3.1.jar:lib/flazr-0.7-RC2.jar:lib/jcl104-over-slf4j-1.4.2.jar:lib/log4j-1.2.14.jar:lib/netty-3.1.5.GA.jar:lib/slf4j-api-1.4.2.jar:lib/slf4j-log4j12-1.4.2.jar -Dflazr.log.suffix=-stop com.flazr.rtmp.server.ServerStop $*";
			}
			System.out.println( flazr );
			String[] options = flazr.split(" ");
			return Arrays.asList( options );
		}
	}
	private void bindError() {
		JFrame frame = new JFrame();
		String msg = "bind error.\nport is already in use.";
		// The dialog is modal and blocks the calling thread until dismissed.
		JOptionPane.showMessageDialog( frame, msg);
	}
	public String getLiveStreamUrl()
	{
		// Returns the saved field when there is no window or reading the text field fails.
		try { return gui.rtmpDumpUrlTextField.getText(); } catch ( Exception e) { return livestream_url; }
	}
	void check()
	{
		JFrame frame = new JFrame();
		String msg = "";
		File flazr = new File( "flazr-0.7-RC2/lib/flazr-0.7-RC2.jar" );
		if( flazr.isFile() == false ) {
			msg = msg + "flazr-0.7-RC2.jar not found.\n";
		}
		File rtmpdump = new File( "rtmpdump-2.3/" + getRtmpDumpFile() );
		if( rtmpdump.isFile() == false ) {
			msg = msg + getRtmpDumpFile() + " not found.\n";
		}
		if( msg.length() > 0 ) {
			JOptionPane.showMessageDialog( frame, msg);
			System.exit(0);
		}
	}
	private static boolean isWindows()
	{
		String s = System.getProperty("os.name");
		s = s.toLowerCase();
		// Case-insensitive substring match on the OS name.
		if( s.indexOf( "windows" ) >= 0 ) {
			return true;
		}
		return false;
	}
	String get_currentpath()
	{
		String s = System.getProperty("java.class.path");
		String sep = System.getProperty("file.separator");
		String as = new File( s ).getAbsolutePath();
		int p = 0;
		int q = 0;
		while ( ( q = as.indexOf( sep, p )) >= 0 ) p = q+1;
		return as.substring( 0, p );
	}
	/**
	 * Windows gives rtmpdump.exe; elsewhere a 64-bit result gives rtmpdump_x86_64, and any other
	 * result, -1 included, gives rtmpdump.
	 */
	static String getRtmpDumpFile()
	{
		if( isWindows() ) return "rtmpdump.exe";
		if( getOsBit() == 64 ) 	return "rtmpdump_x86_64";
		return "rtmpdump";
	}
	/**
	 * Prefers the JVM data model property; otherwise os.arch ending in 86 gives 32, ending in 64
	 * gives 64, any other non-empty value 32, and -1 when neither property has a value.
	 */
	static int getOsBit()
	{
		String s = System.getProperty("sun.arch.data.model");
		if( s != null ) {
			s = s.trim();
			if( s.length() > 0 ) {
				if( "32".equals(s)) return 32;
				if( "64".equals(s)  ) return 64;
			}
		}
		s = System.getProperty("os.arch");
		if( s != null ) {
			s = s.trim();
			if( s.length() > 0 ) {
				if( s.endsWith("86")) return 32;
				if( s.endsWith("64")) return 64;
				return 32;
			}
		}
		return -1;
	}
}
