/*
 * Each new enquire_link takes the next sequence number from SmppIdGenerator when it is
 * constructed.
 */
package cn.com.talrolor.sms.channel.smpp;

public class EnquireLink extends SmppBaseMessage {

	public EnquireLink() {
		// enquire_link has no body.
		this.commandId = SmppMessageFactory.ENQUIRE_LINK;
		this.sequenceNumber = SmppIdGenerator.nextSequenceNumber();
	}
}
