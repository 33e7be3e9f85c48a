/*
 * Runs a local HTTP server that turns a live RTMP stream into an FLV download, with a Swing window
 * for settings and logs. The run method reads saved settings, shows the window and starts a Flazr
 * RTMP server as a child Java process. It then accepts connections and gives each one to a Client
 * thread. A GET on a live path starts one shared RtmpDump, which runs the external rtmpdump tool
 * against the URL typed in the window. Its output passes through a byte buffer to RecordStream,
 * which splits it into header tags (headerList) and numbered data tags (dataList), and clients
 * stream from those two lists. A shutdown hook saves the settings and kills both child processes.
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
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;

import net.dorlelio.flazrdumper.io.Util;

public class Server extends Thread {

  // for Server
  private ServerSocket httpServer = null;
  /**
   * Holds only the most recently accepted connection; each connection is handed to its own Client
   * right away, so nothing else reads this field.
   */
  private Socket clientSocket = null;
  private int defaultPort = 8888;
  /**
   * Resolved in init: the saved "port" property first, then args[0] overrides it.
   */
  private int port = defaultPort;
  private GuiWB gui;
  private Flazr flazr;
  private RtmpDump rtmpdump;
  private String[] args;
  private Properties prop;

  public String livestream_url = "rtmp://localhost/live/livestream";
  public String debug_flazr_path = "D:\\FlazrDumper\\flazr-0.7-RC2";
  public String debug_rtmpdump_path = "D:\\FlazrDumper\\rtmpdump-2.3";

  // for RtmpDump
  private List<byte[]> headerList = Collections.synchronizedList(new ArrayList<byte[]>());
  /**
   * Keys are the seq numbers RecordStream gives data tags, starting at 0; because the oldest key
   * is dropped past 200 entries, this is a sliding window of the newest tags. headerList above
   * holds the 13-byte stream start plus every header tag and is never trimmed while RecordStream
   * runs.
   */
  private SortedMap<Integer, byte[]> dataList = Collections.synchronizedSortedMap(new TreeMap<Integer, byte[]>());
  /**
   * Holds RecordStream's log entries for the last three tags; GuiThread copies them into the
   * window once a second.
   */
  private List<String> rtmpdumpLogList = Collections.synchronizedList(new ArrayList<String>());

  /**
   * The args are stored before start so that init, which runs on the new thread, can read them.
   */
  public static void main(String[] args) {
    Server server = new Server();
    server.args = args;
    server.start();
  }

  private void setLookAndFeel() {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e1) {
      e1.printStackTrace();
    }
  }

  /**
   * Case-insensitive substring test, so any os.name containing "windows" counts.
   */
  private static boolean isWindows() {
    String osName = System.getProperty("os.name").toLowerCase();
    if (osName.indexOf("windows") >= 0) {
      return true;
    }
    return false;
  }

  /**
   * loadState must run before prop is read. When prop is null, prop.getProperty in the port step
   * throws, and the catch falls back to defaultPort.
   */
  void init() {
    setLookAndFeel();

    gui = new GuiWB();
    gui.setTitle("FlazrDumper");
    gui.setVisible(true);
    gui.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    loadState();
    String rtmpDumpUrl = (prop == null) ? livestream_url : prop.getProperty("rtmpDumpUrl", livestream_url);
    gui.rtmpDumpUrlTextField.setText(rtmpDumpUrl);

    try {
      port = Integer.parseInt(prop.getProperty("port"));
    } catch (Exception e) {
      port = defaultPort;
    }

    // An args[0] outside 1024..65535 resets to defaultPort, not to the saved port; for example,
    // saved 9000 with argument "80" gives 8888. Text that is not a number also gives 8888.
    try {
      if (args.length > 0) {
        port = Integer.parseInt(args[0]);
        if (port < 1024)
          port = defaultPort;
        if (port > 65535)
          port = defaultPort;
      }
    } catch (Exception e) {
      port = defaultPort;
    }

    setOnExitListener();
  }

  private void loadState() {
    SaveProperties sp = new SaveProperties();
    prop = sp.load();
  }

  /**
   * Builds a fresh Properties holding only these two keys, so any other keys that were loaded are
   * not written back.
   */
  private void saveState() {
    Properties prop = new Properties();
    prop.setProperty("rtmpDumpUrl", gui.rtmpDumpUrlTextField.getText());
    prop.setProperty("port", String.valueOf(port));
    SaveProperties sp = new SaveProperties();
    sp.save(prop);
  }

  /**
   * Settings are saved before the children are killed, while the text field can still be read.
   */
  private void setOnExitListener() {
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        saveState();
        Thread main = Thread.currentThread();
        System.out.println("Starting shutdown...");
        System.out.flush();
        if (flazr != null)
          flazr.kill();
        if (rtmpdump != null)
          rtmpdump.kill();
        main.interrupt();
        try {
          main.join(3000);
        } catch (InterruptedException e) {

        }
        System.out.println("Done.");
        System.out.flush();

      }
    });
  }

  /**
   * init must come first, because GuiThread, Flazr and getLiveStreamUrl all read gui. If bind
   * fails, the dialog is shown and the next accept throws on the unbound socket, which ends run
   * through the outer catch.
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
        bindError();
      }

      while (true) {
        clientSocket = httpServer.accept();
        // The Client constructor starts its own thread, so the accept loop never blocks on a
        // request.
        new Client(this, clientSocket);
      }
    } catch (Exception e) {
      System.out.println(e);
    }
  }

  /**
   * Caps the Flazr log at about 100 lines and every second rewrites the rtmpdump area with the
   * current log entries.
   */
  class GuiThread extends Thread {
    private JTextArea flazrLogTextArea;

    public void run() {
      try {
        flazrLogTextArea = gui.flazrTextArea;
        flazrLogTextArea.setEditable(false);
        flazrLogTextArea.getDocument().addDocumentListener(new DocumentListener() {

          @Override
          public void insertUpdate(DocumentEvent e) {
            final Document doc = flazrLogTextArea.getDocument();
            final Element root = doc.getDefaultRootElement();
            // Swing forbids changing a document from inside its own listener, so removing the
            // oldest line is posted to the event queue instead.
            if (root.getElementCount() > 100) {
              EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                  removeLines(doc, root);
                }
              });
            }
            // Moves the caret to the start of the last line so the area follows the newest output.
            Element fl = root.getElement(root.getElementCount() - 1);
            flazrLogTextArea.setCaretPosition(fl.getStartOffset());
          }

          // Removes the first line together with its line break; this runs once for each insert
          // made over the limit.
          private void removeLines(Document doc, Element root) {
            Element fl = root.getElement(0);
            try {
              doc.remove(0, fl.getEndOffset());
            } catch (BadLocationException ble) {
              System.out.println(ble);
            }
          }

          @Override
          public void removeUpdate(DocumentEvent e) {
          }

          @Override
          public void changedUpdate(DocumentEvent e) {
          }

        });

        // A synchronized list still needs a manual lock for indexed iteration, so the copy is made
        // while holding it.
        while (true) {
          StringBuffer sb = new StringBuffer();
          synchronized (rtmpdumpLogList) {
            for (int i = 0; i < rtmpdumpLogList.size(); i++) {
              sb.append(rtmpdumpLogList.get(i)).append("\n");
            }
          }
          gui.rtmpDumpTextArea.setText(sb.toString().trim());
          Thread.sleep(1000);
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * One thread per HTTP connection. dumper records whether this client created the shared
   * RtmpDump, which makes it the one that stops it.
   */
  class Client extends Thread {

    private Server server;

    private Socket socket = null;
    private BufferedInputStream is;
    private BufferedOutputStream os;
    private boolean dumper = false;
    private long start = 0;


    public Client(Server owner, Socket clientSocket) {
      super();
      server = owner;
      socket = clientSocket;
      start();
    }

    public void run() {
      try {

        System.out.println("http open:" + socket);

        is = new BufferedInputStream(socket.getInputStream());
        os = new BufferedOutputStream(socket.getOutputStream());

        Http http = new Http(is, os);
        http.readHeader(is);
        System.out.println(http.header);

        // Any request that is not a GET gets no response and goes straight to closing.
        if (http.header.startsWith("GET")) {
          // Strips a prefix the length of http.public_html before the path is compared.
          String path = http.path.substring(http.public_html.length());
          if (path.equals("/")
              || path.equals("/livestream.flv")
              || path.equals("/live/livestream.flv")) {

            // Locking on the server lets only one client create the RtmpDump. A client arriving
            // when none exists becomes its owner; later clients reuse it.
            synchronized (server) {
              if (rtmpdump == null) {
                dumper = true;
              }

              startRtmpDump();
            }

            // Waits at most 50 × 100 ms = 5 s for the first data tag, or stops early if the
            // process ends.
            for (int i = 0; i < 50; i++) {
              if (!rtmpdump.isRunning() || dataList.size() > 0)
                break;
              Thread.sleep(100);
            }

            // Both lists must be non-empty; otherwise the client gets a 404, and the thrown
            // IOException skips to cleanup.
            if (!isReady()) {
              os.write("HTTP/1.1 404 Not Found\r\n".getBytes());
              os.write("Content-Type: video/x-flv\r\n".getBytes());
              os.write("Content-Length: 0\r\n".getBytes());
              os.write("Connection: close\r\n\r\n".getBytes());
              os.flush();
              throw new IOException();
            }

            // No Content-Length is sent; the body ends when the connection is closed.
            os.write("HTTP/1.1 200 OK\r\n".getBytes());
            os.write("Content-Type: video/x-flv\r\n".getBytes());
            os.write("Connection: close\r\n\r\n".getBytes());
            os.flush();

            sendDataLoop();

          } else {
            http.fileResponse();
            // After a file response, the exception jumps to the shared cleanup code.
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
      // Acts only for the owning client. When the owner leaves, the dump is killed and rtmpdump
      // becomes null, which ends the send loops of every other client.
      stopRtmpDump();
    }

    void stopRtmpDump() {
      if (dumper && rtmpdump != null) {
        rtmpdump.kill();
        rtmpdump = null;
      }
    }

    /**
     * Called while holding the server lock, so at most one RtmpDump is created for the whole
     * server.
     */
    RtmpDump startRtmpDump() {
      if (rtmpdump == null) {
        rtmpdump = new RtmpDump();
        rtmpdump.start();
      }
      return rtmpdump;
    }

    byte[] timeshift(byte[] data) {
      long abs = data[7] << 24 | data[4] << 16 | data[5] << 8 | data[6];
      long time = abs;
      if (start > 0) {
        time = abs - start;
      } else {
        start = time;
      }

      data[7] = (byte) (time >> 24 & 0xFF);
      data[4] = (byte) (time >> 16 & 0xFF);
      data[5] = (byte) (time >> 8 & 0xFF);
      data[6] = (byte) (time & 0xFF);
      return data;
    }

    /**
     * Sends every header tag, then starts at the newest key so a late joiner begins at the live
     * edge and follows increasing keys. For example, with keys 37..236 it writes 236, then waits
     * for 237. The loop ends if this client falls behind the window (latest < firstKey) or no new
     * tag comes within 200 × 50 ms = 10 s.
     */
    void sendDataLoop() throws IOException, InterruptedException {
      for (int i = 0; i < headerList.size(); i++) {
        os.write(headerList.get(i));
      }

      os.flush();
      // isReady was checked just before this, so dataList had entries at that time.
      int latest = server.dataList.lastKey();
      int wait = 0;
      int nowait = 0;
      while (rtmpdump != null && server.dataList.size() != 0 && latest >= server.dataList.firstKey()) {
        byte[] data = server.dataList.get(latest);
        if (data != null) {
          os.write(data);
          wait = 0;
          ++nowait;
          // After every 51 writes in a row without waiting, pauses 10 ms.
          if (nowait > 50) {
            Thread.sleep(10); // CPU resource saving
            nowait = 0;
          }
          ++latest;
        } else {
          Thread.sleep(50);
          ++wait;
          nowait = 0;
          if (wait > 200)
            break;
        }
      }
    }

    boolean isReady() {
      if (headerList.size() != 0 && dataList.size() != 0)
        return true;
      return false;
    }

  }

  /**
   * Runs the rtmpdump process, copies its stdout into bb, and lets RecordStream read tags out of
   * bb on its own thread.
   */
  class RtmpDump extends Thread {
    private InputStream is = null;
    private Process process = null;
    private boolean playing = false;
    private boolean running = true;
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * An 8 MiB queue kept in write mode: position is the number of bytes not yet read, and both
     * write and read lock on it.
     */
    private ByteBuffer bb = ByteBuffer.allocate(1024 * 1024 * 8);

    public void run() {
      try {
        // The URL is read from the window's text field once, when the process starts.
        List<String> list = getOption(getLiveStreamUrl());

        ProcessBuilder pb = new ProcessBuilder(list);
        process = pb.start();

        is = process.getInputStream();
        InputStream es = process.getErrorStream();
        // Stderr is read and thrown away so the process does not block on a full pipe.
        new ErrorStream(es).start();
        new RecordStream().start();

        int r;
        byte[] buff = new byte[8192];
        while ((r = is.read(buff)) > -1) {
          // Checks only the first three bytes of each read against a fixed signature. Chunks
          // before a match are dropped, and once playing is true every later chunk is kept.
          if (buff[0] == 0x46 && buff[1] == 0x4c && buff[2] == 0x56)
            playing = true;

          if (playing) {
            out.write(buff, 0, r);
            write(out.toByteArray());
            out.reset();
          }
        }
      } catch (IOException e) {
      }

      try {
        if (is != null)
          is.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      // running = false lets waiting clients stop polling early.
      running = false;
    }

    boolean isRunning() {
      return running;
    }

    /**
     * Reads tags in order: an 11-byte head whose bytes 1–3 give the body size, the body, and a
     * 4-byte trailing size. out builds up the raw bytes of the whole tag.
     */
    class RecordStream extends Thread {
      long time = 0;
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      int readHead() throws IOException {
        byte[] b = read(11);
        byte[] d = new byte[3];
        System.arraycopy(b, 1, d, 0, 3);
        out.write(b);
        return Util.intFrom3bytes(d);
      }

      byte[] readBody(int size) throws IOException {
        byte[] b = read(size);
        out.write(b);
        return b;
      }

      int readFoot() throws IOException {
        byte[] b = read(4);
        out.write(b);
        return Util.intFrom4bytes(b);
      }

      public void run() {
        try {
          // The lists belong to the server, so whatever a previous dump left behind is cleared
          // first.
          headerList.clear();
          dataList.clear();

          int size;
          byte[] body;
          boolean hasMetaData = false;
          int seq = 0;
          byte[] data;

          {
            // The first 13 bytes are stored unparsed as the first header entry.
            data = read(13);
            headerList.add(data);
          }

          for (;;) {
            size = readHead();
            body = readBody(size);
            int prevsize = readFoot();

            // The trailing size must equal body size + 11; for example, a body of 500 needs 511. A
            // mismatch means the stream is out of step, and parsing stops.
            if (size + 11 != prevsize) {
              throw new IOException(); // sync failure
            }

            data = out.toByteArray();
            // Every tag is logged before it is sorted into headers or data.
            secIntervalOut(data);

            // metadata
            // AACHead = AF 00
            // AVCHead = 17 00 00 00 00
            if ((seq < 10 && isMetaData(body)) || isAVCHeader(body) || isAACHeader(body)) {
              // Metadata counts as a header only while fewer than 10 data tags have been stored;
              // the two codec-header checks apply at any time.
              if (isMetaData(body)) {
                hasMetaData = true;
              }

              // Header tags are kept for good, so every new client replays them before any data.
              synchronized (headerList) {
                headerList.add(data);
                out.reset();
              }
              continue;
            }

            // A data tag that arrives before any metadata ends parsing completely.
            if (!hasMetaData) {
              break;
            }

            synchronized (dataList) {
              // Example: storing key 200 makes 201 entries, so key 0 is removed and keys 1..200
              // remain.
              dataList.put(seq++, data);
              if (dataList.size() > 200) {
                dataList.remove(dataList.firstKey());
              }
              out.reset();
            }

          }
        } catch (IOException e) {

        }

        // Clearing on exit makes isReady false, so new clients get a 404.
        headerList.clear();
        dataList.clear();
      }

      /**
       * Adds an entry made by Util.hexString and keeps only the three newest.
       */
      void secIntervalOut(byte[] data) {
        String s = Util.hexString(data, 16);
        time = System.currentTimeMillis();
        rtmpdumpLogList.add(s);
        if (rtmpdumpLogList.size() > 3)
          rtmpdumpLogList.remove(0);
      }

      /**
       * Compares the first body bytes with the prefix named in the comment above in run.
       */
      boolean isAVCHeader(byte[] data) {
        if (data[0] == 0x17 && data[1] == 0x00
            && data[2] == 0x00 && data[2] == 0x00
            && data[3] == 0x00) {
          return true;
        }
        return false;
      }

      boolean isAACHeader(byte[] data) {
        if ((data[0] & 0xff) == 0xAF && data[1] == 0x00) {
          return true;
        }
        return false;
      }

      /**
       * Compares the first 13 body bytes with a fixed byte sequence.
       */
      boolean isMetaData(byte[] data) {
        if (data[0] == 0x02 && data[1] == 0x00 && data[2] == 0x0a
            && data[3] == 0x6f && data[4] == 0x6e && data[5] == 0x4d
            && data[6] == 0x65 && data[7] == 0x74 && data[8] == 0x61
            && data[9] == 0x44 && data[10] == 0x61 && data[11] == 0x74
            && data[12] == 0x61) {
          return true;
        }
        return false;
      }
    }

    /**
     * Reads the stream and drops the data, sleeping 100 ms between reads; it stops when read
     * returns 0 or -1.
     */
    class ErrorStream extends Thread {
      InputStream is;

      public ErrorStream(InputStream is) {
        this.is = is;
      }

      public void run() {
        try {
          byte[] buff = new byte[1024];
          while (is.read(buff) > 0) {
            Thread.sleep(100);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    /**
     * Setting bb to null makes any later synchronized(bb) in read or write throw. That error
     * becomes an IOException, which ends both RecordStream and the copy loop. The 500 ms pause
     * comes before the process is destroyed.
     */
    public void kill() {
      bb = null;
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      System.out.println("rtmpdump kill");
      if (process != null)
        process.destroy();
      System.out.println("rtmpdump killed");
      rtmpdumpLogList.clear();
    }

    /**
     * Picks the local rtmpdump.exe, or the debug path if it is missing; on other systems it always
     * uses the local rtmpdump. The command is split on spaces, so a path or URL with spaces
     * becomes separate arguments.
     */
    private List<String> getOption(String url) {
      String sp = System.getProperty("file.separator");
      File file = new File("rtmpdump-2.3" + sp + "rtmpdump.exe");
      if (!file.isFile()) {
        file = new File(debug_rtmpdump_path + sp + "rtmpdump.exe");
      }
      if (!isWindows()) {
        file = new File("rtmpdump-2.3" + sp + "rtmpdump");
      }
      String filepath = file.getAbsolutePath();
      String rtmpdump = filepath + " -v" + " -r " + url;
      System.out.println(rtmpdump);

      String[] options = rtmpdump.split(" ");
      return Arrays.asList(options);
    }

    /**
     * Polls every 20 ms until at least len bytes are waiting. flip, get and compact take exactly
     * len bytes and leave the rest in write mode. For example, position 30 and len 11 leave
     * position 19.
     */
    public byte[] read(int len) throws IOException {
      byte[] buff = new byte[len];
      try {
        for (;;) {
          synchronized (bb) {
            if (bb.position() >= len) {
              bb.flip();
              bb.get(buff);
              bb.compact();
              return buff;
            }
          }
          Thread.sleep(20); // CPU resource saving
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      } catch (Exception e) {
        throw new IOException();
      }
      return buff;
    }

    /**
     * A chunk that would not fit is refused whole; nothing is written partly.
     */
    private void write(byte[] buff) throws IOException {
      try {
        synchronized (bb) {
          if (bb.position() + buff.length > bb.capacity())
            throw new IOException();
          bb.put(buff);
        }
      } catch (Exception e) {
        throw new IOException();
      }
    }

  }

  /**
   * Starts the Flazr RTMP server as a child JVM, working in flazr-0.7-RC2 or the debug path, and
   * stops it through its ServerStop class.
   */
  class Flazr extends Thread {
    Process p = null;
    Process kp = null;
    boolean copyright = false;

    public void run() {
      p = exec(getOption(), true);
    }

    Process exec(List<String> list, boolean async) {
      ProcessBuilder pb = new ProcessBuilder(list);

      File dir = new File("flazr-0.7-RC2");
      if (!dir.isDirectory()) {
        dir = new File(debug_flazr_path);
      }
      pb.directory(dir);

      try {
        Process p = pb.start();
        // Only the server launch (async) is stored in p; the stop process is kept by the caller.
        if (async)
          this.p = p;
        InputStreamThread ist = new InputStreamThread(p.getInputStream());
        InputStreamThread est = new InputStreamThread(p.getErrorStream());
        est.start();
        for (int i = 0; i < 10; i++) {
          if (copyright)
            break;
          Thread.sleep(1000);
        }
        ist.start();
        if (!async) {
          ist.join();
          est.join();
        }
      } catch (IOException e) {
        e.printStackTrace();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      return p;
    }

    /**
     * Runs the stop command on a helper thread and waits up to 3 s for it, then destroys the stop
     * process and the server process. If p is null, the stream close throws and the catch logs it.
     */
    void kill() {
      System.out.println("flazr kill");
      try {
        Thread t = new Thread(new Runnable() {
          public void run() {
            try {
              kp = exec(getKillOption(), false);
              kp.waitFor();
              kp.destroy();
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        });
        t.start();
        t.join(3000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      if (kp != null)
        kp.destroy();
      try {
        p.getInputStream().close();
        p.getErrorStream().close();
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (p != null)
        p.destroy();
      System.out.println("flazr killed");
    }

    /**
     * Waits up to 5 s for the window to exist. The regex removes each bracketed field, four
     * characters and a second bracketed field. A line break comes before every line except the
     * first in the area.
     */
    void log(String msg) {
      System.out.println(msg);

      for (int i = 0; i < 5; i++) {
        if (gui != null)
          break;
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      msg = msg.replaceAll(" \\[.*?\\] .... \\[.*?\\]", "");
      if (gui != null) {
        gui.flazrTextArea.append(gui.flazrTextArea.getDocument().getLength() > 0 ? "\n" + msg : msg);
      }
    }

    public class InputStreamThread extends Thread {
      private BufferedReader br;
      private int count = 0;

      public InputStreamThread(InputStream is) {
        br = new BufferedReader(new InputStreamReader(is));
      }

      public InputStreamThread(InputStream is, String charset) {
        try {
          br = new BufferedReader(new InputStreamReader(is, charset));
        } catch (UnsupportedEncodingException e) {
          throw new RuntimeException(e);
        }
      }

      public void run() {
        try {
          String line;
          while ((line = br.readLine()) != null) {
            log(line);
            if (count < 100) {
              if (0 <= line.indexOf("java.net.BindException")) {
                bindError();
              }
              if (0 < line.indexOf("Copyright")) {
                copyright = true;
              }
            }
            count++;
          }
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
        try {
          br.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    /**
     * Both forms build the same java command and differ only in classpath and path separators; the
     * string is split on spaces into arguments.
     */
    private List<String> getOption() {
      String flazr = "java"
          + " -Xmx128m"
          + " -cp conf;lib\\commons-cli-1.2.jar;lib\\commons-codec-1.2.jar;lib\\commons-httpclient-3.1.jar;lib\\flazr-0.7-RC2.jar;lib\\jcl104-over-slf4j-1.4.2.jar;lib\\log4j-1.2.14.jar;lib\\netty-3.1.5.GA.jar;lib\\slf4j-api-1.4.2.jar;lib\\slf4j-log4j12-1.4.2.jar"
          + " -Dflazr.log.suffix=-server"
          + " com.flazr.rtmp.server.RtmpServer %*";
      if (!isWindows())
        flazr = "java"
            + " -Xmx128m"
            + " -cp conf:lib/commons-cli-1.2.jar:lib/commons-codec-1.2.jar:lib/commons-httpclient-3.1.jar:lib/flazr-0.7-RC2.jar:lib/jcl104-over-slf4j-1.4.2.jar:lib/log4j-1.2.14.jar:lib/netty-3.1.5.GA.jar:lib/slf4j-api-1.4.2.jar:lib/slf4j-log4j12-1.4.2.jar"
            + " -Dflazr.log.suffix=-server"
            + " com.flazr.rtmp.server.RtmpServer $*";
      System.out.println(flazr);
      String[] options = flazr.split(" ");
      return Arrays.asList(options);
    }

    /**
     * Same classpath as getOption, with no heap flag, running the ServerStop class instead.
     */
    private List<String> getKillOption() {
      String flazr = "java"
          + " -cp conf;lib\\commons-cli-1.2.jar;lib\\commons-codec-1.2.jar;lib\\commons-httpclient-3.1.jar;lib\\flazr-0.7-RC2.jar;lib\\jcl104-over-slf4j-1.4.2.jar;lib\\log4j-1.2.14.jar;lib\\netty-3.1.5.GA.jar;lib\\slf4j-api-1.4.2.jar;lib\\slf4j-log4j12-1.4.2.jar"
          + " -Dflazr.log.suffix=-stop"
          + " com.flazr.rtmp.server.ServerStop %*";
      if (!isWindows())
        flazr = "java"
            + " -cp conf:lib/commons-cli-1.2.jar:lib/commons-codec-1.2.jar:lib/commons-httpclient-3.1.jar:lib/flazr-0.7-RC2.jar:lib/jcl104-over-slf4j-1.4.2.jar:lib/log4j-1.2.14.jar:lib/netty-3.1.5.GA.jar:lib/slf4j-api-1.4.2.jar:lib/slf4j-log4j12-1.4.2.jar"
            + " -Dflazr.log.suffix=-stop"
            + " com.flazr.rtmp.server.ServerStop $*";
      System.out.println(flazr);
      String[] options = flazr.split(" ");
      return Arrays.asList(options);
    }
  }

  /**
   * Shows a message dialog; it is called both when the HTTP bind fails and when Flazr output
   * reports a bind error.
   */
  private void bindError() {
    JFrame frame = new JFrame();
    String msg = "ポートがすでに使用されています\nサーバを起動できません";
    JOptionPane.showMessageDialog(frame, msg);
  }

  public String getLiveStreamUrl() {
    return gui.rtmpDumpUrlTextField.getText();
  }

  /**
   * Checks for the Flazr jar and the system's rtmpdump binary under the working directory. If any
   * are missing, it shows all the messages together and exits with status 0.
   */
  void check() {
    JFrame frame = new JFrame();
    String msg = "";

    File flazr = new File("flazr-0.7-RC2/lib/flazr-0.7-RC2.jar");
    if (!flazr.isFile()) {
      msg += "flazr-0.7-RC2.jar が見つかりません\n";
    }
    if (!isWindows()) {
      File rtmpdump = new File("rtmpdump-2.3/rtmpdump");
      if (!rtmpdump.isFile()) {
        msg += "rtmpdump が見つかりません\n";
      }
    } else {
      File rtmpdump = new File("rtmpdump-2.3/rtmpdump.exe");
      if (!rtmpdump.isFile()) {
        msg += "rtmpdump.exe が見つかりません\n";
      }
    }
    if (msg.length() > 0) {
      JOptionPane.showMessageDialog(frame, msg);
      System.exit(0);
    }
  }

  /**
   * Returns the absolute class path up to and including its last separator; for example,
   * /opt/app/flazrdumper.jar gives /opt/app/.
   */
  String get_currentpath() {
    String cp = System.getProperty("java.class.path");
    String fs = System.getProperty("file.separator");
    String acp = new File(cp).getAbsolutePath();
    int p = 0, q;
    while ((q = acp.indexOf(fs, p)) >= 0) {
      p = q + 1;
    }
    return acp.substring(0, p);
  }

}
