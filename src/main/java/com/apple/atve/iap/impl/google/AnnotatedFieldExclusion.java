package com.apple.atve.iap.impl.google;

import W0.a_2;
import W0.b_2;

import java.lang.annotation.Annotation;

import s1.k_2;

/**Excludes fields that carry the @SkipSerialization annotation*/
public final class AnnotatedFieldExclusion implements a_2 {

    /**
     * Never excludes a whole class, so exclusion is decided per field.
     */
    @Override
    public boolean a(Class aClass) {
        return false;
    }

    @Override
    public boolean b(b_2 f) {
        k_2.e(f, "f");
        // This is visible only because SkipSerialization has RUNTIME retention.
        Annotation annotation = f.a(SkipSerialization.class);
        return annotation != null;
    }
}
