/*
 * Returns increasing sequence numbers starting at 1; the method is synchronized, so concurrent
 * callers each get the next value.
 */
package cn.com.talrolor.sms.channel.smgp;

/**
 * 短信流水号生成器
 */
public class SequenceGenerator {
    private int counter = 0;

    public synchronized int nextSequence() {
        // After Integer.MAX_VALUE the increment wraps to Integer.MIN_VALUE and counts up; once
        // counter reaches -1, the next call returns 0.
        if (counter == -1) {
            counter = 0;
        } else {
            counter++;
        }

        return counter;
    }
}
