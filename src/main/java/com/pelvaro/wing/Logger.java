package com.pelvaro.wing;

/**
 * The diagnostic logger that a static environment adaptor hands to the framework. The
 * application supplies it.
 */
public interface Logger {
}
