/*
 * Base class that fetches the system service named by getServiceName when a subclass is
 * constructed.
 */
package co.talnotec.service;

import app.util.AppHolder;

public abstract class LazyService<T> {
    protected final T service = AppHolder.getSystemService(getServiceName());

    public abstract String getServiceName();
}
