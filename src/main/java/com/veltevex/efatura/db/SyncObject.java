/*
 * Holds one file's sync state: where it exists (local, Dropbox, Drive), which action it needs
 * (upload, download, local removal, update), and its name, local path and size.
 */
package com.veltevex.efatura.db;

public class SyncObject {
    private boolean local;
    private boolean dropbox;
    private boolean drive;
    private boolean needsUpload;
    private boolean needsDownload;
    private boolean removeFromLocal;
    private boolean update;
    private String nome;
    private String fullLocalPath;
    private long size;

    /**
     * All location and action flags start false; name, path and size have no value until set.
     */
    public SyncObject() {
        local = false;
        dropbox = false;
        drive = false;

        needsUpload = false;
        needsDownload = false;
        removeFromLocal = false;
        update = false;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getFullLocalPath() {
        return fullLocalPath;
    }

    public void setFullLocalPath(String fullLocalPath) {
        this.fullLocalPath = fullLocalPath;
    }
}
