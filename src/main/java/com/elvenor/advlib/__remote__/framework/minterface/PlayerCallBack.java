/*
 * A holder of callback interfaces; CallStart has one no-argument method.
 */
package com.elvenor.advlib.__remote__.framework.minterface;

public interface PlayerCallBack {
    interface CallStart {
        void callStart();
    }
}
