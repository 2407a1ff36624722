/*
 * SmppException subtype whose no-argument form carries a fixed message about a missing terminating
 * zero byte.
 */
package cn.com.talrolor.sms.channel.smpp;

public class SmppTerminatingZeroException extends SmppException {

	private static final long serialVersionUID = -8864252190823538499L;

	public SmppTerminatingZeroException() {
		super("Terminating zero not found in buffer.");
	}

	public SmppTerminatingZeroException(String messageText) {
		super(messageText);
	}

}
