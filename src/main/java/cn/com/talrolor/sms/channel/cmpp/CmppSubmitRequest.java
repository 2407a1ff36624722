/*
 * Builds an outbound CMPP submit message by setting the header's command id and sequence id, then
 * appending fixed-width fields to a CmppBody one by one. The order of the addPart calls is the
 * order of the fields in the body, so moving a call changes the layout. The two constructors build
 * the same layout and differ only in the content field: one encodes a String with a charset picked
 * from msgFmt, the other copies a byte array unchanged. Each field's label and value is also
 * appended to a local StringBuffer as tab-separated text.
 */
package cn.com.talrolor.sms.channel.cmpp;

import java.io.UnsupportedEncodingException;

public class CmppSubmitRequest extends CmppMessage {

	/**
	 * Reads no bytes and returns 0 for any input; the fields of this type are filled by the
	 * constructors rather than by parsing.
	 */
	@Override
	public int parse(byte[] buff, int sz) {

		return 0;
	}

	/**
	 * Text-content constructor: each null String argument becomes "" before it is set, so every
	 * fixed-width field is still added. The Msg_Length written is computed from msgContent and
	 * msgFmt, not taken from the msgLength argument.
	 */
	public CmppSubmitRequest(int msgId, int pkTotal, int pkNumber,
			int registered, int msgLevel, String serviceId, 
			int feeUserType, String feeTerminalId,
			int feeTerminalType, int tpPid, int tpUdhi, int msgFmt,
			String msgSrc, String feeType, String feeCode, String validTime,
			String atTime, String srcId, int destUsrTl, String destTerminalId,
			int destTerminalType, int msgLength, String msgContent,
			String reserve,long sequenceId)

