// Stand-in for ZBar's ImageScanner (net.sourceforge.zbar, native library not available): hands the image's grey bytes to ZXing, which decodes the QR codes.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.List;

public class ImageScanner {
	private SymbolSet mResults;

	public void setConfig(int symbology, int config, int value) {
		// ZXing reads every line: no scan density to set
	}

	public int scanImage(Image image) {
		List<Symbol> symbols = new ArrayList<Symbol>();
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.mData, image.mWidth, image.mHeight, 0, 0, image.mWidth, image.mHeight, false);
			for (Result result : new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(source))))
				symbols.add(new Symbol(result.getText()));
		} catch (NotFoundException e) {
			// no code in this image
		}
		mResults = new SymbolSet(symbols);
		return symbols.size();
	}

	public SymbolSet getResults() {
		return mResults;
	}
}
