/*
 * Builds SGIP Submit requests for outgoing short messages. Each of the three constructors fills a
 * header with the submit command and three sequence parts, then appends body fields in one fixed
 * wire order: numbers, corp and service IDs, fee fields, flags, expire and schedule times, coding
 * fields, a 4-byte content length, the content and a reserve field. The constructors differ only
 * in how the content is made: text encoded by MessageCoding, a WAP push payload assembled from url
 * and desc, or raw bytes. Null strings are swapped for defaults so that every field is still
 * written.
 */
package cn.com.talrolor.sms.channel.sgip;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SGIP 下行短信提交请求
 */
public class Submit extends SgipMessage {
	private static final Logger log = LoggerFactory.getLogger(SgipMessage.class);
	byte[] defaultHeaderBytes = new byte[]{(byte)0, (byte)81, (byte)0, (byte)11, (byte)161, (byte)81, (byte)37, (byte)151, (byte)55, (byte)120, (byte)240, (byte)0, (byte)245, (byte)167, (byte)133};
	/**
	 * Twelve bytes copied to offset 0 of the WAP push content. The WAP constructor hardcodes the
	 * copy lengths 12, 9 and 8 and the offsets 12, 21 and 29 from the lengths of this array,
	 * wapPushHeaderBytes and wapPushTailBytes, so resizing any of them means changing those
	 * numbers too.
	 */
	byte[] wapHeaderBytes = new byte[]{(byte)11, (byte)5, (byte)4, (byte)11, (byte)132, (byte)35, (byte)240, (byte)0, (byte)3, (byte)3, (byte)1, (byte)1};
	byte[] wapHeaderAltBytes = new byte[]{(byte)11, (byte)5, (byte)4, (byte)11, (byte)132, (byte)35, (byte)240, (byte)0, (byte)3, (byte)3, (byte)2, (byte)2};
	byte[] wapPushHeaderBytes = new byte[]{(byte)41, (byte)6, (byte)6, (byte)3, (byte)174, (byte)129, (byte)234, (byte)141, (byte)202};
	byte[] wapPushTailBytes = new byte[]{(byte)2, (byte)5, (byte)106, (byte)0, (byte)69, (byte)198, (byte)12, (byte)3};
	/**
	 * Three bytes written straight after the URL bytes, and wapDescTerminatorBytes likewise after
	 * the description bytes, inside the WAP push content.
	 */
	byte[] wapUrlTerminatorBytes = new byte[]{(byte)0, (byte)1, (byte)3};
	byte[] wapDescTerminatorBytes = new byte[]{(byte)0, (byte)1, (byte)1};
	byte[] trailerBytes = new byte[]{(byte)5, (byte)0, (byte)3};
	
