/*
 * Holds a selected index, which starts at -1, and a pending result pairing an integer with a
 * TreeNode, on top of LocaleUpdater. The ServiceCallback hook onCallback is left empty, so a
 * callback through that interface changes none of this state.
 */
package com.obrolio.services;

import android.content.Context;

import com.obrolio.actions.model.TreeNode;
import com.obrolio.android.nfcservice.LocaleUpdater;
import com.obrolio.android.service.api.ServiceCallback;

import java.util.AbstractMap;

public class NfcService extends LocaleUpdater implements ServiceCallback {
    private int selectedIndex = -1;
    private AbstractMap.SimpleEntry<Integer, TreeNode> pendingResult = null;

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public AbstractMap.SimpleEntry<Integer, TreeNode> getPendingResult() {
        return this.pendingResult;
    }

    public void setPendingResult(AbstractMap.SimpleEntry<Integer, TreeNode> pendingResult) {
        this.pendingResult = pendingResult;
    }

    public NfcService(Context context) {
        super(context);
    }

    @Override
    public void onCallback() {
    }
}
