/*
 * Declares no members; Native.mediaRegisterVideo takes it alongside a Surface.
 */
package com.apple.atve.luna;

public interface MediaRenderInterface {

}
