/*
 * Sets only the command id; unlike EnquireLink, no sequence number is drawn.
 */
package cn.com.talrolor.sms.channel.smpp;

public class EnquireLinkResp extends SmppBaseMessage {

	public EnquireLinkResp() {
		// enquire_link_resp has no body.
		this.commandId = SmppMessageFactory.ENQUIRE_LINK_RESP;
	}
}
