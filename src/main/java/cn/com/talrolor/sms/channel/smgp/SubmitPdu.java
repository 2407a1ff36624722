/*
 * Builds SMGP submit requests as an ordered list of header and body fields, and can check the
 * header of an incoming submit frame. The text constructor writes a text message and takes the
 * length field from the byte count of the charset that the coding selects. The byte constructor
 * takes one segment of a multi-part message that is already encoded, and appends tag, length,
 * value optional parameters that carry the segment count and index. In both constructors the order
 * of addParam calls is the field order of the PDU, so steps must not be reordered.
 */
package cn.com.talrolor.sms.channel.smgp;

import cn.com.talrolor.sms.channel.util.ConfigUtil;

import java.io.UnsupportedEncodingException;

public class SubmitPdu extends SmgpMessage {
	/**
	 * The coding value picks the charset used to size the content, and the same value is written
	 * as MsgFormat. Null or empty serviceID, feeType, feeCode and chargeTermID fall back to fixed
	 * values, while sourceMdn and destMdn are written as given.
	 */
	public SubmitPdu(String sourceMdn, String destMdn, String msgContent,
			String serviceID, String feeType, String feeCode,
			String chargeTermID, long seqId, int coding) {
		body = new ParamList();
		header = new Header();
		// body order: MsgType, NeedReport, Priority, ServiceID, FeeType,
		// FeeCode, FixedFee, MsgFormat, ValidTime, AtTime, SrcTermID,
		// ChargeTermID, DestTermIDCount, DestTermID, MsgLength, MsgContent,
		// Reserve
		header.setCommandId(CmdConstants.CMD_SUBMIT);
		// The caller owns seqId; SmgpClientHandler later reads the sequence id from a submit
		// response header and hands it to SubmitTask.
		header.setSequenceId(seqId);
		IntField msgType = new IntField(1);
		msgType.setValue(6);
		body.addParam(msgType);
		IntField needReport = new IntField(CmdConstants.IS_REPORT_LEN);
		needReport.setValue(1);
		body.addParam(needReport);
		IntField priority = new IntField(1);
		// Priority is read from configuration on every construction. Null, empty, or the key
		// itself wrapped in exclamation marks all give 0; any other value must parse as an
		// integer, or Integer.valueOf throws NumberFormatException out of the constructor.
		String tmpPriority = ConfigUtil.getString("smgp.send.priority");
		if (tmpPriority == null || "".equals(tmpPriority)
				|| "!smgp.send.priority!".equals(tmpPriority)) {
			priority.setValue(0);
		} else {
			priority.setValue(Integer.valueOf(tmpPriority));
		}
		body.addParam(priority);
		StringField serviceId = new StringField(10);
		// An absent service id is replaced by "help".
		if (serviceID == null || "".equals(serviceID)) {
			serviceId.setValue("help");
		} else {
			serviceId.setValue(serviceID);
		}
		body.addParam(serviceId);
		StringField feeTypeField = new StringField(2);
		if (feeType == null || "".equals(feeType)) {
			feeTypeField.setValue("00");
		} else {
			feeTypeField.setValue(feeType);
		}
		body.addParam(feeTypeField);
		StringField feeCodeField = new StringField(6);
		if (feeCode == null || "".equals(feeCode)) {
			feeCodeField.setValue("0");
		} else {
			feeCodeField.setValue(feeCode);
		}
		body.addParam(feeCodeField);
		// FixedFee is "0" whatever feeType and feeCode hold.
		StringField fixedFee = new StringField(6);
		fixedFee.setValue("0");
		body.addParam(fixedFee);
		IntField msgFmt = new IntField(CmdConstants.MSG_FORMAT_LEN);
		// Coding is written unchanged, including the values that the sizing branch below treats as
		// binary.
		msgFmt.setValue(coding);
		body.addParam(msgFmt);
		// ValidTime and AtTime are both sent empty.
		StringField validTime = new StringField(17);
		validTime.setValue("");
		body.addParam(validTime);
		StringField atTime = new StringField(17);
		atTime.setValue("");
		body.addParam(atTime);

		StringField srcTermId = new StringField(CmdConstants.SRC_TERMINAL_ID_LEN);
		srcTermId.setValue(sourceMdn);
		body.addParam(srcTermId);

		StringField chargeTermId = new StringField(21);
		// Unlike the other optional strings, an absent charge terminal id stays empty instead of
		// taking a default.
		if (chargeTermID == null || "".equals(chargeTermID)) {
			chargeTermId.setValue("");
		} else {
			chargeTermId.setValue(chargeTermID);
		}
		body.addParam(chargeTermId);

		IntField destTermCount = new IntField(1);
		// DestTermIDCount is fixed at 1, and exactly one DestTermID follows, so each PDU has a
		// single destination.
		destTermCount.setValue(1);
		body.addParam(destTermCount);

		StringField destTermId = new StringField(CmdConstants.DEST_ID_LEN);
		destTermId.setValue(destMdn);
		body.addParam(destTermId);

		// content
		if (msgContent == null) {
			// Null content is sent as an empty message with length 0.
			msgContent = "";
		}
		// contentLength is the encoded byte count, not the character count. "hi" is 4 bytes under
		// coding 8 (UTF-16 big-endian without byte order mark) but 2 under coding 0 (ascii).
		// Codings not listed fall back to the UTF-16 charset.
		int contentLength = 0;
		String charset = "UnicodeBigUnmarked";
		try {
			if (coding == 8) {
				charset = "UnicodeBigUnmarked";
				byte[] content = msgContent.getBytes(charset);
				contentLength = content.length;
			} else if (coding == 15) {
				charset = "gb18030";
				byte[] content = msgContent.getBytes(charset);
				contentLength = content.length;
			} else if (coding == 0) {
				charset = "ascii";
				byte[] content = msgContent.getBytes(charset);
				contentLength = content.length;
			} else if (coding == 0xf6 || coding == -10 || coding == 4 ) { //二进制
				charset = "-10";
				// For these codings the string length is halved, so a 40-character string is
				// declared as 20 bytes. The charset handed to StringField is the marker "-10", not
				// a Java charset name.
				contentLength = msgContent.length() / 2;
			} else {
				charset = "UnicodeBigUnmarked";
				byte[] content = msgContent.getBytes(charset);
				contentLength = content.length;
			}
		} catch (UnsupportedEncodingException e) {
			// If the JVM lacks the charset, the exception is only printed and contentLength stays
			// 0.
			e.printStackTrace();
		}

		IntField msgLength = new IntField(1);
		// MsgLength and the width of the content field come from the same derived value, so they
		// always agree.
		msgLength.setValue(contentLength);
		body.addParam(msgLength);
		StringField msgContentField = new StringField(contentLength, charset);
		msgContentField.setValue(msgContent);
		body.addParam(msgContentField);

		StringField reserve = new StringField(CmdConstants.RESERVE_LEN);
		reserve.setValue("");
		body.addParam(reserve);
	}

