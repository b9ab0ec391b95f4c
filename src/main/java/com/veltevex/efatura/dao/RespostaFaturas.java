/*
 * Accumulates Factura objects from successive addList calls into one list. Next to the list it
 * keeps a loaded counter that the caller sets, plus an expected-count field and a flag that are
 * only read here.
 */
package com.veltevex.efatura.dao;

import java.util.ArrayList;
import java.util.List;

public class RespostaFaturas {

    private List<Factura> list = new ArrayList<>();
    private int expectedToLoad = 0;
    private int loaded = 0;
    private boolean noNeedToLoad = false;


    public List<Factura> getList() {
        return list;
    }

    /**
     * Appends to the existing list without clearing it; a null argument throws
     * NullPointerException.
     */
    public void addList(List<Factura> result) {
        list.addAll(result);
    }

    public int getExpectedToLoad() {
        return expectedToLoad;
    }

    public int getLoaded() {
        return loaded;
    }

    public void setLoaded(int loaded) {
        this.loaded = loaded;
    }

    public boolean hasNewItems() {
        return noNeedToLoad;
    }
}
