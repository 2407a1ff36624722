package cn.com.talrolor.sms.channel.smgp;

public class CmdConstants {
	//命令码
	public static final int CMD_LOGIN               = 0x00000001;
	public static final int CMD_LOGIN_RESP          = 0x80000001;

	public static final int CMD_ACTIVE_TEST         = 0x00000004;
	public static final int CMD_ACTIVE_TEST_RESP    = 0x80000004;
	
	public static final int CMD_DELIVER             = 0x00000003;
	public static final int CMD_DELIVER_RESP        = 0x80000003;
	
	public static final int CMD_SUBMIT				= 0x00000002;
	public static final int CMD_SUBMIT_RESP			= 0x80000002;

	
	
	
	/** 鉴权类型定义 */
	public static final int LOGIN_MODE_LEN = 1;
	
	///// Begin of Header //////////////////////////////////////////////////////
	/** SEQUENCE_ID部分长度 **/
	public static final int SEQUENCE_ID_LEN = 4;
	/** TOTAL_LENGTH部分长度 **/
	public static final int TOTAL_LENGTH_LEN = 4;
	/** COMMAND_ID部分长度 **/
	public static final int COMMAND_ID_LEN = 4;
	/** 保留字段 8 **/
	public static final int RESERVE_8_LEN = 8;
	/** authenticator字段长度 **/
	public static final int AUTHENTICATOR_LEN = 16;
	
	///// End of Header //////////////////////////////////////////////////////	
	
	 ///// Begin of IsReport MsgFormat //////////////////////////////////////////////////////	
	/**DELIVER FLAG  1**/
	public static final int DELIVER_FLAG = 0X01;
	/** INT_FIELD_LEN **/
	public static final int INT_FIELD_LEN = 4;
	/** Msg Format **/
	public static final int MSG_FORMAT_LEN = 1;
	
	///// End of IsReport MsgFormat //////////////////////////////////////////////////////	


	///// Begin of Login //////////////////////////////////////////////////////	
	/** TIMESTAMP **/
	public static final int TIMESTAMP_LEN = 4;
	/**SERVER AUTH **/
	public static final int SERVER_AUTH_LEN = 16;
	/**SERVER VERSION LEN  **/
	public static final int SERVER_VERSION_LEN = 1;
	
	///// End of Login //////////////////////////////////////////////////////	

	///// Begin of Submit Cmd //////////////////////////////////////////////////////	
	
	/** 消息流水号部分长度**/
  	public static final int MSG_ID_LEN               = 10;
  	
  	/**是否要求返回状态报告 IS_REPORT**/
  	public static final int IS_REPORT_LEN               = 1;
  	
	/** 消息内容格式部分长度 MSG_FORMAT_FLAG  1 **/
	public static final int MSG_FORMAT_FLAG            = 0x01;
	/** 消息内容格式部分长度 RECV_TIME **/
	public static final int RECV_TIME_LEN            = 14;
	/** 特服接入号 SRC_TERMINAL_ID **/
	public static final int SRC_TERMINAL_ID_LEN           = 21;
	/** 短消息接收号码  DEST_ID **/
	public static final int DEST_ID_LEN       = 21;

	/** 保留 RESERVED_FLAG **/
	public static final int RESERVED_FLAG       = 0X01;
	
	 /** 保留* RESERVE_LEN **/
	public static final int RESERVE_LEN 	            = 8;
	///// End of Submit Cmd //////////////////////////////////////////////////////

	  ///// Begin of DELIVER //////////////////////////////////////////////////////


	/** 状态报告标志 REPORT_FLAG  1 **/
	public static final int REPORT_FLAG            = 0X01;
	
	/** TERMINATOR 0X01 **/
	public static final int TERMINATOR_FLAG  = 0X01;
	
	 /** STATUS_FLAG 0X01**/
	public static final int STATUS_FLAG  = 0X01;
	/** 消息ID_LEN**/
  	public static final int MSG_ID_FIELD_LEN               = 10;
	/** Deliver序号域  DELIVER_SEQ_LEN**/
  	public static final int DELIVER_SEQ_LEN            = 2;



	  ///// End of DELIVERY //////////////////////////////////////////////////////



	 ///// Begin of Delivery Report //////////////////////////////////////////////////////
    public static final int DATE_LEN = 6;
    public static final int TIME_LEN = 6;
    public static final int ADDR_LEN = 17;
    public static final int ADDR_LEN_2 = 17;
    public static final int CONTENT_LEN = 21;

	///// End of Delivery Report //////////////////////////////////////////////////////
	/** content消息内容 CONTENT_FLAG 1/1 **/
    public static final int CONTENT_FLAG = 0x01;
	
}
