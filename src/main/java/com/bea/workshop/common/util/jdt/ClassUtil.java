package com.bea.workshop.common.util.jdt;

import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.StringUtil;
import com.bea.workshop.common.util.internal.CommonUtilPlugin;
import com.bea.workshop.common.util.logging.LoggingService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * Static helpers for Java type-name strings, bean property naming and JDT type lookup within a
 * project.
 */
public final class ClassUtil {

    private static ResourceLoader _resourceLoader = new ResourceLoader(ClassUtil.class);

    public static final String ERROR_TYPE = _resourceLoader.resource("error");

    /**
     * Order matters: getPrimitiveWrapper pairs each entry with PRIMITIVE_WRAPPERS at the same
     * index, and "void" must stay last because it has no wrapper.
     */
    public static String[] PRIMITIVE_TYPES = { "int", //$NON-NLS-1$
        "double", //$NON-NLS-1$
        "long", //$NON-NLS-1$
        "short", //$NON-NLS-1$
        "byte", //$NON-NLS-1$
        "float", //$NON-NLS-1$
        "boolean", //$NON-NLS-1$
        "char", //$NON-NLS-1$
        "void" //$NON-NLS-1$      
    };

    /**
     * Index-aligned with PRIMITIVE_TYPES; one entry shorter because "void" has no wrapper.
     */
    public static String[] PRIMITIVE_WRAPPERS = { Integer.class.getName(),
        Double.class.getName(), Long.class.getName(), Short.class.getName(),
        Byte.class.getName(), Float.class.getName(), Boolean.class.getName(),
        Character.class.getName() };

    public static String[] SIMPLE_TYPES = { Integer.class.getName(), Double.class.getName(),
        Long.class.getName(), Short.class.getName(), Byte.class.getName(), Float.class.getName(),
        Boolean.class.getName(), Character.class.getName(), BigDecimal.class.getName(),
        BigInteger.class.getName(), String.class.getName(), Date.class.getName(),
        java.sql.Date.class.getName() };// sql.Date needed because of confusion
                                        // between
                                        // java.util.Date and java.sql.Date

    /**
     * A list of java interface types that can stand for multiple concrete
     * types. For example, a value of type java.util.Collection may be, among
     * others, a java.util.ArrayList.
     */
    public static final String[] AMBIGUOUS_TYPE_INTERFACES = { Collection.class.getName(),
        Iterator.class.getName(), Enumeration.class.getName() };

    public static final String SET_PREFIX = "set";

    public static final String GET_PREFIX = "get";

    public static final String IS_PREFIX = "is";// For properties of type
                                                // boolean

    public static final String BOOLEAN = "boolean"; //$NON-NLS-1$

    public static final String VOID = "void"; //$NON-NLS-1$

    /**
     * False whenever assertions are enabled for this class, so "assertionsOff || cond" then checks
     * cond alone; with assertions disabled none of these asserts run.
     */
    private final static boolean assertionsOff = !ClassUtil.class.desiredAssertionStatus();

    public static String getClassName(final String fullClassName) {
        if (fullClassName == null) {
            return null;
        }
        int cpos = fullClassName.lastIndexOf('>');
        if (cpos >= 0) {
            int bpos = fullClassName.indexOf('<');
            // Input must have a '<' before its last '>'; with assertions disabled a missing '<'
            // makes the substring call throw.
            assert (assertionsOff || bpos >= 0) : "no matching '<' for '>' in " + fullClassName;
            assert (assertionsOff || bpos < cpos) : "bad class syntax in " + fullClassName;
            // Each part is shortened on its own, each type argument too, and text after the last
            // '>' is kept, e.g. "java.util.Map<java.lang.String,java.util.List<java.lang.Integer>>[]"
            // gives "Map<String,List<Integer>>[]".
            final StringBuilder name = new StringBuilder(getClassName(fullClassName.substring(0, bpos)));
            char separator = '<';
            int depth = 0;
            int start = bpos + 1;
            for (int i = start; i <= cpos; i++) {
                final char c = fullClassName.charAt(i);
                if (i == cpos || (c == ',' && depth == 0)) {
                    name.append(separator).append(getClassName(fullClassName.substring(start, i)));
                    separator = ',';
                    start = i + 1;
                } else if (c == '<') {
                    depth++;
                } else if (c == '>') {
                    depth--;
                }
            }
            return name.append('>').append(fullClassName.substring(cpos + 1)).toString();
        }
        int dotpos = fullClassName.lastIndexOf('.');
        return (dotpos < 0) ? fullClassName : fullClassName.substring(dotpos + 1);
    }

