/*
 * Parses an inbound deliver packet with wider fields: decode checks the 12-byte header, then reads
 * twelve body fields in order, appending each to the body for the positional getters. The source
 * id is 32 bytes, a one-byte terminal type follows it, and the reserve is 20 bytes. At every step
 * the input is recopied from the current offset into a scratch buffer at index 0, so each field
 * decoder starts there. Decode returns the bytes consumed, or a negative code.
 */
package cn.com.talrolor.sms.channel.cmpp;

public class CmppDeliverV3 extends CmppMessage {
	/**
	 * Byte that ends the variable-length terminal ids; it is 0 unless a caller assigns it before
	 * decode.
	 */
	public byte terminator;
	public CmppDeliverV3() {
		header = new CmppHeader();
		body = new CmppBody();
	}
	
	public byte[] getMsgId() {
		return ((BinaryContent) body.getPart(0)).getContent();
	}
	
	public String getDestId() {
		return ((StringField) body.getPart(1)).getText();
	}
	
	public String getServiceId() {
		return ((StringField) body.getPart(2)).getText();
	}
	
	public long getTpPid() {
		return ((NumericField) body.getPart(3)).getValue();
	}
	
	public long getTpUdhi() {
		return ((NumericField) body.getPart(4)).getValue();
	}
	
	public long getMsgFmt() {
		return ((NumericField) body.getPart(5)).getValue();
	}
	
	public String getSrcTerminalId() {
		return ((StringField) body.getPart(6)).getText();
	}
	
	public long getSrcTerminalType() {
		return ((NumericField) body.getPart(7)).getValue();
	}
	
	public long getRegisteredDelivery() {
		return ((NumericField) body.getPart(8)).getValue();
	}
	
	public long getMessageLength() {
		return ((NumericField) body.getPart(9)).getValue();
	}
	
	public byte[] getMessageContent() {
		return ((BinaryContent) body.getPart(10)).getContent();
	}
	
	public String getReserve() {
		return ((StringField) body.getPart(11)).getText();
	}
	
