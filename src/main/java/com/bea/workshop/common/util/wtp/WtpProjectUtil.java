package com.bea.workshop.common.util.wtp;

import com.bea.workshop.common.util.internal.CommonUtilPlugin;
import com.bea.workshop.common.util.jdt.JavaProjectUtil;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.common.util.resources.IProjectFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jst.j2ee.project.facet.EARFacetUtils;
import org.eclipse.jst.j2ee.web.project.facet.WebFacetUtils;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.internal.operation.CreateReferenceComponentsDataModelProvider;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;
import org.eclipse.wst.common.frameworks.datamodel.DataModelFactory;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * Miscellaneous utilities for working with WTP Projects.
 * 
 */
public class WtpProjectUtil extends JavaProjectUtil {

    /**
     * Path String for the dynamic web project WEB-INF/lib directory.
     */
    public static final String WEB_INF_LIB_PATH_STR = "/WEB-INF/lib";
    
    /**
     * {@link IPath} for the dynamic web project WEB-INF/lib directory.
     */
    public static final IPath WEB_INF_LIB_PATH = new Path(WEB_INF_LIB_PATH_STR);

    /**
     * Determine if the given project contains a <code>jst.web</code> facet,
     * which would make it a "dynamic web project" in webtools terms.
     * 
     * @return true if the given project is a "dynamic web project". False
     *         otherwise.
     */
    public static boolean isDynamicWebProject(IProject project) {
        return hasProjectFacet(project, WebFacetUtils.WEB_FACET);
    }

    /**
     * Determine if the given project contains a <code>jst.ear</code> facet.
     * 
     * @return true if the given project includes an ear facet, false otherwise
     */
    public static boolean isEarProject(IProject project) {
        return hasProjectFacet(project, EARFacetUtils.EAR_FACET);
    }

    /**
     * Determine if the given project contains a <code>jst.utility</code>
     * facet.
     * 
     * @return true if the given project includes a utility facet, false
     *         otherwise
     */
    public static boolean isUtilityProject(IProject project) {
        IProjectFacet facet = ProjectFacetsManager.getProjectFacet("jst.utility"); //$NON-NLS-1$
        return hasProjectFacet(project, facet);
    }

    /**
     * Determine if the given project contains an <code>jst.ejb</code> facet.
     * 
     * @return true if the given project includes an ejb facet, false otherwise
     */
    public static boolean isEJBProject(IProject project) {
        IProjectFacet facet = ProjectFacetsManager.getProjectFacet("jst.ejb"); //$NON-NLS-1$
        return hasProjectFacet(project, facet);
    }

    /**
     * Determine if the given project contains the specified
     * <code>IProjectFacet</code>.
     * 
     * @param project
     *            The project to be tested
     * @param facet
     *            The facet the project is required to contain
     * 
     * @return true if the given project contains the given facet, false
     *         otherwise
     */
    public static boolean hasProjectFacet(IProject project, IProjectFacet facet) {
        try {
            // create() returning null means the project has no facets, which counts as "no facet".
            // A CoreException is logged and also gives false.
            IFacetedProject fproj = ProjectFacetsManager.create(project);
            if (fproj == null) {
                return false;
            }
            return fproj.hasProjectFacet(facet);
        } catch (CoreException e) {
            LoggingService.logException("com.bea.workshop.common.util", e); //$NON-NLS-1$
        }
        return false;
    }

    /**
     * Returns a list of <code>IProject</code>s which are EarProjects based on
     * the <code>EARFacetUtils.EAR_FACET</code> facet.
     * 
     * @return Returns an empty list if no <code>IProject</code>s found.
     */
    public static final List<IProject> findEarProjects() {
        List<IProject> result = new ArrayList<IProject>();
        IWorkspace ws = ResourcesPlugin.getWorkspace();
        // Every project in the workspace is tested, including closed ones. For each,
        // hasProjectFacet decides, and its errors show up as false.
        for (IProject proj : ws.getRoot().getProjects()) {
            if (isEarProject(proj)) {
                result.add(proj);
            }
        }
        return result;
    }

