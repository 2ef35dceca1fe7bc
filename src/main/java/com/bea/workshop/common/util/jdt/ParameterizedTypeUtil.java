/*
 * String helpers that split a generic type such as "Map<K,V>" into its raw type and its arguments
 * and strip wildcard bounds, plus a JDT lookup that resolves a type name to a binding. The string
 * methods share one test: the first '<' and the last '>', with '>' after '<'; otherwise the input
 * is treated as not parameterized. Arguments are split at every comma, so "String,List<A,B>"
 * yields "String", "List<A" and "B>".
 */
package com.bea.workshop.common.util.jdt;

import com.bea.workshop.common.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.jdt.core.BindingKey;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTRequestor;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;

/**
 * ParameterizedTypeUtil is a collection of methods to aid in parsing and manipulating of parameterized types.
 *
 */
public class ParameterizedTypeUtil {

    public static final String EXTENDS_WILDCARD_KEYWORD = " extends ";
    public static final String SUPER_WILDCARD_KEYWORD   = " super ";
    public static final String ALL_TYPES_WILDCARD       = "?";

    public static boolean isParameterizedType(String type) {

        // Any string that StringUtil.isEmpty accepts is treated as not parameterized.
        if ( StringUtil.isEmpty(type) == true ) {
            return false;
        }

        int ltIndex = type.indexOf('<');
        int gtIndex = type.lastIndexOf('>');

        if ( ltIndex == -1 || gtIndex == -1 || gtIndex < ltIndex ) {
            return false;
        }
        return true;
    }

    public static String getGenericType(String type) {

        int ltIndex = type.indexOf('<');
        int gtIndex = type.lastIndexOf('>');

        if (ltIndex == -1 || gtIndex == -1 || gtIndex < ltIndex) {
            return type;
        }
        String genType = type.substring(0, ltIndex);
        // Text after the last '>' is kept, e.g. "List<String>[]" gives "List[]".
        if (gtIndex < type.length() - 1) {
            genType += type.substring(gtIndex + 1);
        }
        return genType;
    }

    public static List<String> getParameterTypesForGenericType(String type) {

        int ltIndex = type.indexOf('<');
        int gtIndex = type.lastIndexOf('>');

        if (ltIndex == -1 || gtIndex == -1 || gtIndex < ltIndex) {
            return null;
        }
        // Returns null without valid brackets; "Map<K, V>" gives "K" and " V", untrimmed.
        return extractParameterTypesFormString(type.substring(ltIndex + 1, gtIndex));

    }

    public static String getParameterTypesAsStringForGenericType(String type) {

        int ltIndex = type.indexOf('<');
        int gtIndex = type.lastIndexOf('>');

        if (ltIndex == -1 || gtIndex == -1 || gtIndex < ltIndex) {
            return null;
        }

        // The raw untrimmed text between the brackets, nested brackets included.
        return type.substring(ltIndex + 1, gtIndex);

    }

    public static List<String> extractParameterTypesFormString(String paramTypeInfo) {

        if (paramTypeInfo == null) {
            return null;
        }

        // StringTokenizer skips empty tokens, so "A,,B" gives two entries and an empty string
        // gives an empty list.
        StringTokenizer st = new StringTokenizer(paramTypeInfo, ",");

        List<String> paramTypes = new ArrayList<String>();

        while (st.hasMoreTokens()) {
            paramTypes.add(st.nextToken());
        }

        return paramTypes;
    }

    public static String getParameterType(String param) {

        int qmIndex = param.indexOf(ALL_TYPES_WILDCARD);

        int wcKeywordIndex;

        String keyword = EXTENDS_WILDCARD_KEYWORD;
        // " extends " is tried before " super "; both keywords include their surrounding spaces.
        wcKeywordIndex = param.indexOf(keyword);

        if (wcKeywordIndex == -1) {
            keyword = SUPER_WILDCARD_KEYWORD;
            wcKeywordIndex = param.indexOf(keyword);
        }

        // No keyword, or one before the '?', returns the whole trimmed param; with no '?' qmIndex
        // is -1, so "T extends Number" still yields "Number".
        if (wcKeywordIndex == -1 || wcKeywordIndex < qmIndex) {
            return param.trim();
        }

        // For "? extends Number": keyword at 1, plus 9 gives 10, so "Number" is returned.
        int expectedTypeIndex = wcKeywordIndex + keyword.length();

        if (expectedTypeIndex == param.length()) {
            // When nothing follows the keyword, the param is returned untrimmed.
            return param;
        } else {
            return param.substring(expectedTypeIndex).trim();
        }
    }

    public static ITypeBinding getTypeBinding(String typeName, IJavaProject javaProject) {
        // The key is built from the type name, which BindingKey expects in fully qualified form
        // such as java.lang.String.
        String[] keys = new String[] { BindingKey.createTypeBindingKey(typeName) };
        // keeps the first type binding resolved for the requested key
        class BindingRequestor extends ASTRequestor {

            private ITypeBinding _result = null;

            @Override
            public void acceptBinding(String bindingKey, IBinding binding) {
              // Only the first non-null type binding is kept; later callbacks do not overwrite it.
              if ((_result == null) && (binding != null) && (binding.getKind() == IBinding.TYPE)) {
                _result = (ITypeBinding) binding;
              }
            }
        }
        BindingRequestor requestor = new BindingRequestor();

        ASTParser parser = ASTParser.newParser( AST.JLS3 );
        parser.setResolveBindings( true );
        parser.setProject( javaProject );

        // Bindings are resolved from the key alone against the project's classpath, with no
        // compilation units; the result stays null when nothing resolves.
        parser.createASTs( new ICompilationUnit [] {}, keys, requestor, null );
        return requestor._result;

    }
}