	/**
	 * Text variant: the content is encoded with a charset chosen by MessageCoding, and its byte
	 * count, not its character count, goes into the 4-byte length field.
	 */
	public Submit(String SpNumber, String ChargeNumber, 
			String UserNumber, String CorpId, String ServiceType, int FeeType, 
			String FeeValue, String GivenValue, int AgentFlag, 
			int MorelatetoMTFlag, int Priority, String ExpireTime, 
			String ScheduleTime, int ReportFlag, int Pid, int Udhi, 
			int MessageCoding, int MessageType, String MessageContent, 
			String Reserve, SequenceGenerator sgipSequenceGen) {
		body = new FieldList();
		this.header = new MessageHeader();
		this.header.setCommandId(SgipConstants.CMD_SUBMIT);
		// The first and third sequence parts come from the generator passed in and the second from
		// the static timestamp, so sgipSequenceGen must not be null.
		this.header.setSequenceId1(sgipSequenceGen.getSeqnum());
		this.header.setSequenceId2(SequenceGenerator.currentTimestamp());
		this.header.setSequenceId3(sgipSequenceGen.nextSequence());
		
		// Nulls become empty strings (or "0" for fee values) so the fixed-width field is still
		// added and later fields keep their positions.
		if (SpNumber == null) {
			SpNumber = "";
		}
		StringField spNumber = new StringField(21);
		spNumber.setValue(SpNumber);
		body.add(spNumber);
		if (ChargeNumber == null) {
			ChargeNumber = "";
		}
		StringField chargeNumber = new StringField(21);
		chargeNumber.setValue(ChargeNumber);
		body.add(chargeNumber);
		// The charge type is always 1; no parameter changes it.
		IntField chargeTypeField = new IntField(1);
		chargeTypeField.setValue(1);
		body.add(chargeTypeField);
		if(UserNumber == null) {
			UserNumber = "86";
		}
		// A prefix of 86 is added unless the number already starts with it. For example,
		// "13012345678" becomes "8613012345678", and null becomes "86". A number shorter than two
		// characters makes substring throw.
		if(!UserNumber.substring(0, 2).endsWith("86")) {
			UserNumber = "86" + UserNumber;
		}
		StringField userNumber = new StringField(21);
		userNumber.setValue(UserNumber);
		body.add(userNumber);
		if (CorpId == null) {
			CorpId = "";
		}
		StringField corpId = new StringField(5);
		corpId.setValue(CorpId);
		body.add(corpId);
		if (ServiceType == null) {
			ServiceType = "";
		}
		StringField serviceType = new StringField(10);
		serviceType.setValue(ServiceType);
		body.add(serviceType);
		IntField feeTypeField = new IntField(1);
		feeTypeField.setValue(FeeType);
		body.add(feeTypeField);
		if (FeeValue == null) {
			FeeValue = "0";
		}
		StringField feeValue = new StringField(6);
		feeValue.setValue(FeeValue);
		body.add(feeValue);
		if (GivenValue == null) {
			GivenValue = "0";
		}
		StringField givenValue = new StringField(6);
		givenValue.setValue(GivenValue);
		body.add(givenValue);
		IntField agentFlagField = new IntField(1);
		agentFlagField.setValue(AgentFlag);
		body.add(agentFlagField);
		IntField morelatetoMTFlagField = new IntField(1);
		morelatetoMTFlagField.setValue(MorelatetoMTFlag);
		body.add(morelatetoMTFlagField);
		IntField piorityField = new IntField(1);
		piorityField.setValue(Priority);
		body.add(piorityField);
		if (ExpireTime == null) {
			ExpireTime = "";
		}
		// Expire and schedule times go into 16-byte string fields; printExpireTime prints a value
		// 16 characters long.
		StringField expireTime = new StringField(16);
		if(log.isDebugEnabled()){
			log.debug("====================== " +ExpireTime);
		}
		expireTime.setValue(ExpireTime);
		body.add(expireTime);
		if (ScheduleTime == null) {
			ScheduleTime = "";
		}
		StringField scheduleTime = new StringField(16);
		scheduleTime.setValue(ScheduleTime);
		body.add(scheduleTime);
		IntField reportFlag = new IntField(1);
		reportFlag.setValue(ReportFlag);
		body.add(reportFlag);
		IntField pid = new IntField(1);
		pid.setValue(Pid);
		body.add(pid);
		IntField udhi = new IntField(1);
		udhi.setValue(Udhi);
		body.add(udhi);
		IntField messageCoding = new IntField(1);
		messageCoding.setValue(MessageCoding);
		body.add(messageCoding);
		IntField messageType = new IntField(1);
		messageType.setValue(MessageType);
		body.add(messageType);
		if (MessageContent == null) {
			MessageContent = "";
		}
		int messageLength = 0;
		// Coding 8 and every code other than 15 use UnicodeBigUnmarked (UTF-16 big-endian, no
		// byte-order mark); only 15 uses gbk.
		String actualCharset = "UnicodeBigUnmarked";
		try {
			if (MessageCoding == 8) {
				actualCharset = "UnicodeBigUnmarked";
			} else if (MessageCoding == 15) {
				actualCharset = "gbk";
			}
			// For example, "abc" is 6 bytes with coding 8 but 3 bytes with coding 15, and that
			// number is what the length field carries.
			messageLength = MessageContent.getBytes(actualCharset).length;
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		IntField msgLength = new IntField(4);
		msgLength.setValue(messageLength);
		body.add(msgLength);
		StringField msgContents = new StringField(messageLength,
				actualCharset);
		msgContents.setValue(MessageContent);
		body.add(msgContents);
		if (Reserve == null) {
			Reserve = "";
		}
		StringField reserve = new StringField(SgipConstants.LEN_RESERVE_8);
		reserve.setValue(Reserve);
		body.add(reserve);
	}
	
	/**
	 * WAP push variant: the content is a byte array assembled from fixed byte tables plus UTF-8
	 * url and desc, instead of encoded text.
	 */
	public Submit(String SpNumber, String ChargeNumber, 
			String UserNumber, String CorpId, String ServiceType, int FeeType, 
			String FeeValue, String GivenValue, int AgentFlag, 
			int MorelatetoMTFlag, int Priority, String ExpireTime, 
			String ScheduleTime, int ReportFlag, int Pid, int Udhi, 
			int MessageCoding, int MessageType, String url, String desc, 
			String Reserve, SequenceGenerator sgipSequenceGen) {
		body = new FieldList();
		this.header = new MessageHeader();
		this.header.setCommandId(SgipConstants.CMD_SUBMIT);
		this.header.setSequenceId1(sgipSequenceGen.getSeqnum());
		this.header.setSequenceId2(SequenceGenerator.currentTimestamp());
		this.header.setSequenceId3(sgipSequenceGen.nextSequence());
		
		if (SpNumber == null) {
			SpNumber = "";
		}
		StringField spNumber = new StringField(21);
		spNumber.setValue(SpNumber);
		body.add(spNumber);
		if (ChargeNumber == null) {
			// Unlike the other two constructors, a null charge number becomes a fixed number here
			// rather than an empty string.
			ChargeNumber = "8613000000000";
		}
		StringField chargeNumber = new StringField(21);
		chargeNumber.setValue(ChargeNumber);
		body.add(chargeNumber);
		IntField chargeTypeField = new IntField(1);
		chargeTypeField.setValue(1);
		body.add(chargeTypeField);
		if(UserNumber == null) {
			UserNumber = "86";
		}
		if(!UserNumber.substring(0, 2).endsWith("86")) {
			UserNumber = "86" + UserNumber;
		}
		StringField userNumber = new StringField(21);
		userNumber.setValue(UserNumber);
		body.add(userNumber);
		if (CorpId == null) {
			CorpId = "";
		}
		StringField corpId = new StringField(5);
		corpId.setValue(CorpId);
		body.add(corpId);
		if (ServiceType == null) {
			ServiceType = "";
		}
		StringField serviceType = new StringField(10);
		serviceType.setValue(ServiceType);
		body.add(serviceType);
		IntField feeTypeField = new IntField(1);
		feeTypeField.setValue(FeeType);
		body.add(feeTypeField);
		if (FeeValue == null) {
			FeeValue = "0";
		}
		StringField feeValue = new StringField(6);
		feeValue.setValue(FeeValue);
		body.add(feeValue);
		if (GivenValue == null) {
			GivenValue = "0";
		}
		StringField givenValue = new StringField(6);
		givenValue.setValue(GivenValue);
		body.add(givenValue);
		IntField agentFlagField = new IntField(1);
		agentFlagField.setValue(AgentFlag);
		body.add(agentFlagField);
		IntField morelatetoMTFlagField = new IntField(1);
		morelatetoMTFlagField.setValue(MorelatetoMTFlag);
		body.add(morelatetoMTFlagField);
		IntField piorityField = new IntField(1);
		piorityField.setValue(Priority);
		body.add(piorityField);
		if (ExpireTime == null) {
			ExpireTime = "";
		}
		StringField expireTime = new StringField(16);
		expireTime.setValue(ExpireTime);
		body.add(expireTime);
		if (ScheduleTime == null) {
			ScheduleTime = "";
		}
		StringField scheduleTime = new StringField(16);
		scheduleTime.setValue(ScheduleTime);
		body.add(scheduleTime);
		IntField reportFlag = new IntField(1);
		reportFlag.setValue(ReportFlag);
		body.add(reportFlag);
		IntField pid = new IntField(1);
		pid.setValue(Pid);
		body.add(pid);
		IntField udhi = new IntField(1);
		udhi.setValue(Udhi);
		body.add(udhi);
		IntField messageCoding = new IntField(1);
		messageCoding.setValue(MessageCoding);
		body.add(messageCoding);
		IntField messageType = new IntField(1);
		messageType.setValue(MessageType);
		body.add(messageType);
		if(url==null){
			url="";
		}
		if (desc == null) {
			desc = "";
		}
		int actualMessageLength = 0;
		try {
		// The fixed parts add up to 12 + 9 + 8 + 3 + 3 = 35 bytes. A 20-byte URL and a 6-byte
		// description give 61, which is both the length field and the size of tmpByte.
		actualMessageLength = wapHeaderBytes.length + wapPushHeaderBytes.length + 
				wapPushTailBytes.length + wapUrlTerminatorBytes.length + 
				wapDescTerminatorBytes.length + url.getBytes("UTF-8").length + 
				desc.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		IntField msgLength = new IntField(4);
		msgLength.setValue(actualMessageLength);
		body.add(msgLength);
		byte[] tmpByte = new byte[actualMessageLength];
		// The layout is the header at 0, the push header at 12 and the push tail at 21, so the URL
		// starts at 29.
		System.arraycopy(wapHeaderBytes, 0, tmpByte, 0, 12);
		System.arraycopy(wapPushHeaderBytes, 0, tmpByte, 12, 9);
		System.arraycopy(wapPushTailBytes, 0, tmpByte, 21, 8);
		byte[] wapUrlBytes = null;
		byte[] descBytes = null;
		try {
			wapUrlBytes = url.getBytes("UTF-8");
			descBytes = desc.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		// With u URL bytes and d description bytes, the URL terminator sits at 29 + u, the
		// description at 32 + u and its terminator at 32 + u + d. The content ends at 35 + u + d,
		// which fills tmpByte exactly.
		System.arraycopy(wapUrlBytes, 0, tmpByte, 29, wapUrlBytes.length);
		System.arraycopy(wapUrlTerminatorBytes, 0, tmpByte, 
				(29 + wapUrlBytes.length), 3);
		System.arraycopy(descBytes, 0, tmpByte, (32 + wapUrlBytes.length), 
				descBytes.length);
		System.arraycopy(wapDescTerminatorBytes, 0, tmpByte, (32 + wapUrlBytes
			.length + descBytes.length), 3);
		// The assembled array is stored as-is; no charset applies to this field.
		BytesField msgContents = new BytesField();
		msgContents.setData(tmpByte);
		body.add(msgContents);
		if (Reserve == null) {
			Reserve = "";
		}
		StringField reserve = new StringField(SgipConstants.LEN_RESERVE_8);
		reserve.setValue(Reserve);
		body.add(reserve);
	}

	/**
	 * Raw-bytes variant: the caller supplies already encoded content, and only its length is
	 * computed here.
	 */
	public Submit(String SpNumber, String ChargeNumber, 
			String UserNumber, String CorpId, String ServiceType, int FeeType, 
			String FeeValue, String GivenValue, int AgentFlag, 
			int MorelatetoMTFlag, int Priority, String ExpireTime, 
			String ScheduleTime, int ReportFlag, int Pid, int Udhi, 
			int MessageCoding, int MessageType, byte[] message, String Reserve,
			SequenceGenerator sgipSequenceGen) {
		body = new FieldList();
		this.header = new MessageHeader();
		this.header.setCommandId(SgipConstants.CMD_SUBMIT);
		this.header.setSequenceId1(sgipSequenceGen.getSeqnum());
		this.header.setSequenceId2(SequenceGenerator.currentTimestamp());
		this.header.setSequenceId3(sgipSequenceGen.nextSequence());
		
		if (SpNumber == null) {
			SpNumber = "";
		}
		StringField spNumber = new StringField(21);
		spNumber.setValue(SpNumber);
		body.add(spNumber);
		if (ChargeNumber == null) {
			ChargeNumber = "";
		}
		StringField chargeNumber = new StringField(21);
		chargeNumber.setValue(ChargeNumber);
		body.add(chargeNumber);
		IntField chargeTypeField = new IntField(1);
		chargeTypeField.setValue(1);
		body.add(chargeTypeField);
		if(UserNumber == null) {
			UserNumber = "86";
		}
		if(!UserNumber.substring(0, 2).endsWith("86")) {
			UserNumber = "86" + UserNumber;
		}
		StringField userNumber = new StringField(21);
		userNumber.setValue(UserNumber);
		body.add(userNumber);
		if (CorpId == null) {
			CorpId = "";
		}
		StringField corpId = new StringField(5);
		corpId.setValue(CorpId);
		body.add(corpId);
		if (ServiceType == null) {
			ServiceType = "";
		}
		StringField serviceType = new StringField(10);
		serviceType.setValue(ServiceType);
		body.add(serviceType);
		IntField feeTypeField = new IntField(1);
		feeTypeField.setValue(FeeType);
		body.add(feeTypeField);
		if (FeeValue == null) {
			FeeValue = "0";
		}
		StringField feeValue = new StringField(6);
		feeValue.setValue(FeeValue);
		body.add(feeValue);
		if (GivenValue == null) {
			GivenValue = "0";
		}
		StringField givenValue = new StringField(6);
		givenValue.setValue(GivenValue);
		body.add(givenValue);
		IntField agentFlagField = new IntField(1);
		agentFlagField.setValue(AgentFlag);
		body.add(agentFlagField);
		IntField morelatetoMTFlagField = new IntField(1);
		morelatetoMTFlagField.setValue(MorelatetoMTFlag);
		body.add(morelatetoMTFlagField);
		IntField piorityField = new IntField(1);
		piorityField.setValue(Priority);
		body.add(piorityField);
		if (ExpireTime == null) {
			ExpireTime = "";
		}
		StringField expireTime = new StringField(16);
		if(log.isDebugEnabled()){
			log.debug("====================== " +ExpireTime);
		}
		expireTime.setValue(ExpireTime);
		body.add(expireTime);
		if (ScheduleTime == null) {
			ScheduleTime = "";
		}
		StringField scheduleTime = new StringField(16);
		scheduleTime.setValue(ScheduleTime);
		body.add(scheduleTime);
		IntField reportFlag = new IntField(1);
		reportFlag.setValue(ReportFlag);
		body.add(reportFlag);
		IntField pid = new IntField(1);
		pid.setValue(Pid);
		body.add(pid);
		IntField udhi = new IntField(1);
		udhi.setValue(Udhi);
		body.add(udhi);
		IntField messageCoding = new IntField(1);
		messageCoding.setValue(MessageCoding);
		body.add(messageCoding);
		IntField messageType = new IntField(1);
		messageType.setValue(MessageType);
		body.add(messageType);

		// message must not be null; its array length becomes the length field unchanged.
		int messageLength = message.length;
		IntField msgLength = new IntField(4);
		msgLength.setValue(messageLength);
		body.add(msgLength);
		BytesField msgContents = new BytesField();
		msgContents.setData(message);
		body.add(msgContents);
		if (Reserve == null) {
			Reserve = "";
		}
		StringField reserve = new StringField(SgipConstants.LEN_RESERVE_8);
		reserve.setValue(Reserve);
		body.add(reserve);
	}
	
	/**
	 * Reads nothing and returns 0.
	 */
	@Override
	public int parse(byte[] pData, int pLength) {
		return 0;
	}
	
	/**
	 * Prints a sample expire time 12 hours from now; args is not read.
	 */
	public static void printExpireTime(String[] args) {
		SimpleDateFormat dft = new SimpleDateFormat("yyMMddHHmmss");
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR, 12);
		// yyMMddHHmmss yields 12 digits, and the 4 appended characters bring the total to 16, the
		// width of the expire-time field.
		String expireTimeStamp = dft.format(calendar.getTime()) + "032+";
		System.out.println(expireTimeStamp);
	}

}
