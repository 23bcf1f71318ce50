/*
 * Base fragment that registers itself with its host GuangLunWnd on resume and unregisters on
 * pause, so registration spans the resumed period; the host must be a GuangLunWnd.
 */
package com.solnofen.GuangLun.fragments;

import android.support.v4.app.Fragment;

import com.solnofen.GuangLun.GuangLunWnd;

public abstract class BaseMainFrg extends Fragment {
    @Override
    public void onResume() {
        super.onResume();
        GuangLunWnd gw = (GuangLunWnd) getActivity();
        gw.addMsgFrg(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        GuangLunWnd gw = (GuangLunWnd) getActivity();
        gw.removeMsgFrg(this);
    }
}
