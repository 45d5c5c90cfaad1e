package com.elvenor.advlib.__remote__.core.snack;

import java.lang.annotation.Documented;

/**
 * Describes what a field is for.
 */
@Documented
public @interface BeanField {
    String description();
}