	{

		body = new CmppBody();
		header = new CmppHeader();
		header.setCommandId(CmppConstants.SUBMIT);// submit command id
		header.setSequenceId(sequenceId);
		StringBuffer buff = new StringBuffer();
		// The message id spans 8 bytes as two 4-byte numeric parts: the first is always 0 and the
		// second carries msgId.
		NumericField msgId0Field = new NumericField(4);
		msgId0Field.setValue(0);
		body.addPart(msgId0Field);

		NumericField msgIdField = new NumericField(4);
		msgIdField.setValue(msgId);
		body.addPart(msgIdField);
		buff.append("Msg_Id:"+msgId+"-"+msgId+"\t");

		NumericField pkTotalField = new NumericField(1);
		pkTotalField.setValue(pkTotal);
		body.addPart(pkTotalField);
		buff.append("Pk_total:"+pkTotal+"\t");

		NumericField pkNumberField = new NumericField(1);
		pkNumberField.setValue(pkNumber);
		body.addPart(pkNumberField);
		buff.append("Pk_number:"+pkNumber+"\t");

		NumericField registeredField = new NumericField(1);
		registeredField.setValue(registered);
		body.addPart(registeredField);
		buff.append("Registered_Delivery:"+registered+"\t");

		NumericField msgLevelField = new NumericField(1);
		msgLevelField.setValue(msgLevel);
		body.addPart(msgLevelField);
		buff.append("Msg_level:"+msgLevel+"\t");

		// Replacing null with "" keeps the 10-byte Service_Id slot in place, so every later field
		// stays at the same offset.
		if(serviceId==null)
			serviceId = "";
		StringField serviceIdField = new StringField(10);
		serviceIdField.setText(serviceId);
		body.addPart(serviceIdField);
		buff.append("Service_Id:"+serviceId+"\t");
		

		NumericField feeUserTypeField = new NumericField(1);
		feeUserTypeField.setValue(feeUserType);
		body.addPart(feeUserTypeField);
		buff.append("Fee_UserType:"+feeUserType+"\t");

		if(feeTerminalId==null)
			feeTerminalId = "";
		StringField feeTerminalIdField = new StringField(21);
		feeTerminalIdField.setText(feeTerminalId);
		body.addPart(feeTerminalIdField);
		buff.append("Fee_terminal_Id:"+feeTerminalId+"\t");

		NumericField tpPidField = new NumericField(1);
		tpPidField.setValue(tpPid);
		body.addPart(tpPidField);
		buff.append("TP_pId:"+tpPid+"\t");

		NumericField tpUdhiField = new NumericField(1);
		tpUdhiField.setValue(tpUdhi);
		body.addPart(tpUdhiField);
		buff.append("TP_udhi:"+tpUdhi+"\t");

		NumericField msgFmtField = new NumericField(1);
		msgFmtField.setValue(msgFmt);
		body.addPart(msgFmtField);
		buff.append("Msg_Fmt:"+msgFmt+"\t");

		if(msgSrc==null)
			msgSrc = "";
		StringField msgSrcField = new StringField(6);
		msgSrcField.setText(msgSrc);
		body.addPart(msgSrcField);
		buff.append("Msg_src:"+msgSrc+"\t");

		if(feeType==null)
			feeType = "";
		StringField feeTypeField = new StringField(2);
		feeTypeField.setText(feeType);
		body.addPart(feeTypeField);
		buff.append("FeeType:"+feeType+"\t");

		if(feeCode == null)
			feeCode = "";
		StringField feeCodeField = new StringField(6);
		feeCodeField.setText(feeCode);
		body.addPart(feeCodeField);
		buff.append("FeeCode:"+feeCode+"\t");

		if(validTime == null)
			validTime = "";
		StringField validTimeField = new StringField(17);
		validTimeField.setText(validTime);
		body.addPart(validTimeField);
		buff.append("ValId_Time:"+validTime+"\t");

		if(atTime == null)
			atTime = "";
		StringField atTimeField = new StringField(17);
		atTimeField.setText(atTime);
		body.addPart(atTimeField);
		buff.append("At_Time:"+atTime+"\t");

		if(srcId==null)
			srcId = "";
		StringField srcIdField = new StringField(21);
		srcIdField.setText(srcId);
		body.addPart(srcIdField);
		buff.append("Src_Id:"+srcId+"\t");

		NumericField destUsrTlField = new NumericField(1);
		destUsrTlField.setValue(destUsrTl);
		body.addPart(destUsrTlField);
		buff.append("DestUsr_tl:"+destUsrTl+"\t");

		if(destTerminalId==null)
			destTerminalId = "";
		StringField destTerminalIdField = new StringField(21);
		destTerminalIdField.setText(destTerminalId);
		body.addPart(destTerminalIdField);
		buff.append("Dest_terminal_Id:"+destTerminalId+"\t");

		// A null content becomes "", which gives a content length of 0 in every branch below.
		if(msgContent==null)
			msgContent = "";
		int contentLength = 0;
		// The charset chosen here is handed to the content StringField at the end, so the byte
		// count and the encoding written always come from the same branch.
		String charset = "UnicodeBigUnmarked";
		try {

			// For "hi", format 8 gives 4 bytes (two bytes per character, no byte-order mark),
			// format 0 gives 2, and format 15 also gives 2.
			if (msgFmt == 8) {// unicodeBigUnmarked
				charset = "UnicodeBigUnmarked";
				contentLength = msgContent
						.getBytes("UnicodeBigUnmarked").length;
			} else if (msgFmt == 15) { // gb18030
				charset = "gb18030";
				contentLength = msgContent.getBytes("gb18030").length;
			} else if (msgFmt == 0) { // ascii
				charset = "ascii";
				contentLength = msgContent.getBytes("ascii").length;
			} else if (msgFmt == -10 || msgFmt == 246 || msgFmt == 4) {// binary
				charset = "-10";
				contentLength = msgContent.length() / 2;
			} else {
				charset = "UnicodeBigUnmarked";
				contentLength = msgContent
						.getBytes("UnicodeBigUnmarked").length;
			}

		} catch (UnsupportedEncodingException e) {

			// getBytes throws before its result is assigned, so contentLength stays 0 and both the
			// length field and the content field are built with width 0.
			e.printStackTrace();
		}
		// The length goes into a one-byte field, so the encoded content must fit what one byte can
		// hold; for example, 70 characters under format 8 give 140.
		NumericField msgLengthField = new NumericField(1);
		msgLengthField.setValue(contentLength);
		body.addPart(msgLengthField);
		buff.append("Msg_Length:"+contentLength+"\t");

		
		// The field width equals the computed byte count, so the content field spans exactly the
		// encoded text.
		StringField msgContentField = new StringField(contentLength,charset);
		msgContentField.setText(msgContent);
		body.addPart(msgContentField);
		buff.append("Msg_Content:"+msgContent+"\t");

		if(reserve == null)
			reserve = "";
		// Reserve is the last part added, an 8-byte text field after the content.
		StringField reserveField = new StringField(8);
		reserveField.setText(reserve);
		body.addPart(reserveField);
		buff.append("RESERVE:"+reserve+"\t");

	}
	
	/**
	 * Byte-content constructor: it keeps the same field order and the same null-to-"" handling for
	 * String arguments as the text constructor. msgFmt is written as given and does not change how
	 * the content is stored.
	 */
	public CmppSubmitRequest(int msgId, int pkTotal, int pkNumber,
			int registered, int msgLevel, String serviceId,
			int feeUserType, String feeTerminalId,
			int feeTerminalType, int tpPid, int tpUdhi, int msgFmt,
			String msgSrc, String feeType, String feeCode, String validTime,
			String atTime, String srcId, int destUsrTl, String destTerminalId,
			int destTerminalType, int msgLength, byte[] content,
			String reserve,long sequenceId)

