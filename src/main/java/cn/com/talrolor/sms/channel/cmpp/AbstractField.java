package cn.com.talrolor.sms.channel.cmpp;

/**
 * Adds nothing to PduFormatter. It only gives fields a common base type.
 */
public abstract class AbstractField extends PduFormatter {
}