    /**
     * Returns every workspace project that has the jst.web facet. The list is empty if there are
     * none.
     */
    public static final List<IProject> findDynamicWebProjects() {
        List<IProject> result = new ArrayList<IProject>();
        IWorkspace ws = ResourcesPlugin.getWorkspace();
        for (IProject proj : ws.getRoot().getProjects()) {
            if (isDynamicWebProject(proj)) {
                result.add(proj);
            }
        }
        return result;
    }

    /**
     * Returns an <code>IProjectFilter</code> that only "checks" for EAR
     * projects.
     * 
     * @return A project filter based on the EAR project facet.
     */
    public static IProjectFilter createEarProjectFilter() {
        IProjectFilter filter = new IProjectFilter() {

            public boolean check(IProject project) {
                return WtpProjectUtil.isEarProject(project);
            }
        };
        return filter;
    }

    /**
     * Returns an <code>IProjectFilter</code> that only "checks" for dynamic
     * web projects.
     * 
     * @return A project filter based on the dynamic web project facets.
     */
    public static IProjectFilter createDynamicWebProjectFilter() {
        IProjectFilter filter = new IProjectFilter() {

            public boolean check(IProject project) {
                return WtpProjectUtil.isDynamicWebProject(project);
            }
        };
        return filter;
    }

    /**
     * Returns a read only set of EAR projects IProjects that reference the
     * passed in IProject.
     * 
     * @param project
     * @return Set of IProjects or an empty set.
     */
    public static final Set<IProject> findReferencingEarProjects(IProject project) {
        Set<IProject> referencing = new HashSet<IProject>();

        // Each EAR's reference set includes the direct references of its web projects. So an EAR
        // is returned when it reaches the project directly or through one of its web modules.
        for (IProject ear : findEarProjects()) {
            Set<IProject> allRefs = findProjectsReferencedByEar(ear);
            if (allRefs.contains(project)) {
                referencing.add(ear);
            }
        }

        return Collections.unmodifiableSet(referencing);
    }

    /**
     * Returns a read only set of all <code>IProject</code>s that are
     * "referenced" by the specified ear project. References that are
     * themselves DWPs have their own direct references included as well.
     * 
     * @param earProject
     * @return the set of all references
     */
    public static final Set<IProject> findProjectsReferencedByEar(IProject earProject) {
        Set<IProject> result = new HashSet<IProject>();

        // Only one level of nesting is followed. References of a web project are added, but their
        // own references are not.
        for (IProject refpj : findReferencedProjects(earProject)) {
            // add the reference into the return value, but also check if it
            // is maybe a DWP which has references itself, if that's the case
            // then add the references of that DWP as well to catch these
            // nested references
            result.add(refpj);
            // result is a HashSet, so a project that is reached both directly and through a web
            // module appears once.
            if (isDynamicWebProject(refpj)) {
                result.addAll(findReferencedProjects(refpj));
            }
        }

        return Collections.unmodifiableSet(result);
    }

    /**
     * Returns a read only set of <code>IProject</code> that are referenced by
     * the specified DWP. This method will discover only the direct references.
     * 
     * @param webProject
     * @return set
     */
    public static final Set<IProject> findProjectsReferencedByWebApp(IProject webProject) {
        // No filter on the runtime path is applied, so both WEB-INF/lib and other references are
        // returned.
        return findReferencedProjects(webProject);
    }

    /**
     * Returns a read only set of <code>IProject</code> that are referenced by
     * the specified DWP. This method will discover only the direct references.
     * References can be filtered by their type.
     * 
     * @param webProject
     * @param includeExternalRefs
     *            if true, 'external' (non-WEB-INF/lib) references will be
     *            included
     * @param includeWebInfLibRefs
     *            if true, WEB-INF/lib references will be included
     * @return set
     */
    public static final Set<IProject> findProjectsReferencedByWebApp(IProject webProject, final boolean includeExternalRefs,
            final boolean includeWebInfLibRefs) {

        // super.check runs first, so a reference without a project is dropped before its runtime
        // path is examined. If both flags are false the result is always empty. If both are true
        // it matches the one-argument overload.
        IVirtualReferenceFilter filter = new ValidProjectReferenceFilter() {

            @Override
            public boolean check(IVirtualReference ref) {
                boolean res = super.check(ref);
                if (res) {
                    boolean isWebInfLibRef = isWebInfLibReference(ref);
                    res = ((includeExternalRefs && !isWebInfLibRef) || (includeWebInfLibRefs && isWebInfLibRef));
                }
                return res;
            }
        };

        return findReferencedProjects(webProject, filter);
    }

