/*
 * Thread that runs a given Runnable and carries a sequential id from a static counter.
 */
package com.galnefen.ane.utils;

import android.os.Handler;

public class ZipWorker extends Thread {

    private int _id = 0;

    private static int _count = 0;

    private Handler mHandler;
    private Runnable mRunnable;

    public ZipWorker(Runnable runnable, Handler handler)
    {
        super(runnable);
        _count++;
        // Example: the third worker constructed gets id 3.
        _id = _count;
    }

    public int getID()
    {
        return _id;
    }

    @Override
    public void run() {
        super.run();
    }

}