    /**
     * Runtime names keep the '$' of nested classes, e.g. "a.Outer$Inner" gives "Outer$Inner"; ins
     * must not be null.
     */
    public static String getClassName(final Object ins) {
        return getClassName(ins.getClass().getName());
    }

    public static String getPackageName(final String fullClassName) {
        // The first dot only tests for a package; the cut is at the last dot, e.g. "java.util.Map"
        // gives "java.util". A null or dotless name gives null.
        final int ind = fullClassName != null ? fullClassName.indexOf(".") : -1;

        return ind >= 0 ? fullClassName.substring(0, fullClassName.lastIndexOf(".")) : null;
    }

    /**
     * className must not be null: a primitive check runs first, then indexOf.
     */
    public static boolean isFullyQualified(String className) {
        /*
         * Primitive types have no package, so they are always assumed to be
         * fully qualified.
         */
        if (isPrimitiveType(className)) {
            return true;
        } else {
            return className.indexOf(".") > -1;
        }
    }

    /**
     * Anything that isn't a simple type is a complex type.
     * 
     * @param type
     * @return true if the type is a complex type
     */
    public static boolean isComplexType(String type) {
        // Arrays, parameterized names and unknown names are all complex, since only exact list
        // entries count as simple, e.g. "int[]" is complex.
        return !isSimpleType(type);
    }

