// Stand-in for ZBar's Image (net.sourceforge.zbar, native library not available): a camera frame whose first width*height bytes are grey ("Y800").
package net.sourceforge.zbar;

public class Image {
	final int mWidth;
	final int mHeight;
	byte[] mData;

	public Image(int width, int height, String format) {
		mWidth = width;
		mHeight = height;
	}

	public void setData(byte[] data) {
		mData = data;
	}
}
