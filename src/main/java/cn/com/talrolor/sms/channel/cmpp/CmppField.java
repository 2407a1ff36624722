/*
 * Common base type for the typed fields that a body holds as parts.
 */
package cn.com.talrolor.sms.channel.cmpp;

public abstract class CmppField extends PduFormatter {
}
