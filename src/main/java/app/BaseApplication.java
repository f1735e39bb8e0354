/*
 * Keeps a process-wide reference to the running application object and runs two overridable setup
 * hooks once that object is created.
 */
package app;

import android.app.Application;

public abstract class BaseApplication extends Application {

    private volatile static BaseApplication instance;

    public static <T extends BaseApplication> T getInstance(Class<T> c) {
        return c.cast(instance);
    }

    //
    // Application override methods
    //

    @Override
    public void onCreate() {
        super.onCreate();
        // This is assigned before the hooks run, so getInstance already works inside them. Before
        // onCreate it returns null.
        instance = this;

        initLibraries();
        initServices();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    //
    // Initialize methods
    //

    protected void initLibraries() {
        /* nop */
    }

    protected void initServices() {
        /* nop */
    }

}
