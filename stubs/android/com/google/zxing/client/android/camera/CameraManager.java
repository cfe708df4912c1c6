// Stand-in for the barcode scanner's CameraManager: only the frame limits the app sets.
package com.google.zxing.client.android.camera;

public final class CameraManager {
    public static int MAX_FRAME_WIDTH;
    public static int MAX_FRAME_HEIGHT;

    private CameraManager() {
    }
}
