/*
 * An ordered list of fields that forms a message body. Encoding concatenates each field's bytes in
 * insertion order, and the encoded length is the sum of the fields' widths.
 */
package cn.com.talrolor.sms.channel.sgip;

import java.util.ArrayList;
import java.util.List;

public class FieldList extends SgipElement
{
    private List<SgipField> fields; // 字段列表

    public void add(SgipField parameter)
    {
        fields.add(parameter);
    }

    public void clear()
    {
        fields.clear();
    }

    public SgipField get(int index)
    {
        return fields.get(index);
    }

    public int size()
    {
        return fields.size();
    }

    public FieldList()
    {
        fields = new ArrayList<SgipField>();
        fields.clear();
    }

    @Override
    public byte[] encode()
    {

        // Example: a 1-byte field followed by an 8-byte field gives a 9-byte array, with the
        // second field starting at offset 1.
        byte[] ret = new byte[encodedLength()];
        int pos = 0;

        for (int i = 0; i < size(); i++)
        {
            // Copies encodedLength bytes, so each field's encode must return at least that many.
            System.arraycopy(get(i).encode(),
                             0,
                             ret,
                             pos,
                             get(i).encodedLength());
            pos += get(i).encodedLength();
        }
        return ret;
    }

    @Override
    public int encodedLength()
    {
        int len = 0;
        for (int i = 0; i < size(); i++)
        {
            len +=  get(i).encodedLength();
        }
        return len;
    }

    @Override
    public int decode(byte[] buff, int sz)
    {

        return 0;
    }
}
