/*
 * Hands JUnit the bundle-loaded copy of each test class, so its tests run against classes resolved
 * inside Equinox.
 */
package com.bea.workshop.common.util.osgitest;

import org.junit.runners.BlockJUnit4ClassRunner;

/** {@code @RunWith(OsgiRunner.class)}: runs the same-named class as loaded by the bundle under test inside Equinox. */
public class OsgiRunner extends BlockJUnit4ClassRunner {
  public OsgiRunner(Class<?> testClass) throws Exception {
    super(Equinox.load(testClass.getName()));
  }
}
