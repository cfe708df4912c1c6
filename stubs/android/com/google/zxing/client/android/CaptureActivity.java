// Stand-in for the barcode scanner's CaptureActivity (the camera, a device): a plain screen; the
// scan result reaches the caller's onActivityResult from whoever plays the camera.
package com.google.zxing.client.android;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
