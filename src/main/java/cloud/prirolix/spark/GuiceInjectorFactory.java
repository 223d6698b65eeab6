/*
 * Holds one Guice injector, created with no modules when the class loads, and hands that same
 * injector to every caller.
 */
package cloud.prirolix.spark;

import com.google.inject.Guice;
import com.google.inject.Injector;

/**
 * The agent's one Guice injector.
 */
public class GuiceInjectorFactory {

    private static final Injector INJECTOR = Guice.createInjector();

    public static Injector getInjector() {
        return INJECTOR;
    }
}
