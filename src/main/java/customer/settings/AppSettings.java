package customer.settings;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The application's event bus (Square Otto). Handlers are marked with
 * {@link com.squareup.otto.Subscribe}. The short names the code calls are the Bus methods:
 * a = register, b = unregister, c / handleNameValue / navigate = post.
 */
public class AppSettings extends Bus {

    public AppSettings() {
        this(EnvironmentConfig.defaultEnvironment);
    }

    public AppSettings(ThreadEnforcer enforcer) {
        super(enforcer);
    }

    public void a(Object object) {
        register(object);
    }

    public void b(Object object) {
        unregister(object);
    }

    public void c(Object event) {
        post(event);
    }

    public void handleNameValue(Object event) {
        post(event);
    }

    public void navigate(Object event) {
        post(event);
    }
}
