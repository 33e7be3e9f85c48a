/*
 * Answers one HTTP request with a file. readHeader collects the header lines and turns the request
 * target into path. fileResponse then writes either a 404 or a 200 with the file's bytes to the
 * stream given at construction.
 */
package net.dorlelio.flazrdumper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * HTTP リクエストを読み、public_html のファイルを返すクラス。
 */
public class Http {
	/** The folder that files are served from, relative to the working folder. */
	public String public_html = "public_html";
	/** The request line and header lines, up to the empty line. */
	public String header = "";
	/** public_html followed by the request's path. */
	public String path = public_html;
	private OutputStream os;

	public Http(InputStream is, OutputStream os) {
		this.os = os;
	}
	public void readHeader(InputStream is) throws IOException {
		StringBuffer sb = new StringBuffer();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while( (c = is.read()) != -1 ) {
			if( c != '\n' ) {
				line.write(c);
				continue;
			}
			// Bytes up to each newline are decoded and trimmed, which drops the \r of a CRLF
			// ending. The first empty line, or the end of the stream, stops the loop.
			String s = line.toString("UTF-8").trim();
			line.reset();
			if( s.length() == 0 ) break;
			sb.append(s).append("\r\n");
		}
		header = sb.toString();
		String[] request = header.split("\\s+");
		// The target is the second whitespace-separated word, so "GET /index.html HTTP/1.0" gives
		// public_html/index.html. With an empty request, path stays the bare folder, which is not
		// a file and so gets a 404.
		if( request.length > 1 ) path = public_html + request[1];
	}
	public void fileResponse() throws IOException {
		File file = new File(path);
		if( file.isFile() == false ) {
			os.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
			os.flush();
			return;
		}
		// Guessed from the extension, for example text/html for index.html; when nothing matches,
		// a generic binary type is sent.
		String type = URLConnection.guessContentTypeFromName(file.getName());
		if( type == null ) type = "application/octet-stream";
		os.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + file.length()
				+ "\r\nConnection: close\r\n\r\n").getBytes());
		InputStream in = new FileInputStream(file);
		byte[] buff = new byte[8192];
		int r;
		while( (r = in.read(buff)) > -1 ) {
			os.write(buff, 0, r);
		}
		in.close();
		os.flush();
	}
}
