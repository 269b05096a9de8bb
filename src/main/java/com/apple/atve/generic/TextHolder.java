package com.apple.atve.generic;

/**
 * What a virtual widget says: the spoken text first, then the footer and the value, each "" when
 * absent.
 */
class TextHolder {
    String spoken = "";
    String footer = "";
    String value = "";

    @Override
    public String toString() {
        return "[" + spoken + "|" + footer + "|" + value + "]";
    }
}
