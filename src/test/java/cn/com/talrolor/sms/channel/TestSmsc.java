package cn.com.talrolor.sms.channel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends one command to the SMS centre stand-in's control port (stubs/smsc).
 */
public class TestSmsc {

	public static void command(String line) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 7900)) {
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			out.write(line + "\n");
			// The writer buffers, so without this flush the command may never leave before
			// readLine below blocks.
			out.flush();
			String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
			// A closed connection makes readLine return null, which also fails here.
			if (!"ok".equals(answer)) {
				throw new AssertionError(line + ": " + answer);
			}
		}
	}
}
