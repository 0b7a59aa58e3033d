/*
 * Supplies the framework's application-wide environment: configuration values by key, readable and
 * writable application attributes, and a module's resource streams, path listings and bundle
 * factory. It also gives a diagnostic logger and a system locale that can be overridden. Resource
 * lookups take a module name and are scoped to that module.
 */
package com.pelvaro.wing;

import com.pelvaro.wing.util.ResourceBundleFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Gives the framework its application-wide environment: configuration values, application
 * attributes, a module's resources and the system locale.
 */
public interface StaticEnvironmentAdaptor extends Component {

	public String getConfigurationValue(String key);

	public Object getApplicationAttribute(String key);

	public void setApplicationAttribute(String key, Object value);

	public InputStream getResourceStream(String moduleName, String resourceName) throws IOException;

	public String [] listResourcePath(String moduleName, String resourcePath);

	public ResourceBundleFactory getResourceBundleFactory(String moduleName);

	public Logger getDiagnosticLogger();

	public Locale getSystemLocale();

	public void overrideSystemLocale(Locale newDefault);

}