	@Override
	public int decode(byte[] buff, int sz) {
		byte[] headBuff = new byte[sz];
		int pos = 0;
		// Returns -1 when fewer than 12 header bytes are present, -2 for any command id other than
		// 5, and -1 when the buffer is shorter than the header's total length.
		if (sz < header.getLength()) {
			return -1;
		}
		System.arraycopy(buff, pos, headBuff, 0, sz - pos);
		header.decode(headBuff, header.getLength());
		pos += header.getLength();
		// deliver command id
		if (header.getCommandId().getValue() != 5L) {
			return -2;
		}
		if (sz < header.getTotalLength().getValue()) {
			return -1;
		}
		BinaryContent msgId = new BinaryContent(8);
		StringField destId = new StringField(21);
		StringField serviceId = new StringField(10);
		NumericField tpPid = new NumericField(1);
		NumericField tpUdhi = new NumericField(1);
		NumericField msgFmt = new NumericField(1);
		StringField srcTerminalId = new StringField(32);
		NumericField srcTerminalType = new NumericField(1);
		NumericField registeredDelivery = new NumericField(1);
		NumericField messageLength = new NumericField(1);
		BinaryContent messageContent = new BinaryContent();
		StringField reserve = new StringField(20);
		byte[] bodyBuff = new byte[sz - pos];
		System.arraycopy(buff, pos, bodyBuff, 0, sz - pos);
		msgId.decode(bodyBuff, msgId.getLength());
		pos += msgId.getLength();
		// Parts are appended rather than replaced, so one instance per packet keeps the getter
		// indices aligned.
		body.addPart(msgId);
		System.arraycopy(buff, pos, bodyBuff, 0, sz - pos);
		byte[] destId_old = new byte[21];
		int destId_l = 0;
		// destId_l becomes i + 1 on each non-terminator byte, so it ends as the count of id bytes
		// before the first terminator: 0 when the first byte is one, and 21 when none appears
		// within the field.
		for (int i = 0; i < 21; i++) {
			if (bodyBuff[i] == terminator) {
				break;
			}
			destId_old[i] = bodyBuff[i];
			destId_l = i + 1;
		}
		byte[] destination_address = new byte[destId_l]; 
		System.arraycopy(destId_old, 0, destination_address, 0, destId_l); 
		destId.decode(bodyBuff, destId_l);
		pos += destId.getLength();
		body.addPart(destId);
		System.arraycopy(buff, pos, bodyBuff, 0, sz - pos);
		serviceId.decode(bodyBuff, serviceId.getLength());
		pos += serviceId.getLength();
		body.addPart(serviceId);
		System.arraycopy(buff, pos, bodyBuff, 0, sz - pos);
		tpPid.decode(bodyBuff, tpPid.getLength());
		pos += tpPid.getLength();
		body.addPart(tpPid);
		System.arraycopy(buff, pos, bodyBuff, 0, sz - pos);
		tpUdhi.decode(bodyBuff, tpUdhi.getLength());
		pos += tpUdhi.getLength();
		body.addPart(tpUdhi);
		System.arraycopy(buff, pos, bodyBuff, 0, sz - pos);
		msgFmt.decode(bodyBuff, msgFmt.getLength());
		pos += msgFmt.getLength();
		body.addPart(msgFmt);
		System.arraycopy(buff, pos, bodyBuff, 0, sz - pos);
		byte[] srcTerminalId_old = new byte[32];
		int srcTerminalId_l = 0;
		// Same count over up to 32 bytes; for example, 11 id bytes and then a terminator give 11.
		for (int i = 0; i < 32; i++) {
			if (bodyBuff[i] == terminator) {
				break;
			}
			srcTerminalId_old[i] = bodyBuff[i];
			srcTerminalId_l = i + 1;
		}
		byte[] srcTerminal_Id = new byte[srcTerminalId_l]; 
		System.arraycopy(srcTerminalId_old, 0, srcTerminal_Id, 0, srcTerminalId_l); 
		srcTerminalId.decode(bodyBuff, srcTerminalId_l);
		pos += srcTerminalId.getLength();
		body.addPart(srcTerminalId);
		System.arraycopy(buff, pos, bodyBuff, 0, sz - pos);
		srcTerminalType.decode(bodyBuff, srcTerminalType.getLength());
		pos += srcTerminalType.getLength();
		body.addPart(srcTerminalType);
		System.arraycopy(buff, pos, bodyBuff, 0, sz - pos);
		registeredDelivery.decode(bodyBuff, registeredDelivery.getLength());
		pos += registeredDelivery.getLength();
		body.addPart(registeredDelivery);
		System.arraycopy(buff, pos, bodyBuff, 0, sz - pos);
		messageLength.decode(bodyBuff, messageLength.getLength());
		pos += messageLength.getLength();
		body.addPart(messageLength);
		// The content length comes from the one-byte field and must lie between 0 and the bytes
		// left after it, or -1 is returned; that bound also keeps the conversion to an int in
		// range.
		long length = messageLength.getValue();
		if (length < 0 || length > sz - pos) {
			return -1;
		}
		int len = Integer.valueOf(String.valueOf(length));
		System.arraycopy(buff, pos, bodyBuff, 0, len);
		messageContent.decode(bodyBuff, len);
		pos += messageLength.getValue();
		body.addPart(messageContent);
		System.arraycopy(buff, pos, bodyBuff, 0, sz - pos);
		reserve.decode(bodyBuff, reserve.getLength());
		pos += reserve.getLength();
		body.addPart(reserve);
		return pos;
	}
	
	/**
	 * Runs decode on the same 89-byte sample array, whose length and command-id words pass both
	 * header checks.
	 */
	public static void main(String[] args) {
		byte[] buff = new byte[] {0, 0, 0, 89, 0, 0, 0, 5, 0, 0, 0, 6, -106, -82, -73, 64, 83, 62, 29, -123, 0x31, 0x30, 0x36, 0x39,
			0x30, 0x30, 0x36, 0x37, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0x4D, 0x48, 0x42, 0x30, 0x30, 0x31, 0x30, 0x31, 0x30, 0x30,
			0, 0, 0, 0x38, 0x36, 0x31, 0x38, 0x32, 0x32, 0x31, 0x32,
			0x37, 0x30, 0x35, 0x33, 0x33, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0x4, 0x74, 0x70, 0x31, 0x31, 0, 0, 0, 0, 0, 0, 0, 0};
		CmppDeliverV3 cmpp = new CmppDeliverV3();
		cmpp.decode(buff, buff.length);
	}
}
