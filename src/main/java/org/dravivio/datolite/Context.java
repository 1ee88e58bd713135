package org.dravivio.datolite;

import com.typesafe.config.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the application's config and the hooks run when it shuts down.
 */
public class Context {

    private final Config config;

    // hooks may be registered from several threads
    private final List<Runnable> shutdownHooks = new CopyOnWriteArrayList<>();

    public Context(Config config) {
        this.config = config;
    }

    public Config config() {
        return config;
    }

    public void onShutdown(Runnable hook) {
        shutdownHooks.add(hook);
    }

    public void shutdown() {
        shutdownHooks.forEach(Runnable::run);
    }

}
