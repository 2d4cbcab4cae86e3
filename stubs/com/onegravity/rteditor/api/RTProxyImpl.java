/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.api;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Starts activities for the editor (picking and taking pictures) and hands their results back to
 * it, through a fragment without a view added to the activity.
 */
public class RTProxyImpl {

    public interface ResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private static final String FRAGMENT_TAG = "com.onegravity.rteditor.ResultFragment";

    private final Activity mActivity;

    public RTProxyImpl(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void startActivityForResult(Intent intent, int requestCode, ResultListener listener) {
        if (mActivity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) mActivity).getSupportFragmentManager();
            ResultFragment fragment = (ResultFragment) fm.findFragmentByTag(FRAGMENT_TAG);
            if (fragment == null) {
                fragment = new ResultFragment();
                fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
            }
            fragment.mListener = listener;
            fragment.startActivityForResult(intent, requestCode);
        } else if (mActivity != null) {
            mActivity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Receives the results of the activities the editor started.
     */
    public static class ResultFragment extends Fragment {
        ResultListener mListener;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (mListener != null) {
                mListener.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
