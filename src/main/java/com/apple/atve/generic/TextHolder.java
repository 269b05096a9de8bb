package com.apple.atve.generic;

/**
 * What a virtual widget says: the spoken text first, then the footer and the value, each "" when
 * absent.
 */
class TextHolder {
    String first = "";
    String second = "";
    String third = "";

    @Override
    public String toString() {
        return "[" + first + "|" + second + "|" + third + "]";
    }
}
