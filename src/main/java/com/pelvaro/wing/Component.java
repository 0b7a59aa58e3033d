/*
 * Lets a framework part describe itself by description, major and minor version, revision and
 * vendor, and lists the child components it holds.
 */
package com.pelvaro.wing;

/**
 * A part of the framework that describes itself: what it is, its version, its vendor and the
 * components it holds.
 */
public interface Component {

	public String getComponentDescription();

	public int getComponentVersionMajor();

	public int getComponentVersionMinor();

	public long getComponentRevision();

	public String getComponentVendor();

	public Component [] getChildComponents();

}
