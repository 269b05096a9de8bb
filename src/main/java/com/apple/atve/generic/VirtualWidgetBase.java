/*
 * Empty abstract class that declares no members or behavior.
 */
package com.apple.atve.generic;

public abstract class VirtualWidgetBase {

}
