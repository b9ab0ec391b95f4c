/*
 * Pairs a Dropbox FullAccount with a file count; GetCurrentAccountTask fills the count from one
 * root-folder listing.
 */
package com.veltevex.efatura.dropbox;

import com.dropbox.core.v2.users.FullAccount;

public class BetterFullAccount {
    private int numFiles;
    private FullAccount act;

    public BetterFullAccount(FullAccount account, int fileCount) {
        // These defaults are overwritten by the next two lines.
        numFiles = 0;
        act = null;
        this.setAct(account);
        this.numFiles = fileCount;
    }

    public int getNumFiles() {
        return numFiles;
    }

    public FullAccount getAct() {
        return act;
    }

    public void setAct(FullAccount act) {
        this.act = act;
    }
}
