package com.sollaza.android.livelivewallpaper;

/**
 * Implementations get raw bytes through cameraLoop, and the camera frame size and the screen size
 * through initImageData.
 */
public interface MyEngineInterface {
    public void cameraLoop(byte[] data) ;
    public void initImageData(int aCameraWidth,int aCameraHeight,int aScreenWidth,int aScreenHeight);
}
