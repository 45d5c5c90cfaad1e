/*
 * A checked exception thrown by AdsObject.getNativeMaterial when the ad carries no native
 * material.
 */
package com.elvenor.advlib.__remote__.core.proto.throwable;

public class NoSuchMaterialException extends Exception {
    public NoSuchMaterialException(String message) {
        super(message);
    }
}
