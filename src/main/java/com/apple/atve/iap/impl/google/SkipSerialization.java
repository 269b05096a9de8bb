package com.apple.atve.iap.impl.google;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**This annotation tells GSON to ignore the serialization of a field.*/
@Retention(RetentionPolicy.RUNTIME)
public @interface SkipSerialization {
}
