// Stand-in for ZBar's Symbol (net.sourceforge.zbar, native library not available): one decoded code.
package net.sourceforge.zbar;

public class Symbol {
	private final String mData;

	Symbol(String data) {
		mData = data;
	}

	public String getData() {
		return mData;
	}
}
