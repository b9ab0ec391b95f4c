package com.veltevex.efatura.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps of the last login, kept in memory. resetList starts a new trace.
 */
public class DebugLogMessage {

    private List<String> messages = new ArrayList<String>();

    public void addMessage(String message) {
        messages.add(message);
    }

    public void resetList() {
        messages.clear();
    }
}
