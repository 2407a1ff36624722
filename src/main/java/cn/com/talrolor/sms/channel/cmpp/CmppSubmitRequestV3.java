/*
 * Builds the CMPP submit packet for sending. Each constructor sets the header's command id and the
 * caller's sequence id, then appends one field object per wire field to a fresh CmppBody, so the
 * append order is the byte order. The text constructor picks a charset from msgFmt, measures the
 * encoded content for Msg_Length and sizes the content field to that same count. The raw
 * constructor takes Msg_Length from the byte array and writes the array through BinaryContent.
 * Both build the same layout, so a change of width or order in one must be repeated in the other.
 */
package cn.com.talrolor.sms.channel.cmpp;

import java.io.UnsupportedEncodingException;

/**
 * Submit packet with 32-wide terminal ids, explicit terminal type bytes and a 20-wide reserve. The
 * order of the addPart calls is the body layout, so blocks must not be reordered.
 */
public class CmppSubmitRequestV3 extends CmppMessage {

	@Override
	public int parse(byte[] buff, int sz) {

		return 0;
	}

	/**
	 * Text-content submit. Null string arguments become empty strings before they go into their
	 * fixed-width fields, so every field is always present.
	 */
	public CmppSubmitRequestV3(int msgId, int pkTotal, int pkNumber,
			int registered, int msgLevel, String serviceId, 
			int feeUserType, String feeTerminalId,
			int feeTerminalType, int tpPid, int tpUdhi, int msgFmt,
			String msgSrc, String feeType, String feeCode, String validTime,
			String atTime, String srcId, int destUsrTl, String destTerminalId,
			int destTerminalType, int msgLength, String msgContent,
			String reserve,long sequenceId)

