package org.checkerframework.framework.qual;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The default, invisible qualifier of the purity type hierarchy.
 */
@SubtypeOf({})
@Documented
@Retention(RetentionPolicy.SOURCE)
@DefaultQualifierInHierarchy
@InvisibleQualifier
public @interface PurityUnqualified {
}
