package com.priralor.android.essentialpim;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment without a view that keeps loaded data across configuration changes. Screens register
 * a DataObserver and ask for data with requestData; the subclass loads it in the background and
 * reports through the notify methods. A change in the watched repositories marks the data invalid
 * and tells the observers, which usually ask again.
 */
public abstract class EPIMRetainedFragment extends Fragment {

    /**
     * The callbacks always arrive on the main thread.
     */
    public interface DataObserver {
        void onRequestStart();

        void onRequestSucceed();

        void onRequestFail();

        void onDataInvalidate();
    }

    /**
     * True while a load runs.
     */
    protected boolean mIsWorking = false;
    /**
     * True until the first load and again after every invalidate.
     */
    protected boolean mInvalidData = true;

    private final List<DataObserver> observers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        onCreate();
        registerRepositoryObservers();
    }

    @Override
    public void onDestroy() {
        unregisterRepositoryObservers();
        cancel();
        super.onDestroy();
    }

    /**
     * Sets the subclass up; the fragment is attached, so getContext() is usable.
     */
    protected abstract void onCreate();

    protected abstract void registerRepositoryObservers();

    protected abstract void unregisterRepositoryObservers();

    /**
     * Loads the data if it is invalid, or reports the data already held.
     */
    public abstract void requestData();

    /**
     * Stops a load that has not started running yet.
     */
    public abstract void cancel();

    public void registerDataObserver(DataObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterDataObserver(DataObserver observer) {
        observers.remove(observer);
    }

    /**
     * Marks the held data as stale and tells the observers.
     */
    public void invalidate() {
        mInvalidData = true;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (DataObserver observer : new ArrayList<>(observers)) {
                    observer.onDataInvalidate();
                }
            }
        });
    }

    protected void notifyRequestStart() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (DataObserver observer : new ArrayList<>(observers)) {
                    observer.onRequestStart();
                }
            }
        });
    }

    protected void notifyRequestSucceed() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (DataObserver observer : new ArrayList<>(observers)) {
                    observer.onRequestSucceed();
                }
            }
        });
    }

    protected void notifyRequestFail() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (DataObserver observer : new ArrayList<>(observers)) {
                    observer.onRequestFail();
                }
            }
        });
    }

    /**
     * Runs at once on the main thread; from another thread, posts to it.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
