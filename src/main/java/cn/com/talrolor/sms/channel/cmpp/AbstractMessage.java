package cn.com.talrolor.sms.channel.cmpp;

/**
 * Adds nothing to PduFormatter. It only gives messages a common base type.
 */
public abstract class AbstractMessage extends PduFormatter {
}
