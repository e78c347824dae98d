package launcher;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner with a sandbox that leaves org.apache.http.* to httpclient (android-all's
 * own few classes of that package break httpclient 4.5) and the app service stand-in to the JVM,
 * so that one service serves every test.
 */
public class HttpRobolectricTestRunner extends RobolectricTestRunner {

    public HttpRobolectricTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("appservice.")
                // Sandboxes are cached by a configuration equality that ignores packagesToNotAcquire
                // but not classesToNotAcquire: this entry keeps this runner's sandbox its own.
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .build();
    }
}
