/*
 * Plain holder for four String fields, mdn, gid, city and otype, each null until its setter is
 * called; nothing here validates them.
 */
package cn.com.talrolor.sms.channel.bo;

public class LoopMdn {
	private String mdn;
	private String gid;
	private String city;
	private String otype;
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getGid() {
		return gid;
	}
	public void setGid(String gid) {
		this.gid = gid;
	}
	public String getMdn() {
		return mdn;
	}
	public void setMdn(String mdn) {
		this.mdn = mdn;
	}
	public String getOtype() {
		return otype;
	}
	public void setOtype(String otype) {
		this.otype = otype;
	}
}
