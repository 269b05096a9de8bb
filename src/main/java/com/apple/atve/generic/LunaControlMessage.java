/*
 * Empty abstract base type for control messages.
 */
package com.apple.atve.generic;

public abstract class LunaControlMessage {}
