/*
 * Keeps an ordered list of fields and encodes them back to back in insertion order, with the
 * length summed from the parts, so callers must add parts in wire order.
 */
package cn.com.talrolor.sms.channel.cmpp;

import java.util.ArrayList;
import java.util.List;

public class CmppBody extends PduFormatter {
	private List<CmppField> parts = new ArrayList<CmppField>();
	
	public void addPart(CmppField parameter) {
		parts.add(parameter);
	}
	
	public void clear() {
		parts.clear();
	}
	
	public CmppField getPart(int index) {
		return parts.get(index);
	}
	
	public int size() {
		return parts.size();
	}
	
	public CmppBody() {
		parts.clear();
	}
	
	@Override
	public byte[] toBytes() {
		byte[] ret = new byte[getLength()];
		int pos = 0;
		
		for (int i = 0; i < size(); i++) {
			// Each part's toBytes must supply at least getLength bytes, because exactly that many
			// are copied at the running offset.
			System.arraycopy(getPart(i).toBytes(), 0, ret, pos, getPart(i).getLength());
			pos += getPart(i).getLength();
		}
		
		return ret;
	}
	
	@Override
	public int getLength() {
		int length = 0;
		for (int i = 0; i < size(); i++) {
			length += getPart(i).getLength();
		}
		return length;
	}
	
	@Override
	public int decode(byte[] buff, int sz) {
		return 0;
	}
}
