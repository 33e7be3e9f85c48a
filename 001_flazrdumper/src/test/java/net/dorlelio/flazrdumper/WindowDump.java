package net.dorlelio.flazrdumper;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * The tests' main: starts Server as its own main does, then writes what its windows show to
 * window.properties, and closes the main window as a user would when a file "close" appears.
 */
public class WindowDump {
	public static void main(String[] args) throws Exception {
		Server.main(args);
		while( true ) {
			Thread.sleep(200);
			Properties shown = new Properties();
			for( Window w : Window.getWindows() ) {
				// A window is listed while its constructor still runs.
				if( w instanceof GuiWB && ((GuiWB) w).rtmpDumpTextArea != null ) {
					GuiWB gui = (GuiWB) w;
					shown.setProperty("title", gui.getTitle());
					shown.setProperty("url", gui.rtmpDumpUrlTextField.getText());
					shown.setProperty("flazr", gui.flazrTextArea.getText());
					shown.setProperty("rtmpdump", gui.rtmpDumpTextArea.getText());
					if( new File("close").delete() )
						gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_CLOSING));
				} else if( w instanceof JDialog && w.isShowing() ) {
					shown.setProperty("dialog", labels((JDialog) w));
				}
			}
			OutputStream os = new FileOutputStream("window.tmp");
			shown.store(os, null);
			os.close();
			new File("window.tmp").renameTo(new File("window.properties"));
		}
	}
	static String labels(Container c) {
		String s = "";
		for( Component child : c.getComponents() ) {
			if( child instanceof JLabel ) s += ((JLabel) child).getText() + " ";
			if( child instanceof Container ) s += labels((Container) child);
		}
		return s;
	}
}
