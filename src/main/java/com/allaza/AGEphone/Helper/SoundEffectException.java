/*
 * Unchecked exception with no message, for a sound effect that cannot be played.
 */
package com.allaza.AGEphone.Helper;

/**
 * Thrown when a sound effect cannot be played.
 */
public class SoundEffectException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SoundEffectException() {
        super();
    }
}
