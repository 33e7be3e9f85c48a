/*
 * Builds the main window: a labelled rtmpdump URL field on top, and below it two captioned,
 * scrollable text areas for flazr and rtmpdump output. Its fields are package-visible, so other
 * classes in the package, such as WindowDump, read and set them directly.
 */
package net.dorlelio.flazrdumper;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * メインウィンドウ。Server が各フィールドを直接読み書きする。
 */
public class GuiWB extends JFrame {
	JTextField rtmpDumpUrlTextField = new JTextField();
	JTextArea flazrTextArea = new JTextArea();
	JTextArea rtmpDumpTextArea = new JTextArea();

	public GuiWB() {
		JPanel url = new JPanel(new BorderLayout());
		url.add(new JLabel("rtmpdump URL "), BorderLayout.WEST);
		url.add(rtmpDumpUrlTextField, BorderLayout.CENTER);

		// GridLayout(2, 1) gives the two areas equal halves of the height, with flazr above
		// rtmpdump.
		JPanel areas = new JPanel(new GridLayout(2, 1));
		areas.add(area("flazr", flazrTextArea));
		areas.add(area("rtmpdump", rtmpDumpTextArea));

		getContentPane().add(url, BorderLayout.NORTH);
		getContentPane().add(areas, BorderLayout.CENTER);
		setSize(640, 480);
	}
	private JPanel area(String caption, JTextArea textArea) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel(caption), BorderLayout.NORTH);
		panel.add(new JScrollPane(textArea), BorderLayout.CENTER);
		return panel;
	}
}
