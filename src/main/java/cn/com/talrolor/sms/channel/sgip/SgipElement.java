package cn.com.talrolor.sms.channel.sgip;

import cn.com.talrolor.sms.channel.cmpp.PduFormatter;

/**
 * Parent of the header, the field list and the fields: encode, encodedLength and decode.
 */
public abstract class SgipElement extends PduFormatter {
}