    /**
     * Exact matches only: primitives by keyword, everything else by fully qualified name, so
     * "java.lang.String" is simple but "String" is not.
     */
    public static boolean isSimpleType(String type) {
        assert (assertionsOff || type != null);
        for (int i = 0; i < PRIMITIVE_TYPES.length; i++) {
            if (PRIMITIVE_TYPES[i].equals(type)) {
                return true;
            }
        }
        for (int i = 0; i < SIMPLE_TYPES.length; i++) {
            if (SIMPLE_TYPES[i].equals(type)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPrimitiveType(String type) {
        assert (assertionsOff || type != null);
        for (int i = 0; i < PRIMITIVE_TYPES.length; i++) {
            if (PRIMITIVE_TYPES[i].equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only fully qualified wrapper names match; "Integer" alone returns false.
     */
    public static boolean isPrimitiveWrapper(String type) {
        assert (assertionsOff || type != null);
        for (int i = 0; i < PRIMITIVE_WRAPPERS.length; i++) {
            if (PRIMITIVE_WRAPPERS[i].equals(type)) {
                return true;
            }
        }
        return false;
    }

    public static String getPrimitiveWrapper(String type) {
        assert (assertionsOff || type != null);
        for (int i = 0; i < PRIMITIVE_TYPES.length; i++) {
            if (PRIMITIVE_TYPES[i].equals(type)) {
                // The void check also keeps the index in range, since PRIMITIVE_WRAPPERS has no
                // slot for "void".
                if (!PRIMITIVE_TYPES[i].equals(VOID)) { // void has no wrapper,
                    // so leave it as a null
                    return PRIMITIVE_WRAPPERS[i];
                }
            }
        }
        return null;// The argument isn't a primitive type
    }

    public static boolean isArrayType(String type) {
        // Only a trailing "[]" counts; a null type throws NullPointerException.
        return type.endsWith("[]"); //$NON-NLS-1$
    }

    /**
     * Strips off the type parameter information from a java type name.
     * 
     * @param typeName
     *            a java type name
     * @return the type name without type parameter info
     */
    public static String stripTypeParameters(String typeName) {
        assert (assertionsOff || typeName != null) : "Type name was null.";

        // Unbalanced names such as "Map<String" are returned unchanged. Everything from the first
        // '<' is dropped, including any array suffix: "List<String>[]" gives "List".
        if (hasMatchingTypeParameterBraces(typeName)) {
            // Strip off type param info, if any
            int index = typeName.indexOf('<');
            if (index > -1) {
                typeName = typeName.substring(0, index).trim();
            }
        }

        assert (assertionsOff || typeName != null) : "Returning null type.";
        return typeName;
    }

    public static boolean isAssignableFrom(
        String fullyQualifiedSubTypeName,
        String fullyQualifiedSuperTypeName,
        IProject project) {

        assert (assertionsOff || fullyQualifiedSubTypeName != null) : "Sub type name was null.";
        assert (assertionsOff || fullyQualifiedSuperTypeName != null) : "Super type name was null.";
        assert (assertionsOff || fullyQualifiedSubTypeName.indexOf('<') == -1) : "Subtype should have type parameter info stripped before calling this method: "
            + fullyQualifiedSubTypeName;
        assert (assertionsOff || fullyQualifiedSuperTypeName.indexOf('<') == -1) : "Supertype should have type parameter info stripped before calling this method: "
            + fullyQualifiedSuperTypeName;

        boolean isAssignableFrom = false;

        if (project != null) {
            IType subType = getType(fullyQualifiedSubTypeName, project);
            IType superType = getType(fullyQualifiedSuperTypeName, project);

            if (subType != null && superType != null) {

                ITypeHierarchy th;
                try {
                    th = subType.newSupertypeHierarchy(null);

                    assert (assertionsOff || th != null) : "Type hierarchy was null.";

                    isAssignableFrom = th.contains(superType);

                } catch (JavaModelException jme) {
                    LoggingService.logFatal(CommonUtilPlugin.getPlugin(), jme);
                }
            }
        }
        return isAssignableFrom;
    }

    /**
     * Converts inner class type notation to type notation as expected by Java
     * Core (e.g. transforms from Outer$Inner to Outer.Inner syntax).
     * 
     * @param fqInnerClassTypeName
     *            the fully qualified inner class type name
     * @return the type name with every '$' replaced by '.'
     */
    public static String $toDot(String fqInnerClassTypeName) {
        return fqInnerClassTypeName.replace('$', '.');
    }

    /**
     * Strips off the array dimension information (if any) from a java type
     * name.
     * 
     * @param typeName
     *            a java type name
     * @return the type name without array dimensions
     */
    public static String stripArrayDimensions(String typeName) {
        assert (assertionsOff || typeName != null) : "Type name was null.";

        if (hasMatchingArrayBrackets(typeName)) {
            // This also drops the type parameters: "List<String>[]" gives "List", "Foo[]" gives
            // "Foo". Names with unmatched brackets are returned unchanged.
            typeName = stripTypeParameters(typeName); // Have to call this first
            // so that the array dimension
            // brackets are exposed

            // Strip off array dimensions, if any
            int index = typeName.indexOf('[');
            if (index > -1) {
                typeName = typeName.substring(0, index).trim();
            }
        }

        assert (assertionsOff || typeName != null) : "Returning null type.";
        return typeName;
    }

    /**
     * Checks if the given type has <i>matching</i> array brackets. For example,
     * "Foo []" is a valid array type, but "Foo [[]" and "Foo []]" are not.
     * 
     * @param type
     * @return true if the type has no brackets or only matching empty bracket
     *         pairs
     */
    public static boolean hasMatchingArrayBrackets(String type) {
        // Example "int[][]": '[' at 3 and ']' at 4 are adjacent, the rest "[]" is checked the same
        // way, and the empty remainder ends the loop with true.
        int firstBracket = type.indexOf("[");
        int nextBracket = type.indexOf("]");

        if (firstBracket == -1 && nextBracket == -1) {
            return true;
        } else {

            String tempType = type;
            // Each pass must find "[]" as the very next brackets; any text left after the last
            // pair, e.g. "Foo[] x", fails because no '[' follows.
            while (tempType.length() > 0) {
                nextBracket = tempType.indexOf("]");
                // nextBracket could be the next empty bracket or inside an
                // inner array or type
                if (nextBracket < firstBracket || firstBracket == -1 || nextBracket != firstBracket
                    + 1) {
                    return false;
                } else {
                    tempType = tempType.substring(nextBracket + 1);
                    firstBracket = tempType.indexOf("[");
                }
            }
            return true;
        }
    }

    /**
     * Checks if the given type has <i>matching</i> braces for type parameters.
     * For example, "Foo <Bar<Baz<Zoo>>>" is a valid parameterized type, but,
     * for example, "Foo <Bar>>" is not.
     * 
     * @param type
     * @return true if every '>' has a preceding matching '<'
     */
    public static boolean hasMatchingTypeParameterBraces(String type) {
        assert (assertionsOff || type != null) : "Type was null.";

        char[] chars = type.toCharArray();
        int openCount = 0;
        int closeCount = 0;

        // Only counts are compared, so nesting is not checked beyond this: any prefix with more
        // '>' than '<' fails, e.g. the second '>' in "Foo<Bar>>".
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '<') {
                openCount++;
            }
            if (chars[i] == '>') {
                closeCount++;
            }
            if (closeCount > openCount) {
                return false;
            }
        }
        return openCount == closeCount;
    }

    /**
     * Returns an alternate getter name (e.g. "getWeird" instead of "isWeird"
     * for the boolean property).
     * 
     * @param rawPropertyName
     * @param type
     * @return _the non-standard (get) getter method name
     */
    public static String getAlternateGetterName(String rawPropertyName, String type) {
        if (BOOLEAN.equals(type)) {
            return GET_PREFIX + encodePropertyName(rawPropertyName);
        }
        // When assertions are enabled assertionsOff is false, so a non-boolean type throws
        // AssertionError here; otherwise null is returned.
        assert (assertionsOff) : "Alternate getter names are only applicable for boolean properties.";
        return null;
    }

    /**
     * @param rawPropertyName
     * @param type
     * @return _the get/is method name
     */
    public static String getGetterName(String rawPropertyName, String type) {
        // Only primitive "boolean" gets the "is" prefix, e.g. ("enabled", "boolean") gives
        // "isEnabled"; "java.lang.Boolean" gets "get".
        if (BOOLEAN.equals(type)) {
            return IS_PREFIX + encodePropertyName(rawPropertyName);
        }
        return GET_PREFIX + encodePropertyName(rawPropertyName);
    }

    /**
     * Creates the set method name
     * 
     * @param propName
     * @return set method name
     */
    public static String getSetterName(String propName) {
        return SET_PREFIX + encodePropertyName(propName);
    }

    /**
     * Encodes a property name so that it can be used in a method call
     * 
     * @param rawName
     * @return the encoded name
     */
    public static String encodePropertyName(String rawName) {
        String encoded = rawName;
        // One-character names are always capitalized, e.g. "x" gives "X".
        if (rawName.length() < 2) {
            encoded = StringUtil.capitalizeFirstLetter(rawName);
        } else {
            char[] chars = rawName.toCharArray();
            if (chars[0] == '_') {
                encoded = rawName; // _foo -> _foo
            } else if (Character.isUpperCase(chars[0])
                && (Character.isLowerCase(chars[1]) || Character.isDigit(chars[1]))) {
                // The underscore keeps a name that already starts uppercase apart from its
                // lowercase form: "foo" gives "Foo", but "Bar" gives "_Bar".
                encoded = '_' + rawName; // Bar -> _Bar
            } else if (Character.isLowerCase(chars[0])
                && (Character.isLowerCase(chars[1]) || Character.isDigit(chars[1]))) {
                encoded = StringUtil.capitalizeFirstLetter(rawName); // foo -> Foo
            } else {
                // Names whose first two characters are not lowercase-led stay as they are,
                // matching the JavaBeans convention that "getURL" belongs to property "URL".
                encoded = rawName; // ACLOperation -> ACLOperation, or
                // KeysPresent
            }
        }

        assert (assertionsOff || encoded != null) : "Encoded property name was null: " + rawName;

        return encoded;
    }

    public static String getPropertyName(IMethodBinding getterOrSetterMethod) {
        MethodWrapper methodWrapper = new MethodWrapper(getterOrSetterMethod);
        return methodWrapper.getPropertyName();
    }

    public static String getPropertyName(MethodDeclaration getterOrSetterMethod) {
        MethodWrapper methodWrapper = new MethodWrapper(getterOrSetterMethod);
        return methodWrapper.getPropertyName();
    }

    public static String getPropertyName(IMethod getterOrSetterMethod) {
        MethodWrapper methodWrapper = new MethodWrapper(getterOrSetterMethod);
        return methodWrapper.getPropertyName();
    }

    /**
     * Decodes the name to be used as a property name
     * 
     * @param encName
     * @return the decoded name to be used as a property
     */
    public static String decodePropertyName(String encName) {
        String decoded = null;
        // Not the exact inverse of encodePropertyName: "_Bar" decodes to "_Bar", and "foo" stays
        // "foo".
        if (encName.length() < 2) {
            decoded = StringUtil.lowerCaseFirstLetter(encName);
        } else {
            char[] chars = encName.toCharArray();
            if (chars[0] == '_') {
                decoded = encName; // _foo -> _foo
            } else if (Character.isUpperCase(chars[0])
                && (Character.isLowerCase(chars[1]) || Character.isDigit(chars[1]))) {
                // Only an uppercase letter followed by a lowercase letter or digit is lowered,
                // e.g. "Name" gives "name" but "URL" stays "URL".
                decoded = StringUtil.lowerCaseFirstLetter(encName); // Bar -> bar
            } else {
                decoded = encName; // ACLOperation -> ACLOperation, or
                // KeysPresent
            }
        }

        assert (assertionsOff || decoded != null) : "Decoded property name was null: " + encName;

        return decoded;
    }

    public static boolean isGetterOrSetterMethod(IMethodBinding method) {
        MethodWrapper methodWrapper = new MethodWrapper(method);
        return methodWrapper.isGetterOrSetterMethod();
    }

    public static boolean isGetterOrSetterMethod(MethodDeclaration method) {
        MethodWrapper methodWrapper = new MethodWrapper(method);
        return methodWrapper.isGetterOrSetterMethod();
    }

    public static boolean isGetterMethod(IMethodBinding method) {
        MethodWrapper methodWrapper = new MethodWrapper(method);
        return methodWrapper.isGetterMethod();
    }

    public static boolean isGetterMethod(MethodDeclaration method) {
        MethodWrapper methodWrapper = new MethodWrapper(method);
        return methodWrapper.isGetterMethod();
    }

    public static boolean isGetterMethod(IMethod method) {
        MethodWrapper methodWrapper = new MethodWrapper(method);
        return methodWrapper.isGetterMethod();
    }

    public static boolean isSetterMethod(IMethodBinding method) {
        MethodWrapper methodWrapper = new MethodWrapper(method);
        return methodWrapper.isSetterMethod();
    }

    public static boolean isSetterMethod(MethodDeclaration method) {
        MethodWrapper methodWrapper = new MethodWrapper(method);
        return methodWrapper.isSetterMethod();
    }

    public static boolean isSetterMethod(IMethod method) {
        MethodWrapper methodWrapper = new MethodWrapper(method);
        return methodWrapper.isSetterMethod();
    }

    /**
     * Given a simple (non-qualified) type name, finds the fully-qualified type
     * name, if possible, in the context of the first type declared in the
     * given compilation unit.
     * 
     * @param typeName
     *            the simple type name or qualified type name
     * @param icu
     *            the ICompilationUnit whose first type will be used to
     *            resolve the type name.
     * @return the fully-qualified type name, or null if it can't be resolved
     *         or the compilation unit declares no types.
     * @throws JavaModelException
     *             if the compilation unit's types can't be retrieved.
     */
    public static String resolveType(String typeName, ICompilationUnit icu)
        throws JavaModelException {

        assert (assertionsOff || typeName != null) : "Type name was null.";

        assert (assertionsOff || icu != null) : "Compilation unit was null.";

        IType[] types = icu.getTypes();
        IType mainType = null;
        if (types != null && types.length > 0) {
            // Only the first declared type is the resolving context; a unit with no types returns
            // null.
            mainType = types[0]; // Use the first declared type
        }

        if (mainType != null) {
            return resolveType(typeName, mainType);
        }
        return null;
    }

    public static String resolveType(String typeName, IType type) {

        assert (assertionsOff || typeName != null) : "Type name was null.";
        assert (assertionsOff || type != null) : "Type was null.";

        // Keep track of the actual type name, stripping off type param info
        // (e.g. "java.util.Map<java.lang.String, some.type.IWeb>" has a type of
        // "java.util.Map"). Also keep track of the array/type param suffix so
        // that it can be appended to the resolved name.
        int bracketIndex = typeName.indexOf('[');
        int typeParamIndex = typeName.indexOf('<');

        int suffixIndex = -1;
        String typeSuffix = null;

        if (bracketIndex > -1 && typeParamIndex > -1) {
            // The suffix starts at whichever of '[' and '<' comes first, e.g. "Map<String,
            // IWeb>[]" is split into "Map" and "<String, IWeb>[]".
            suffixIndex = bracketIndex <= typeParamIndex ? bracketIndex : typeParamIndex;
        } else if (bracketIndex > -1) {
            suffixIndex = bracketIndex;
        } else if (typeParamIndex > -1) {
            suffixIndex = typeParamIndex;
        }

        if (suffixIndex > -1) {
            typeSuffix = typeName.substring(suffixIndex);
            typeName = typeName.substring(0, suffixIndex).trim();
        }

        try {
            // IType.resolveType(String name) returns the package and type
            // name pairs the given name resolves to, or null if it can't be
            // resolved. Only a single unambiguous match is used.
            String value = null;
            // Each match is a {package, simple name} pair; anything other than exactly one match
            // leaves value null.
            String[][] typeMatches = type.resolveType(typeName);

            if (typeMatches != null && typeMatches.length == 1) {
                // An empty package part means the default package, so no leading dot is added.
                value = (typeMatches[0][0]).length() == 0 ? typeMatches[0][1]
                    : (typeMatches[0][0] + "." + typeMatches[0][1]);
            }

            /*
             * Try to resolve the type if the type returned was null and the
             * type is a binary type
             */
            if (value == null && type.isBinary()) {
                IProject project = type.getJavaProject().getProject();
                assert (assertionsOff || project != null) : "Project was null.";

                // Only the bare name without suffix is passed on, so getType's checks on '<' and
                // brackets hold; the lookup finds only fully qualified names.
                IType resolvedType = getType(typeName, project);
                if (resolvedType != null) {
                    value = resolvedType.getFullyQualifiedName('.');
                }
            }

            // Re-append the array/type parameter suffix (e.g. "[]",
            // "<Foo<Bar>>")
            if (value != null && typeSuffix != null) {
                // Type arguments in the suffix are re-appended verbatim, not resolved:
                // "Map<String>[]" becomes "java.util.Map<String>[]".
                value += typeSuffix;
            }

            return value;
        } catch (JavaModelException jme) {
            // The failure is logged and null returned; with assertions enabled the next assert
            // throws instead.
            LoggingService.logException(CommonUtilPlugin.getPlugin(), jme,
                "Caught exception trying to resolve type: " + typeName);
            assert (assertionsOff) : "This should probably never happen, but it did for type: "
                + typeName;
        }
        return null;
    }

    /**
     * Resolves a type, but only if it is not an array or parameterized type.
     * 
     * @param typeName
     * @param project
     * @return the type, or null if it is an array or parameterized type or
     *         can't be found
     */
    public static IType safeGetType(String typeName, IProject project) {
        assert (assertionsOff || typeName != null) : "Type name was null.";

        IType type = null;

        // Array types and parameterized types are not looked up; null is
        // returned for those.
        if(typeName.indexOf('[') == -1 && typeName.indexOf(']') == -1 && typeName.indexOf('<') == -1
        && typeName.indexOf('>') == -1) {
        	// Filtering here keeps the assertions in getType on '<' and array brackets from
        	// firing.
        	type = getType(typeName, project);
        }

        return type;
    }

	/**
     * @param fullyQualifiedType
     * @param project
     * @return the Java model IType corresponding to the fully-qualified name
     *         given, or null if it can't be found.
     */
    public static IType getType(String fullyQualifiedType, IProject project) {

        assert (assertionsOff || fullyQualifiedType != null) : "Fully qualified type should not be null.";

        // Empty names and names starting or ending with a dot can't be types
        if (fullyQualifiedType.trim().length() == 0 || fullyQualifiedType.startsWith(".")
            || fullyQualifiedType.endsWith(".")) {
            return null;
        }
        
        int ltIndex = fullyQualifiedType.indexOf('<');
        int gtIndex = fullyQualifiedType.lastIndexOf('>');

        assert (assertionsOff || ltIndex == -1 || gtIndex == -1 || gtIndex < ltIndex) : "Type should have type parameter info stripped before calling this method: "
            + fullyQualifiedType;

        assert (assertionsOff || !isArrayType(fullyQualifiedType)) : "Type should have array brackets stripped before calling: "
            + fullyQualifiedType;

        assert (assertionsOff || project != null) : "Project should not be null.";

        // Types can't be looked up in an inaccessible (e.g. closed) project
        if (!project.isAccessible()) {
            LoggingService.logDebug(CommonUtilPlugin.getPlugin(),
                "The project provided is not accessible: " + project);
            return null;
        }

        IJavaProject javaProject = JavaCore.create(project);

        // The existence of the IJavaProject must be checked, too
        if (javaProject != null && javaProject.exists()) {
            IType type = null;
            try {
                type = javaProject.findType(fullyQualifiedType);

                // Handles to nonexistent elements and anonymous types are both reported as not
                // found.
                if (type != null && (!type.exists() || type.isAnonymous())) {
                    type = null;
                }
            } catch (JavaModelException ce) {
                // Lookup failures are logged and the method returns null, the same as a missing
                // type.
                LoggingService.logFatal(CommonUtilPlugin.getPlugin(), ce);
            }
            return type;
        } else {
            // The project is not a Java project
            LoggingService.logDebug(CommonUtilPlugin.getPlugin(),
                "The project provided was not a Java project: " + project);
            return null;
        }
    }

    /**
     * Reduces the three JDT method representations to the same few facts, so getter and setter
     * rules are applied identically to each.
     */
    static class MethodWrapper {

        private String _methodName;

        private boolean _public;

        private int _argCount;

        private boolean _returnTypeIsVoid;

        private boolean _returnTypeIsPrimitiveBoolean;

        private boolean _constructor;

        public MethodWrapper(IMethod method) {
            _methodName = method.getElementName();

            // If flags or return type can't be read, those fields stay false, so the method is
            // never treated as a getter or setter.
            try {
                // Interface methods are implicitly public, so the declaring type counts as well as
                // the flags.
                _public = Flags.isPublic(method.getFlags())
                    || method.getDeclaringType().isInterface();
                String returnType = Signature.toString(method.getReturnType());
                _constructor = returnType == null;
                _returnTypeIsVoid = VOID.equals(returnType);
                _returnTypeIsPrimitiveBoolean = BOOLEAN.equals(returnType);
            } catch (JavaModelException jme) {
                // Not expected; logged rather than thrown
                LoggingService.logFatal(CommonUtilPlugin.getPlugin(), jme);
            }

            _argCount = method.getNumberOfParameters();

        }

        public MethodWrapper(IMethodBinding method) {
            _methodName = method.getName();
            _argCount = method.getParameterTypes().length;
            _public = Modifier.isPublic(method.getModifiers()) || method.getDeclaringClass().isInterface();

            ITypeBinding returnType = method.getReturnType();
            _constructor = method.isConstructor();
            _returnTypeIsVoid = returnType.getName().equals(VOID);
            // A declared type named "boolean" only counts when it is the primitive.
            _returnTypeIsPrimitiveBoolean = returnType.isPrimitive()
                && returnType.getName().equals(BOOLEAN);
        }

        public MethodWrapper(MethodDeclaration method) {
            ASTNode parent = method.getParent();
            // Methods whose parent is not a TypeDeclaration, such as those of enums or anonymous
            // classes, fail this assertion or the cast below.
            assert (parent instanceof TypeDeclaration) : "Parent was not a type declaration.";

            TypeDeclaration typeDecl = (TypeDeclaration) parent;

            _methodName = method.getName().getIdentifier();
            _public = Modifier.isPublic(method.getModifiers()) || typeDecl.isInterface();
            _argCount = method.parameters().size();

            Type returnType = method.getReturnType2();

            // The AST has no return type for constructors, which marks them here.
            _constructor = returnType == null;
            _returnTypeIsVoid = returnType != null
                && returnType.isPrimitiveType()
                && ((PrimitiveType) returnType).getPrimitiveTypeCode() == PrimitiveType.VOID;
            _returnTypeIsPrimitiveBoolean = returnType != null
                && returnType.isPrimitiveType()
                && ((PrimitiveType) returnType).getPrimitiveTypeCode() == PrimitiveType.BOOLEAN;
        }

        public boolean isSetterMethod() {
            boolean isSetter = false;

            // Neither the return type nor the parameter type is checked; a bare "set" is never a
            // setter.
            isSetter = _methodName.length() > SET_PREFIX.length()
                && _methodName.startsWith(SET_PREFIX) && _public && _argCount == 1;

            return isSetter;
        }

        public boolean isGetterMethod() {
            boolean isGetter = false;

            if (!_constructor && !_returnTypeIsVoid && _public && _argCount == 0) {
                // "is" is accepted only for a primitive boolean return; "isFoo" returning
                // java.lang.Boolean is not a getter, while "getFoo" is a getter for any non-void
                // type.
                if (_returnTypeIsPrimitiveBoolean) {
                    if (_methodName.startsWith(IS_PREFIX)) {
                        isGetter = _methodName.length() > IS_PREFIX.length();
                    } else if (_methodName.startsWith(GET_PREFIX)) {
                        isGetter = _methodName.length() > GET_PREFIX.length();
                    }
                } else if (_methodName.startsWith(GET_PREFIX)) {
                    isGetter = _methodName.length() > GET_PREFIX.length();
                }
            }

            return isGetter;
        }

        public boolean isGetterOrSetterMethod() {
            return isGetterMethod() || isSetterMethod();
        }

        public String getPropertyName() {
            // Precondition: the method is a getter or setter.
            assert (isGetterOrSetterMethod()) : "Method name doesn't start with \"get\"/\"is\" or \"set\":"
                + _methodName + ".";

            // For property methods (methods starting with "get", "is", or "set")
            // return the decoded String, not including the "is", "get" or "set"
            if (_returnTypeIsPrimitiveBoolean && _methodName.startsWith(IS_PREFIX)) {
                return decodePropertyName(_methodName.substring(IS_PREFIX.length()));
            } else {
                // "get" and "set" are both three characters, so this cut serves setters too:
                // "setURL" gives "URL", "getName" gives "name".
                return decodePropertyName(_methodName.substring(GET_PREFIX.length()));
            }
        }
    }

    /**
     * Checks to see if a type name is an ambiguous type, i.e. one of the
     * {@link #AMBIGUOUS_TYPE_INTERFACES} or a subtype of one of them.
     * 
     * @param type
     *            the full qualified type to check if it's ambiguous.
     * @param project
     *            the project used to look up the types.
     * @return true if the type given is an ambiguous type in Java, false
     *         otherwise.
     */
    public static boolean isAmbiguousType(String type, IProject project) {
        boolean result = false;
        // Iterate through the interfaces
        for (String ambType : AMBIGUOUS_TYPE_INTERFACES) {
            // Check if the type is the interface or an implementation of that interface
            if (type.equals(ambType) || isAssignableFrom(type, ambType, project)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Checks the state of the type hierarchy to determine whether or not the
     * supertypes of its root type changed. The hierarchy is refreshed as a
     * side effect.
     * 
     * @param typeHierarchy
     *            the <code>ITypeHierarchy</code> to monitor.
     * @return <code>true</code> if changed, if the given hierarchy no longer
     *         exists or can't be refreshed, or <code>false</code> if the
     *         hierarchy is still valid.
     */
    public static boolean hierarchyReallyChanged(ITypeHierarchy typeHierarchy) {

        boolean changed = false;

        if (typeHierarchy.exists()) {
            IType rootType = typeHierarchy.getType();

            // The supertypes must be captured before refresh, since refresh updates this same
            // hierarchy object.
            IType[] currentSuperTypes = typeHierarchy.getAllSupertypes(rootType);

            try {
                typeHierarchy.refresh(null);

                IType[] newSuperTypes = typeHierarchy.getAllSupertypes(rootType);

                // The arrays are compared element by element, so a different order also counts as
                // a change.
                changed = !Arrays.equals(currentSuperTypes, newSuperTypes);

            } catch (JavaModelException jme) {
                // A hierarchy that can't be refreshed is reported as changed.
                return true;
            }
        } else {
            changed = true;
        }

        return changed;
    }
}
