// A small stand-in for the maker's library com.torronix.obfuscation, which is not available. It holds only the
// members the artifact cache CLI calls.
package com.torronix.obfuscation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a record whose class and component names must stay as written, because they are bound to JSON by name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface KeepRecord {
}
