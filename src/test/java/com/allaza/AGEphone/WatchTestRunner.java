/*
 * Robolectric runner whose build-system properties come from a classpath resource, so the tests
 * that run with it get the manifest and resources that resource names.
 */
package com.allaza.AGEphone;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Runs a test in the watch app: its manifest and resource package (target/wear.ap_, written by
 * build/resources.sh) instead of the phone's.
 */
public class WatchTestRunner extends RobolectricTestRunner {

    public WatchTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        // The properties come from a fixed classpath resource instead of the runner's usual
        // source. A missing resource gives a null stream, and `load(null)` throws a
        // NullPointerException rather than reaching the catch below.
        try (InputStream in = WatchTestRunner.class.getResourceAsStream("/com/android/tools/wear_test_config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }
}
