package com.sollaza.android.livelivewallpaper;

/**
 * Implementations get raw bytes through cameraLoop, and width, height, pitch and format through
 * initImageData.
 */
public interface MyEngineInterface {
    public void cameraLoop(byte[] data) ;
    public void initImageData(int aImageWidth,int aImageHeight,int aImagePitch,int aImageFormat);
}
