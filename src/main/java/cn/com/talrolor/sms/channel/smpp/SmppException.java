/*
 * Checked exception for SMPP channel failures; each constructor passes its message text and cause
 * straight to Exception.
 */
package cn.com.talrolor.sms.channel.smpp;

public class SmppException extends Exception {

	private static final long serialVersionUID = 3117037333965625264L;

	public SmppException() {
		super();
	}

	public SmppException(Exception e) {
		super(e);
	}

	public SmppException(String messageText) {
		super(messageText);
	}

	public SmppException(String messageText, Exception e) {
		super(messageText, e);
	}

}
