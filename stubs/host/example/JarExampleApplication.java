/*
 * Example, not part of the app: the Application of an app that embeds the phone as a library (the Jar
 * package) subclasses AGEphoneJarApplication. JarExampleActivity is its activity.
 */
package example;

import com.allaza.AGEphone.Jar.AGEphoneJarApplication;

public class JarExampleApplication extends AGEphoneJarApplication {
}
