/*
 * Runs a short demonstration inside the running platform: it creates a Java project, adds the Java
 * builder, prints whether the builder is present, the project reference graph and the classpath
 * string, logs one message through the plug-in, then runs an external echo process and prints its
 * exit value and trimmed output.
 */
package com.bea.workshop.common.util;

import com.bea.workshop.common.util.internal.CommonUtilPlugin;
import com.bea.workshop.common.util.jdt.ClasspathUtil;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.common.util.system.ExecHelper;
import com.bea.workshop.common.util.system.RuntimeResponse;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;

/**
 * The example client of the README's run command: started inside the host, it calls a few of the plug-in's jobs on
 * a Java project it creates and prints what they return.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    IJavaProject jp = Projects.javaProject("example");
    IProject project = jp.getProject();
    ProjectUtil.addBuilder(project, "org.eclipse.jdt.core.javabuilder");
    System.out.println("Java builder added: " + ProjectUtil.hasBuilder(project, "org.eclipse.jdt.core.javabuilder"));
    System.out.println("project reference graph: " + ProjectUtil.getProjectReferenceGraph());
    System.out.println("classpath: " + ClasspathUtil.createClasspathString(ClasspathUtil.createClasspath(jp)));
    LoggingService.logInfo(CommonUtilPlugin.getPlugin(), "example logged through LoggingService");
    RuntimeResponse echo = ExecHelper.async(new String[] {"echo", "hello from a process"}, null, "echo");
    // The exit value and output are read only after join returns.
    echo.join();
    System.out.println("echo exit " + echo.getExitVal() + ": " + echo.getStdout().trim());
  }
}
