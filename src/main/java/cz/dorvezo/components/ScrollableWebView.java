/*
 * Makes WebView's protected computeVerticalScrollRange and computeVerticalScrollOffset available
 * as public getters, so other code can track the page's vertical scroll position.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView exposing its vertical scroll range and offset.
 */
public class ScrollableWebView extends WebView {

	public ScrollableWebView(Context context) {
		super(context);
	}

	public ScrollableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getVScrollSize() {
		return computeVerticalScrollRange();
	}

	public int getVScrollOffset() {
		return computeVerticalScrollOffset();
	}
}
