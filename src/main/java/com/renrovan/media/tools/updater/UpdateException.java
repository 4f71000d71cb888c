package com.renrovan.media.tools.updater;

/**
 * A failed update check; the code says why (3: the server sent nothing).
 */
public class UpdateException extends Exception {

    private static final long serialVersionUID = 6374950386426870153L;

    public UpdateException(int code) {
        super("Update check failed, code " + code);
    }
}