	{

		// Header and body are new on every construction, and fields reach the body only through
		// the addPart calls below, each appended once.
		body = new CmppBody();
		header = new CmppHeader();
		header.setCommandId(CmppConstants.SUBMIT);// submit command id
		// The sequence id is used as the caller gives it; nothing in this class generates or
		// checks it.
		header.setSequenceId(sequenceId);
		StringBuffer buff = new StringBuffer();

		// Msg_Id is eight bytes: a zero word, then msgId in the second four.
		NumericField msgId0Field = new NumericField(4);
		msgId0Field.setValue(0);
		body.addPart(msgId0Field);
		
		buff.append("Msg_Id:"+msgId+"-"+msgId+"\t");
		NumericField msgIdField = new NumericField(4);
		// msgId fills the second four bytes, so msgId 7 gives the eight bytes 00 00 00 00 00 00 00
		// 07.
		msgIdField.setValue(msgId);
		body.addPart(msgIdField);
		
		
		// From here on, each one-byte numeric field takes its int argument as passed, and this
		// class does no range check on any of them.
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

		if(serviceId==null)
			serviceId = "";
		// The StringField widths here are the wire widths: Service_Id 10, Msg_src 6, FeeType 2,
		// FeeCode 6, ValId_Time and At_Time 17 each, and Src_Id 21.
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
		// Terminal id fields in this layout are 32 wide, whereas Src_Id stays 21.
		StringField feeTerminalIdField = new StringField(32);
		feeTerminalIdField.setText(feeTerminalId);
		body.addPart(feeTerminalIdField);
		buff.append("Fee_terminal_Id:"+feeTerminalId+"\t");

		// Fee_terminal_Type is always written as 0, whatever feeTerminalType is passed.
		NumericField feeTerminalTypeField = new NumericField(1);
		feeTerminalTypeField.setValue(0);
		body.addPart(feeTerminalTypeField);
		buff.append("Fee_terminal_Type:"+"0\t");

		NumericField tpPidField = new NumericField(1);
		tpPidField.setValue(tpPid);
		body.addPart(tpPidField);
		buff.append("TP_pId:"+tpPid+"\t");

		NumericField tpUdhiField = new NumericField(1);
		tpUdhiField.setValue(tpUdhi);
		body.addPart(tpUdhiField);
		buff.append("TP_udhi:"+tpUdhi+"\t");

		// msgFmt is written here and read again below to pick the content charset, so the Msg_Fmt
		// byte and the content encoding come from one value.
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

		// Exactly one 32-wide Dest_terminal_Id follows, whatever value destUsrTl carries.
		NumericField destUsrTlField = new NumericField(1);
		destUsrTlField.setValue(destUsrTl);
		body.addPart(destUsrTlField);
		buff.append("DestUsr_tl:"+destUsrTl+"\t");

		if(destTerminalId==null)
			destTerminalId = "";
		StringField destTerminalIdField = new StringField(32);
		destTerminalIdField.setText(destTerminalId);
		body.addPart(destTerminalIdField);
		buff.append("Dest_terminal_Id:"+destTerminalId+"\t");

		// Dest_terminal_Type is always written as 0, whatever destTerminalType is passed.
		NumericField destTerminalTypeField = new NumericField(1);
		destTerminalTypeField.setValue(0);
		body.addPart(destTerminalTypeField);
		buff.append("Dest_terminal_Type:"+"0\t");
		
		if(msgContent==null)
			msgContent = "";
		// Msg_Length comes from the encoded content, not from the msgLength argument. For msgFmt
		// 15, gbk gives two bytes per Chinese character, so two such characters give 4.
		int contentLength = 0;
		try {

			// UnicodeBigUnmarked is UTF-16 big-endian without a byte-order mark, two bytes per
			// basic-plane character, so "hello" gives 10.
			if (msgFmt == 8) {// unicodeBigUnmarked
				contentLength = msgContent.getBytes("UnicodeBigUnmarked").length;
			} else if (msgFmt == 15) { // gbk
				contentLength = msgContent.getBytes("gbk").length;
			} else if (msgFmt == 0) { // ascii
				// Each character outside ASCII is replaced by a single '?' byte, so for
				// basic-plane text the length equals the character count.
				contentLength = msgContent.getBytes("ascii").length;
			} else if (msgFmt == -10 || msgFmt == 246 || msgFmt == 4) {// binary
				contentLength = msgContent.length() / 2;
			} else {
				// Any other msgFmt is measured as UnicodeBigUnmarked, the same as 8.
				contentLength = msgContent.getBytes("UnicodeBigUnmarked").length;
			}

		} catch (UnsupportedEncodingException e) {

			// On an unsupported charset the trace is printed and contentLength stays 0. Msg_Length
			// is then 0 and the content field below is 0 wide.
			e.printStackTrace();
		}
		// Msg_Length and the content field below take the same contentLength, so the length byte
		// and the content width agree.
		NumericField msgLengthField = new NumericField(1);
		msgLengthField.setValue(contentLength);
		body.addPart(msgLengthField);
		buff.append("Msg_Length:"+contentLength+"\t");
		
		// These branches repeat the measuring branches above. Changing the charset in one list
		// without the other would make the field width differ from the encoded text.
		if(msgFmt == 8){//unicodeBigUnmarked
			StringField msgContentField = new StringField(contentLength,"UnicodeBigUnmarked");
			msgContentField.setText(msgContent);
			body.addPart(msgContentField);
		}else if(msgFmt == 15){  //gbk
			StringField msgContentField = new StringField(contentLength,"gbk");
			msgContentField.setText(msgContent);
			body.addPart(msgContentField);	
		}else if(msgFmt == 0){  //ascii
			StringField msgContentField = new StringField(contentLength,"ascii");
			msgContentField.setText(msgContent);
			body.addPart(msgContentField);	
		}else if(msgFmt == -10 || msgFmt==246 || msgFmt == 4){ //binary
			// The binary field gets msgFmt itself as its charset string, for example "246" or "4".
			StringField msgContentField = new StringField(contentLength,msgFmt+"");
			msgContentField.setText(msgContent);
			body.addPart(msgContentField);	
		}else{
			StringField msgContentField = new StringField(contentLength,"UnicodeBigUnmarked");
			msgContentField.setText(msgContent);
			body.addPart(msgContentField);	
		}

		buff.append("Msg_Content:"+msgContent+"\t");

		if(reserve == null)
			reserve = "";
		// Reserve is 20 wide in this layout.
		StringField reserveField = new StringField(20);
		reserveField.setText(reserve);
		// By the declared widths, all fields except the content total 183 bytes, so a 4-byte
		// content gives a 187-byte body.
		body.addPart(reserveField);
		buff.append("RESERVE:"+reserve+"\t");

	}
	
