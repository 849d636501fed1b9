package com.caltarel.insight;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltarel.abctest.R;

/**
 * The resolution list, one fragment per orientation. Its layout holds per size a deselected and a
 * selected view, in that order, so a selection id (1, 3, 5, 7) is the index of the selected view.
 */
public class listoption {
    public static class ResolutionMgr {
        private static final ResolutionMgr mInstance = new ResolutionMgr();
        private int mSelection = -1;
        private ViewGroup mList;

        public static ResolutionMgr getInstance() {
            return mInstance;
        }

        /**
         * Keeps the selection (-1 for none) and shows it in the list on screen.
         */
        public void SetSelection(int selection) {
            mSelection = selection;
            show(mList);
        }

        private void show(ViewGroup list) {
            mList = list;
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                boolean visible = i % 2 == 1 ? i == mSelection : i + 1 != mSelection;
                list.getChildAt(i).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    static class ResolutionList extends Fragment {
        private final int mLayout;

        ResolutionList(int layout) {
            mLayout = layout;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup list = (ViewGroup) inflater.inflate(mLayout, container, false);
            ResolutionMgr.getInstance().show(list);
            return list;
        }
    }

    public static class LM_Fragment extends ResolutionList {
        public LM_Fragment() {
            super(R.layout.list_h);
        }
    }

    public static class PM_Fragment extends ResolutionList {
        public PM_Fragment() {
            super(R.layout.list_v);
        }
    }
}
