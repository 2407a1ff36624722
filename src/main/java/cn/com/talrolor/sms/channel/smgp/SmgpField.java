/*
 * Common base for IntField, StringField and BytesField, so ParamList can hold them together.
 */
package cn.com.talrolor.sms.channel.smgp;

import cn.com.talrolor.sms.channel.cmpp.PduFormatter;

public abstract class SmgpField extends PduFormatter {
}
