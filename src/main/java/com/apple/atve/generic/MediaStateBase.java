/*
 * Empty abstract base with only a no-argument constructor for subclasses.
 */
package com.apple.atve.generic;

public abstract class MediaStateBase {
    public MediaStateBase() {
    }
}
