/*
 * Collects the command ids and the byte widths of message fields. Each response id is its request
 * id with the top bit set, e.g. CONNECT 0x00000001 and CONNECT_RESP 0x80000001. As Java ints the
 * response ids are negative, e.g. 0x80000001 is -2147483647, so a value read from the wire must be
 * compared with matching sign.
 */
package cn.com.talrolor.sms.channel.cmpp;

/**
 * cmpp相关数据常量
 */
public class CmppConstants {
	//命令id
	public final static int CONNECT = 0x00000001;
	/**
	 * Negative as an int; ConnectResp and ConnectRespExt cast the decoded command id to int before
	 * comparing with it.
	 */
	public final static int CONNECT_RESP = 0x80000001;
	public final static int TERMINATE = 0x00000002;
	public final static int TERMINATE_RESP = 0x80000002;
	public final static int SUBMIT = 0x00000004;
	public final static int SUBMIT_RESP = 0x80000004;
	public final static int QUERY = 0x00000006;
	public final static int QUERY_RESP = 0x80000006;
	public final static int ACTIVE_TEST = 0x00000008;
	public final static int ACTIVE_TEST_RESP = 0x80000008;
	//字段长度常量
	public final static int LENGTH_MM = 4;
	public final static int LENGTH_NN = 4;		
	public final static int LENGTH_O2 = 4;
	public final static int LENGTH_P2 = 4;
	public final static int LENGTH_Q2 = 4;
	public final static int LENGTH_R2 = 4;
	/**
	 * Width of the source address field in ConnectMessage; the login name is written into these 6
	 * bytes and zero-padded.
	 */
	public final static int CONNECT_SOURCE_ADDR_LENGTH = 6;
	/**
	 * Width of the authenticator string read and written by ConnectResp and ConnectRespExt.
	 */
	public final static int AUTH_LENGTH = 16;
	public final static int LENGTH_U = 1;
	public final static int LENGTH_V = 1;
	public final static int LENGTH_W = 4;
	public final static int LENGTH_X = 4;
	public final static int LENGTH_Y = 8;
	public final static int LENGTH_Z = 4;
	public final static int LENGTH_A = 4;
	public final static int LENGTH_B = 1;
	public final static int LENGTH_C = 1;
	public final static int LENGTH_D = 1;
	public final static int LENGTH_E = 1;
	public final static int LENGTH_F = 10;
	public final static int LENGTH_G = 1;
	public final static int LENGTH_H = 21;
	public final static int LENGTH_I = 32;
	/**
	 * One-byte width for the version field in the connect messages and for the status field in
	 * ConnectResp.
	 */
	public final static int ONE_BYTE_LENGTH = 1;
	public final static int LENGTH_K = 1;
	public final static int LENGTH_L = 1;
	public final static int LENGTH_M = 1;
	public final static int LENGTH_N = 6;
	public final static int LENGTH_O = 2;
	public final static int LENGTH_P = 6;
	public final static int LENGTH_Q = 17;
	public final static int LENGTH_R = 17;
	public final static int LENGTH_S2 = 21;
	public final static int LENGTH_T2 = 1;
	public final static int LENGTH_U2 = 21;
	public final static int LENGTH_V2 = 32;	
	public final static int LENGTH_W2 = 1;
	public final static int LENGTH_X2 = 8;
	public final static int LENGTH_Y2 = 20;
	public final static int LENGTH_Z2 = 7;
	public final static int LENGTH_AA = 10;
	public final static int LENGTH_AB = 10;	
	/**
	 * Status width in ConnectRespExt, 4 bytes against the 1 byte ConnectResp uses, which moves
	 * every later field by 3.
	 */
	public final static int STATUS_LENGTH_V3 = 4;	
}
