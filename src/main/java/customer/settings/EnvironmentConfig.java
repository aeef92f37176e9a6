package customer.settings;

import com.squareup.otto.ThreadEnforcer;

/** Thread rule of the application's event bus: events are posted from worker threads too (chat, push). */
public final class EnvironmentConfig {
    public static final ThreadEnforcer defaultEnvironment = ThreadEnforcer.ANY;

    private EnvironmentConfig() {
    }
}
