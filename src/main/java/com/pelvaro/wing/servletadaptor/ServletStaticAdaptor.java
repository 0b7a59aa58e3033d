/*
 * Adapts a servlet context to the static environment interface: configuration values come from
 * context init parameters, application attributes from context attributes, and module resources
 * are looked up under a per-module root path that is itself read from configuration. Subclasses
 * must supply the resource bundle factory and the diagnostic logger. The system locale starts as
 * the JVM default and can be overridden per instance.
 */
package com.pelvaro.wing.servletadaptor;

import com.pelvaro.wing.Component;
import com.pelvaro.wing.Logger;
import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.util.ResourceBundleFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.servlet.ServletContext;

/**
 * Class that represents a static Environment Adaptor for a Web application accessed via
 * a Java Servlet environment.
 */

public abstract class ServletStaticAdaptor implements StaticEnvironmentAdaptor {
  
  public static final String DESCRIPTION = "Java Servlet Static Environment Adaptor";
  
  /*------------------------------------------------------------------*/
  protected ServletContext context = null;
  /**
   * Held per instance rather than read from Locale.getDefault() on each call, so an override
   * affects only this adaptor.
   */
  private Locale locale = null;
  
  public ServletStaticAdaptor(ServletContext context) {
    super();
    // Intialise this instance.
    this.locale = Locale.getDefault();
    
    if(context == null) {
      throw new IllegalArgumentException("Servlet context must be non-null");
    }
    
    this.context = context;
    
  }
  
  /*------------------------------------------------------------------*/
  
  public String getComponentDescription() {
    return ServletStaticAdaptor.DESCRIPTION;
  }
  
  public int getComponentVersionMajor() {
    return 3;
  }
  
  public int getComponentVersionMinor() {
    return 3;
  }
  
  public long getComponentRevision() {
    return 0;
  }
  
  public String getComponentVendor() {
    return "Citrix Systems Inc.";
  }
  
  public Component [] getChildComponents() {
    return new Component [0];
  }
  
  public String getConfigurationValue(String key) {
    return this.context.getInitParameter(key);
  }
  
  public Object getApplicationAttribute(String key) {
    return this.context.getAttribute(key);
  }
  
  public void setApplicationAttribute(String key, Object value) {
    this.context.setAttribute(key,value);
  }
  
  
  public InputStream getResourceStream(String moduleName, String resourceName)
  			throws IOException {
    // A module with no RESOURCE-ROOT entry has no resources, so this yields null rather than
    // throwing.
    String rootPath = getRootPath(moduleName);
    if (rootPath != null) {
      // The root never ends in "/", so resourceName is expected to start with one; for example,
      // root "/res" plus "/a.txt" gives "/res/a.txt".
      return this.context.getResourceAsStream(rootPath + resourceName);
    } else {
      return null;
    }
  }
  
  public String [] listResourcePath(String moduleName, String resourcePath) {
    String rootPath = getRootPath(moduleName);
    if(rootPath == null) {
      return new String [0];
    }
    // getResourcePaths returns null when no matching directory exists, which the branch below maps
    // to an empty array.
    Set resources = this.context.getResourcePaths(rootPath + resourcePath);
    if(resources == null) {
      return new String [0]; 
    } else {
      
      String [] result = new String [resources.size()];
      int counter = 0;
      Iterator results = resources.iterator();
      
      while(results.hasNext()) {
        // Strips the module root so returned paths are relative to it; with root "/res",
        // "/res/img/x.png" becomes "/img/x.png". Result order follows the Set's iterator.
        result[counter++] = ((String) results.next()).substring(rootPath.length());
      }
      
      return result;
    }
  }
  
  public abstract ResourceBundleFactory getResourceBundleFactory(String moduleName);
  
  public abstract Logger getDiagnosticLogger();
  
  public Locale getSystemLocale() {
    return this.locale;
  }
  
  public void overrideSystemLocale(Locale newDefault) {
    
    // Null resets to the JVM default as it is at the time of this call, not the value captured at
    // construction.
    if(newDefault == null) {
      this.locale = Locale.getDefault();
    } else {
      this.locale = newDefault;
    }
  }
  
  /*----------------------------------------------------------------------------------*/
  // Private Methods
  
  /**
   * Get the Resource Bundle path for the given Module. The bundle path is taken
   * from the configuration parameter "RESOURCE-ROOT:`moduleName`", with any
   * trailing "/" removed. Returns null if the parameter does not exist.
   */
  private String getRootPath(String moduleName) {
    String root = getConfigurationValue("RESOURCE-ROOT:"+moduleName);
    
    // Only one trailing slash is removed, so "/res//" becomes "/res/".
    if(root != null && root.endsWith("/")) {
      root = root.substring(0,root.length()-1);
    }
    return root;
  }
  
}
