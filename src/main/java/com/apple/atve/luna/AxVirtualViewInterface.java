/*
 * Declares no members; Native.registerAXVirtualViews takes it as its parameter type.
 */
package com.apple.atve.luna;

public interface AxVirtualViewInterface {

}
