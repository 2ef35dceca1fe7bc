/*
 * Exercises ValidatorUtil against the org.eclipse.wst.validation preferences. The global on/off
 * switch is disableAll in instance scope. A per-project disable sets override in project scope and
 * stores the validators still enabled in the build and manual lists. Three further cases are
 * covered: an unknown validator name, a closed project, and projectsCanOverride set to false in
 * instance scope, which must turn per-project disabling into a no-op.
 */
package com.bea.workshop.common.util.wtp;

import static org.junit.Assert.*;

import com.bea.workshop.common.util.Projects;
import com.bea.workshop.common.util.osgitest.OsgiRunner;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Runs on the validation settings of the WTP stand-in (preference node org.eclipse.wst.validation). */
@RunWith(OsgiRunner.class)
public class ValidatorUtilTest {

  private static final String WSDL = ValidatorUtil.WSDL_VALIDATOR_UNIQUE_NAME;
  private static final String EJB = ValidatorUtil.EJB_VALIDATOR_UNIQUE_NAME;

  private static IEclipsePreferences settings(IProject project) {
    return new ProjectScope(project).getNode("org.eclipse.wst.validation");
  }

  @Test
  public void allValidationIsSwitchedOffAndOn() throws Exception {
    IEclipsePreferences global = InstanceScope.INSTANCE.getNode("org.eclipse.wst.validation");
    ValidatorUtil.disableValidation();
    assertTrue(global.getBoolean("disableAll", false));
    ValidatorUtil.enableValidation();
    assertFalse(global.getBoolean("disableAll", true));
  }

  @Test
  public void namedValidatorsAreDisabledPerProject() throws Exception {
    IProject p = Projects.project("validated");
    assertTrue(ValidatorUtil.isValidatorEnabled(p, WSDL));
    // An unknown name must leave the project node untouched, so not even override is written.
    ValidatorUtil.disableValidation(p, "no.such.validator");
    assertNull(settings(p).get("override", null));

    ValidatorUtil.disableValidation(p, EJB);
    assertFalse(ValidatorUtil.isValidatorEnabled(p, EJB));
    assertTrue(ValidatorUtil.isValidatorEnabled(p, WSDL));
    assertTrue(settings(p).getBoolean("override", false));
    // The lists hold the validators still enabled, each followed by a semicolon. After EJB is
    // dropped, only the WSDL entry remains in both lists.
    assertEquals(WSDL + ";", settings(p).get("build", null));
    assertEquals(WSDL + ";", settings(p).get("manual", null));
    ValidatorUtil.disableValidation(p, WSDL);  // starts from the project's own lists now
    assertFalse(ValidatorUtil.isValidatorEnabled(p, WSDL));
    assertFalse(ValidatorUtil.isValidatorEnabled(p, EJB));

    // With the project closed, the query must still answer without throwing, and the disable call
    // that follows must not throw either.
    p.close(null);
    assertFalse(ValidatorUtil.isValidatorEnabled(p, WSDL));
    ValidatorUtil.disableValidation(p, WSDL);  // logged, nothing else
  }

  @Test
  public void nothingIsStoredWhenProjectsMayNotOverride() throws Exception {
    IProject p = Projects.project("notoverriding");
    IEclipsePreferences global = InstanceScope.INSTANCE.getNode("org.eclipse.wst.validation");
    global.putBoolean("projectsCanOverride", false);
    try {
      ValidatorUtil.disableValidation(p, EJB);
      assertNull(settings(p).get("override", null));
      assertTrue(ValidatorUtil.isValidatorEnabled(p, EJB));
    } finally {
      // The flag lives in the shared instance scope, so it is removed in finally to keep it out of
      // the other tests whatever the asserts do.
      global.remove("projectsCanOverride");
    }
  }
}
