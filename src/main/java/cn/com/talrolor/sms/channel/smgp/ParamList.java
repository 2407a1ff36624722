/*
 * Keeps a message body as an ordered list of fields. encode joins their bytes in insertion order
 * and getLength sums their widths, so the order of addParam calls is both the wire order and the
 * index the getters use. decode reads nothing and returns 0; the message classes decode fields
 * themselves and add them here.
 */
package cn.com.talrolor.sms.channel.smgp;

import cn.com.talrolor.sms.channel.cmpp.PduFormatter;

import java.util.ArrayList;
import java.util.List;

public class ParamList extends PduFormatter {
    private List<SmgpField> params = new ArrayList<SmgpField>();

    public void addParam(SmgpField parameter) {
        params.add(parameter);
    }

    public void clear() {
        params.clear();
    }

    public SmgpField getParam(int index) {
        return params.get(index);
    }

    public int size()  {
        return params.size();
    }

    public ParamList() {
        params.clear();
    }

    @Override
    public byte[] encode() {
        // The buffer is sized by the sum from getLength, so fields must not change width between
        // that call and the copies below.
        byte[] ret = new byte[getLength()];
        int pos = 0;

        for (int cnt = 0; cnt < size(); cnt++) {
            // Copies getLength bytes of each field: a width-8 StringField adds 8 bytes, a
            // BytesField adds its array length.
            System.arraycopy(getParam(cnt).encode(), 0, ret, pos, getParam(cnt).getLength());
            pos += getParam(cnt).getLength();
        }

        return ret;
    }

    @Override
    public int getLength() {
        int length = 0;

        for (int cnt = 0; cnt < size(); cnt++) {
            length += getParam(cnt).getLength();
        }

        return length;
    }

    @Override
    public int decode(byte[] buff, int sz) {
        return 0;
    }
}
