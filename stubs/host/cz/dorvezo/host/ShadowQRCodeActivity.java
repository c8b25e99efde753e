// Stand-in for ZBar's native libiconv (host: Robolectric shadow): the class is instrumented, so its System.loadLibrary loads nothing.
package cz.dorvezo.host;

import cz.dorvezo.qrcode.QRCodeActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(QRCodeActivity.class)
public class ShadowQRCodeActivity extends ShadowActivity {
}