	{

		body = new CmppBody();
		header = new CmppHeader();
		header.setCommandId(CmppConstants.SUBMIT);// submit command id
		header.setSequenceId(sequenceId);
		StringBuffer buff = new StringBuffer();
		// Same 8-byte id layout as the text constructor: four zero bytes, then msgId.
		NumericField msgId0Field = new NumericField(4);
		msgId0Field.setValue(0);
		body.addPart(msgId0Field);

		buff.append("Msg_Id:"+msgId+"-"+msgId+"\t");
		NumericField msgIdField = new NumericField(4);
		msgIdField.setValue(msgId);
		body.addPart(msgIdField);

		NumericField pkTotalField = new NumericField(1);
		pkTotalField.setValue(pkTotal);
		body.addPart(pkTotalField);
		buff.append("Pk_total:"+pkTotal+"\t");

		NumericField pkNumberField = new NumericField(1);
		pkNumberField.setValue(pkNumber);
		body.addPart(pkNumberField);
		buff.append("Pk_total:"+pkNumber+"\t");

		NumericField registeredField = new NumericField(1);
		registeredField.setValue(registered);
		body.addPart(registeredField);
		buff.append("Registered_Delivery:"+registered+"\t");

		NumericField msgLevelField = new NumericField(1);
		msgLevelField.setValue(msgLevel);
		body.addPart(msgLevelField);
		buff.append("Msg_level:"+msgLevel+"\t");

		if(serviceId==null)
			serviceId = "";
		StringField serviceIdField = new StringField(10);
		serviceIdField.setText(serviceId);
		body.addPart(serviceIdField);
		buff.append("Service_Id:"+serviceId+"\t");

		NumericField feeUserTypeField = new NumericField(1);
		feeUserTypeField.setValue(feeUserType);
		body.addPart(feeUserTypeField);
		// The text appended here holds the field object, not the feeUserType number.
		buff.append("Fee_UserType:"+feeUserTypeField+"\t");

		if(feeTerminalId==null)
			feeTerminalId = "";
		StringField feeTerminalIdField = new StringField(21);
		feeTerminalIdField.setText(feeTerminalId);
		body.addPart(feeTerminalIdField);
		buff.append("Fee_terminal_Id:"+feeTerminalId+"\t");

		NumericField tpPidField = new NumericField(1);
		tpPidField.setValue(tpPid);
		body.addPart(tpPidField);
		buff.append("TP_pId:"+tpPid+"\t");

		NumericField tpUdhiField = new NumericField(1);
		tpUdhiField.setValue(tpUdhi);
		body.addPart(tpUdhiField);
		buff.append("TP_udhi:"+tpUdhi+"\t");

		NumericField msgFmtField = new NumericField(1);
		msgFmtField.setValue(msgFmt);
		body.addPart(msgFmtField);
		buff.append("Msg_Fmt:"+msgFmt+"\t");

		if(msgSrc==null)
			msgSrc = "";
		StringField msgSrcField = new StringField(6);
		msgSrcField.setText(msgSrc);
		body.addPart(msgSrcField);
		buff.append("Msg_src:"+msgSrc+"\t");

		if(feeType==null)
			feeType = "";

		StringField feeTypeField = new StringField(2);
		feeTypeField.setText(feeType);
		body.addPart(feeTypeField);
		buff.append("FeeType:"+feeType+"\t");

		if(feeCode == null)
			feeCode = "";
		StringField feeCodeField = new StringField(6);
		feeCodeField.setText(feeCode);
		body.addPart(feeCodeField);
		buff.append("feeCode:"+feeCode+"\t");

		if(validTime == null)
			validTime = "";
		StringField validTimeField = new StringField(17);
		validTimeField.setText(validTime);
		body.addPart(validTimeField);
		buff.append("ValId_Time:"+validTime+"\t");

		if(atTime == null)
			atTime = "";
		StringField atTimeField = new StringField(17);
		atTimeField.setText(atTime);
		body.addPart(atTimeField);
		buff.append("At_Time:"+atTime+"\t");

		if(srcId==null)
			srcId = "";
		StringField srcIdField = new StringField(21);
		srcIdField.setText(srcId);
		body.addPart(srcIdField);
		buff.append("Src_Id:"+srcId+"\t");

		NumericField destUsrTlField = new NumericField(1);
		destUsrTlField.setValue(destUsrTl);
		body.addPart(destUsrTlField);
		buff.append("DestUsr_tl:"+destUsrTl+"\t");

		if(destTerminalId==null)
			destTerminalId = "";
		StringField destTerminalIdField = new StringField(21);
		destTerminalIdField.setText(destTerminalId);
		body.addPart(destTerminalIdField);
		buff.append("Dest_terminal_Id:"+destTerminalId+"\t");

		// Unlike the String arguments, content is not replaced when null, so a null array throws
		// NullPointerException here. An empty array gives length 0.
		int contentLength = 0;
		contentLength = content.length ;
		NumericField msgLengthField = new NumericField(1);
		msgLengthField.setValue(contentLength);
		body.addPart(msgLengthField);
		buff.append("Msg_Length:"+contentLength+"\t");

		// BinaryContent gets no fixed size; the array is set as is, so its bytes are copied into
		// the body without any charset conversion.
		BinaryContent msgContentField = new BinaryContent();
		msgContentField.setContent(content);
		body.addPart(msgContentField);
		// Concatenating the array adds its object identity to the text, not its bytes.
		buff.append("Msg_Content:"+content+"\t");

		if(reserve == null)
			reserve = "";
		StringField reserveField = new StringField(8);
		reserveField.setText(reserve);
		body.addPart(reserveField);
		buff.append("Reserve:"+reserve+"\t");

	}

	 

}