    /**
     * Returns a read only set of <code>IProject</code> that are referenced by
     * the specified PROJECT.
     * 
     * @param project
     * @return set
     */
    public static final Set<IProject> findReferencedProjects(IProject project) {
        return findReferencedProjects(project, new ValidProjectReferenceFilter());
    }

    /**
     * The predicate that decides which virtual references count as project references.
     */
    private static interface IVirtualReferenceFilter {

        public boolean check(IVirtualReference ref);
    }

    private static class ValidProjectReferenceFilter implements IVirtualReferenceFilter {

        public boolean check(IVirtualReference ref) {
            IVirtualComponent comp = ref.getReferencedComponent();
            // References whose component has no project are rejected, so findReferencedProjects
            // never adds null to its result.
            return comp != null && comp.getProject() != null;
        }
    }

    private static final Set<IProject> findReferencedProjects(IProject project, IVirtualReferenceFilter filter) {
        Set<IProject> result = new HashSet<IProject>();
        // The filter has already made sure getReferencedComponent().getProject() is non-null for
        // each reference that gets added.
        IVirtualComponent component = ComponentCore.createComponent(project);

        for (IVirtualReference ref : component.getReferences()) {
            if (filter.check(ref)) {
                result.add(ref.getReferencedComponent().getProject());
            }
        }

        return Collections.unmodifiableSet(result);
    }

    /**
     * Adds the specified Java project to the specified EAR.
     * 
     * @param earProject
     * @param moduleProject
     * @throws CoreException
     */
    public static void addProjectToEar(IProject earProject, IProject moduleProject) throws CoreException {
        try {
            // ExecutionException is wrapped so this method only throws CoreException.
            J2EEProjectDependencyUtil.addEARDependency(earProject, moduleProject, null);
        } catch (ExecutionException e) {
            throw new CoreException(CommonUtilPlugin.createErrorStatus(e));
        }
    }

    /**
     * Adds the specified Java project to the specified DWP as a util jar in
     * WEB-INF/lib
     * 
     * @param webProject
     * @param utilProject
     * @throws CoreException
     */
    public static void addProjectToWebApp(IProject webProject, IProject utilProject) throws CoreException {
        IVirtualComponent webComponent = ComponentCore.createComponent(webProject);
        IVirtualComponent utilComponent = ComponentCore.createComponent(utilProject);

        IDataModel refdm = DataModelFactory
                .createDataModel(new CreateReferenceComponentsDataModelProvider());
        // The model's own target list is taken, the util component is appended to it, and the list
        // is set back on the model.
        List targetCompList = (List) refdm
                .getProperty("ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT"); //$NON-NLS-1$
        targetCompList.add(utilComponent);
        refdm.setProperty("ICreateReferenceComponentsDataModelProperties.SOURCE_COMPONENT", webComponent); //$NON-NLS-1$
        refdm.setProperty("ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT", targetCompList); //$NON-NLS-1$
        // This deploy path is the one isWebInfLibReference compares against. Projects added here
        // are therefore reported when includeWebInfLibRefs is true.
        refdm.setProperty("ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT_DEPLOY_PATH", //$NON-NLS-1$
                WEB_INF_LIB_PATH_STR);
        try {
            // The operation runs with no progress monitor and no adapter for UI information.
            refdm.getDefaultOperation().execute(null, null);
        } catch (ExecutionException e) {
            throw new CoreException(CommonUtilPlugin.createErrorStatus(e));
        }
    }

    /**
     * Is this component reference a WEB-INF/lib reference?
     * 
     * @param ref
     * @return true if the specified reference is a WEB-INF/lib reference.
     */
    private static boolean isWebInfLibReference(IVirtualReference ref) {
        // This is an exact path comparison. A reference deployed anywhere other than /WEB-INF/lib
        // itself, including a subfolder, counts as an external reference.
        return ref.getRuntimePath().equals(WEB_INF_LIB_PATH);
    }
}
