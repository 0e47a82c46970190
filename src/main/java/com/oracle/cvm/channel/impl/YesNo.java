/*
 * Wraps one mutable boolean; isYes, isNo and setTo each lock this instance, so a value one thread
 * sets through setTo is seen by later readers.
 */
package com.oracle.cvm.channel.impl;

public final class YesNo {
    private boolean value;
    
    public YesNo(boolean value) {
        this.value = value;
    }
    
    public synchronized boolean isYes() {
        return value;
    }
    
    public synchronized boolean isNo() {
        return !value;
    }
    
    public synchronized void setTo(boolean newValue) {
        value = newValue;
    }
    
    @Override
    public String toString() {
        return value ? "Yes" : "No";
    }
}
