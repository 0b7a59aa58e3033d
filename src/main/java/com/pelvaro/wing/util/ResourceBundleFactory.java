package com.pelvaro.wing.util;

/**
 * Makes the resource bundles of one module. The application supplies it through its static
 * environment adaptor.
 */
public interface ResourceBundleFactory {
}