	/**
	 * Builds one segment of a multi-part message. msgContent must be non-null, because its length
	 * is read directly. pkIndex is zero-based and pkCount is the total number of segments. Service
	 * and fee arguments get the same defaults as in the text constructor.
	 */
	public SubmitPdu(String sourceMdn, String destMdn, byte[] msgContent,
			int pkCount, int pkIndex, String serviceID, String feeType,
			String feeCode, String chargeTermID, long seqId) {
		body = new ParamList();
		header = new Header();
		// body order: MsgType, NeedReport, Priority, ServiceID, FeeType,
		// FeeCode, FixedFee, MsgFormat, ValidTime, AtTime, SrcTermID,
		// ChargeTermID, DestTermIDCount, DestTermID, MsgLength, MsgContent,
		// Reserve, then the optional parameters
		header.setCommandId(CmdConstants.CMD_SUBMIT);
		header.setSequenceId(seqId);
		IntField msgType = new IntField(1);
		msgType.setValue(6);
		body.addParam(msgType);
		IntField needReport = new IntField(CmdConstants.IS_REPORT_LEN);
		needReport.setValue(1);
		body.addParam(needReport);
		IntField priority = new IntField(1);
		String tmpPriority = ConfigUtil.getString("smgp.send.priority");
		if (tmpPriority == null || "".equals(tmpPriority)
				|| "!smgp.send.priority!".equals(tmpPriority)) {
			priority.setValue(0);
		} else {
			priority.setValue(Integer.valueOf(tmpPriority));
		}
		body.addParam(priority);
		StringField serviceId = new StringField(10);
		if (serviceID == null || "".equals(serviceID)) {
			serviceId.setValue("help");
		} else {
			serviceId.setValue(serviceID);
		}
		body.addParam(serviceId);
		StringField feeTypeField = new StringField(2);
		if (feeType == null || "".equals(feeType)) {
			feeTypeField.setValue("00");
		} else {
			feeTypeField.setValue(feeType);
		}
		body.addParam(feeTypeField);
		StringField feeCodeField = new StringField(6);
		if (feeCode == null || "".equals(feeCode)) {
			feeCodeField.setValue("0");
		} else {
			feeCodeField.setValue(feeCode);
		}
		body.addParam(feeCodeField);
		StringField fixedFee = new StringField(6);
		fixedFee.setValue("0");
		body.addParam(fixedFee);
		IntField msgFmt = new IntField(CmdConstants.MSG_FORMAT_LEN);
		// MsgFormat is fixed at 0x08 here whatever the bytes hold, because this constructor takes
		// no coding argument.
		msgFmt.setValue(0x08);
		body.addParam(msgFmt);
		StringField validTime = new StringField(17);
		validTime.setValue("");
		body.addParam(validTime);
		StringField atTime = new StringField(17);
		atTime.setValue("");
		body.addParam(atTime);

		StringField srcTermId = new StringField(CmdConstants.SRC_TERMINAL_ID_LEN);
		srcTermId.setValue(sourceMdn);
		body.addParam(srcTermId);

		StringField chargeTermId = new StringField(21);
		if (chargeTermID == null || "".equals(chargeTermID)) {
			chargeTermId.setValue("");
		} else {
			chargeTermId.setValue(chargeTermID);
		}
		body.addParam(chargeTermId);

		IntField destTermCount = new IntField(1);
		destTermCount.setValue(1);
		body.addParam(destTermCount);

		StringField destTermId = new StringField(CmdConstants.DEST_ID_LEN);
		destTermId.setValue(destMdn);
		body.addParam(destTermId);

		// content
		int contentLength = 0;
		// The raw byte count is used as is; a 134-byte segment gives MsgLength 134.
		contentLength = msgContent.length;
		IntField msgLength = new IntField(1);
		msgLength.setValue(contentLength);
		body.addParam(msgLength);
		BytesField msgContentField = new BytesField();
		msgContentField.setData(msgContent);
		body.addParam(msgContentField);

		StringField reserve = new StringField(CmdConstants.RESERVE_LEN);
		reserve.setValue("");
		body.addParam(reserve);

		// optional parameters, each written as tag, length, value
		IntField tpUdhiTag = new IntField(2);
		// Each optional parameter is three fields: a 2-wide tag, a 2-wide length, then a value
		// whose width matches that length.
		tpUdhiTag.setValue(2);
		body.addParam(tpUdhiTag);
        
		IntField tpUdhiLength = new IntField(2);
		tpUdhiLength.setValue(1);
		body.addParam(tpUdhiLength);

		IntField tpUdhi = new IntField(1);
		// tpUdhi is 1 in every PDU this constructor builds.
		tpUdhi.setValue(1);
		body.addParam(tpUdhi);		
		
		
		IntField pkTotalTag = new IntField(2);
		pkTotalTag.setValue(9);
		body.addParam(pkTotalTag);
		
		IntField pkTotalLength = new IntField(2);
		pkTotalLength.setValue(1);
		body.addParam(pkTotalLength);
		
        IntField pkTotal = new IntField(1);
        pkTotal.setValue(pkCount);
		body.addParam(pkTotal);
		
		IntField pkNumberTag = new IntField(2);
		pkNumberTag.setValue(10);
		body.addParam(pkNumberTag);
		
		IntField pkNumberLength = new IntField(2);
		pkNumberLength.setValue(1);
		body.addParam(pkNumberLength);
		
		IntField pkNumber = new IntField(1);
		// The value sent is one-based: pkIndex 2 of pkCount 3 is sent as 3.
		pkNumber.setValue(pkIndex + 1);
		body.addParam(pkNumber);
		
		IntField msgSrcTag = new IntField(2);
		msgSrcTag.setValue(16);
		body.addParam(msgSrcTag);
		
		IntField msgSrcLength = new IntField(2);
		// The declared length 8 matches the 8-wide empty msgSrc field that follows.
		msgSrcLength.setValue(8);
		body.addParam(msgSrcLength);
		
		
		
		StringField msgSrc = new StringField(8);
		msgSrc.setValue("");
		body.addParam(msgSrc);	
	}

	/**
	 * Only the header is checked. Returns -1 when sz is shorter than the header or than the
	 * header's total length, and -2 when the command id is not a submit. Otherwise returns the
	 * header length as the offset where the body starts; body fields are not read.
	 */
	@Override
	public int parse(byte[] buff, int sz) {
		byte[] tmpBuff = new byte[sz];
		int pos = 0;
		if (sz < header.getLength()) {
			return -1;
		}
		System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
		header.parse(tmpBuff, header.getLength());
		pos += header.getLength();
		if (header.getCommandId().getValue() != CmdConstants.CMD_SUBMIT) {
			return -2;
		}
		if (sz < header.getTotalLength().getValue()) {
			return -1;
		}
		return pos;

	}

}
