/*
 * Response holder exposing one read-only saved flag, false until populated.
 */
package com.evlavo.rdhome;

public class CheckSavedResponse {
    private boolean saved;

    public boolean isSaved() {
        return saved;
    }
}
