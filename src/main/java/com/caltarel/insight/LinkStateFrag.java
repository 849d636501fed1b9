/*
 * Shows the link state as a label from the linkstate string array, keeping the state in a static
 * field so a view inflated later shows it too.
 */
package com.caltarel.insight;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltarel.abctest.R;

/**
 * Shows the link state: 0 none, 1 quick, 2 stable.
 */
public class LinkStateFrag extends Fragment {
    private static int mLinkstate;
    private static TextView mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = (TextView) inflater.inflate(R.layout.linkstate, container, false);
        setLinkstate(mLinkstate);
        return mView;
    }

    /**
     * Before any view exists the state is only stored; state must be a valid index into the array,
     * or the lookup throws.
     */
    public static void setLinkstate(int state) {
        mLinkstate = state;
        if (mView != null) {
            mView.setText(mView.getResources().getStringArray(R.array.linkstate)[state]);
        }
    }
}