	/**
	 * Raw-bytes submit. content must not be null: its length becomes Msg_Length, and it is written
	 * through BinaryContent with no charset.
	 */
	public CmppSubmitRequestV3(int msgId, int pkTotal, int pkNumber,
			int registered, int msgLevel, String serviceId,
			int feeUserType, String feeTerminalId,
			int feeTerminalType, int tpPid, int tpUdhi, int msgFmt,
			String msgSrc, String feeType, String feeCode, String validTime,
			String atTime, String srcId, int destUsrTl, String destTerminalId,
			int destTerminalType, int msgLength, byte[] content,
			String reserve,long sequenceId)

	{

		// Same header setup and field order as the text constructor; only Msg_Length and
		// Msg_Content are built differently.
		body = new CmppBody();
		header = new CmppHeader();
		header.setCommandId(CmppConstants.SUBMIT);// submit command id
		header.setSequenceId(sequenceId);
		StringBuffer buff = new StringBuffer();
		// Same eight-byte Msg_Id: zero word first, then msgId.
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
		buff.append("Fee_UserType:"+feeUserTypeField+"\t");

		if(feeTerminalId==null)
			feeTerminalId = "";
		// Both terminal ids keep the 32 width here as well.
		StringField feeTerminalIdField = new StringField(32);
		feeTerminalIdField.setText(feeTerminalId);
		body.addPart(feeTerminalIdField);
		buff.append("Fee_terminal_Id:"+feeTerminalId+"\t");

		// Always written as 0, whatever feeTerminalType is passed.
		NumericField feeTerminalTypeField = new NumericField(1);
		feeTerminalTypeField.setValue(0);
		body.addPart(feeTerminalTypeField);
		buff.append("Fee_terminal_Id:"+"0\t");

		NumericField tpPidField = new NumericField(1);
		tpPidField.setValue(tpPid);
		body.addPart(tpPidField);
		buff.append("TP_pId:"+tpPid+"\t");

		NumericField tpUdhiField = new NumericField(1);
		tpUdhiField.setValue(tpUdhi);
		body.addPart(tpUdhiField);
		buff.append("TP_udhi:"+tpUdhi+"\t");

		// Msg_Fmt is written as passed, but in this constructor it does not change how the content
		// is written.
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

		// DestUsr_tl is written as passed, and a single destination id follows, as in the text
		// constructor.
		NumericField destUsrTlField = new NumericField(1);
		destUsrTlField.setValue(destUsrTl);
		body.addPart(destUsrTlField);
		buff.append("DestUsr_tl:"+destUsrTl+"\t");

		if(destTerminalId==null)
			destTerminalId = "";
		StringField destTerminalIdField = new StringField(32);
		destTerminalIdField.setText(destTerminalId);
		body.addPart(destTerminalIdField);
		buff.append("Dest_terminal_Id:"+destTerminalId+"\t");

		// Always written as 0, whatever destTerminalType is passed.
		NumericField destTerminalTypeField = new NumericField(1);
		destTerminalTypeField.setValue(0);
		body.addPart(destTerminalTypeField);
		buff.append("Dest_terminal_Type:"+"0\t");
		
		int contentLength = 0;
		// Msg_Length is the array length with no charset step, so a 140-byte array gives 140.
		contentLength = content.length;
		NumericField msgLengthField = new NumericField(1);
		msgLengthField.setValue(contentLength);
		body.addPart(msgLengthField);
		buff.append("Msg_Length:"+contentLength+"\t");

		// BinaryContent receives the same array whose length went into Msg_Length.
		BinaryContent msgContentField = new BinaryContent();
		msgContentField.setContent(content);
		body.addPart(msgContentField);
		buff.append("Msg_Content:"+content+"\t");

		if(reserve == null)
			reserve = "";
		// Reserve closes the body at 20 wide, as in the text constructor.
		StringField reserveField = new StringField(20);
		reserveField.setText(reserve);
		body.addPart(reserveField);
		buff.append("Reserve:"+reserve+"\t");
	}

	 

}
