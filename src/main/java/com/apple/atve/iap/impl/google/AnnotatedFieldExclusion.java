/*
 * A Gson exclusion strategy that omits every field carrying SkipSerialization, which reflection
 * can see because that annotation has runtime retention, and never omits a whole class.
 */
package com.apple.atve.iap.impl.google;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.annotation.Annotation;

import kotlin.jvm.internal.Intrinsics;

/**Excludes fields that carry the @SkipSerialization annotation*/
public final class AnnotatedFieldExclusion implements ExclusionStrategy {

    @Override
    public boolean shouldSkipClass(Class aClass) {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        Intrinsics.checkNotNullParameter(f, "f");
        Annotation annotation = f.getAnnotation(SkipSerialization.class);
        return annotation != null;
    }
}
