/*
 * Keeps the last few frame intervals, in milliseconds, in a ring buffer and reports their average
 * as frames per second times 100. Call measurement once per frame; get and getString average the
 * whole buffer.
 */
package com.sollaza.android.livelivewallpaper;

/*==== FrameRateCheck ====*/
public class FrameRateChecker {
    private int mAverageSize = 1;
    private long mCheckStartTime = 0;
    private long mCheckEndTime = 0;
    private  int mFrameCount = 0;
    private int[] mFpsValue = new int[1];

    FrameRateChecker(int aAveSize){
        set(aAveSize);
    }

    public void set(int aAveSize){
        if( aAveSize > 0 ) {
            mAverageSize = aAveSize;
            mFpsValue = new int[mAverageSize];
        }
    }

    public int get(){
        int fps_average =0;
        for(int i=0;i<mAverageSize;i++) fps_average += mFpsValue[i];
        // A mean of 20 ms gives 100000/20 = 5000, which getString shows as 050.00. Slots not yet
        // filled count as 0, and max keeps the divisor at least 1.
        return (100000/ Math.max(fps_average/mAverageSize,1) );
    }
    public String getString(){
        int fps = get();
        int fpsc = fps%100;  fps /=100;
        String fps_str;
        if(fps<10)        fps_str="00"+fps;
        else if(fps<100)  fps_str="0"+fps;
        else              fps_str=""+fps;
        return (fpsc<10)? fps_str+".0"+fpsc : fps_str+"."+fpsc;
    }

    public void measurement(){
        mCheckEndTime = System.currentTimeMillis() - mCheckStartTime;
        // The first call has no earlier frame to measure from, so it only starts the clock.
        if (mCheckStartTime != 0) mFpsValue[mFrameCount % mAverageSize] = (int)mCheckEndTime;
        mFrameCount++;
        mCheckStartTime = System.currentTimeMillis();
    }

    public int getFrame(){
        return mFrameCount ;
    }

}
