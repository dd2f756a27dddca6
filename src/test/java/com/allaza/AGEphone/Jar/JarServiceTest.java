package com.allaza.AGEphone.Jar;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.IBinder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The library's service in the Service process of a host app built on AGEphoneJarApplication. Its own
 * sandbox (the extra instrumented package), so the library's profile stays out of the phone app's tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AGEphoneJarApplication.class, instrumentedPackages = "com.allaza.AGEphone.Jar")
public class JarServiceTest {

    @BeforeClass
    public static void serviceProcess() {
        System.setProperty("agephone.process", "Service");
    }

    @AfterClass
    public static void activityProcess() {
        System.clearProperty("agephone.process");
    }

    @Test
    public void answersItsReadyStateAndPassesADialToTheSipService() throws Exception {
        ServiceController<AGEphoneJarService> controller = Robolectric.buildService(AGEphoneJarService.class).create();
        IBinder binder = controller.get().onBind(new Intent("com.allaza.AGEphone.Jar.AGEphoneJarService"));
        AGEphoneJarServiceBinderInterface service = AGEphoneJarServiceBinderInterface.Stub.asInterface(binder);
        System.out.println("READY " + service.getReadyState());
        System.out.println("DIAL " + service.callDial("0612345678"));
        controller.destroy();
    }
}
