/*
 * A checked exception that carries only a message and adds no fields of its own.
 */
package com.elvenor.advlib.__remote__.framework.DownloadManUtils.throwable;

public class DownloadManException extends Exception {
    public DownloadManException(String message) {
        super(message);
    }
}
