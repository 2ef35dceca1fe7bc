/*
 * Names WEB-INF locations in a web module, joined with File.separator, so WEB_INF_LIB_DIR is
 * WEB-INF\lib on Windows and WEB-INF/lib elsewhere.
 */
package com.bea.workshop.common.util.wtp;

import java.io.File;

public final class J2EEConstants 
{
    public static final String WEB_INF_DIR
        = "WEB-INF";

    public static final String WEB_INF_LIB_DIR
        = WEB_INF_DIR + File.separator + "lib";

    public static final String WEB_INF_SRC_DIR
        = WEB_INF_DIR + File.separator + "src";
    
    public static final String WEB_XML_FILE_NAME
        = "web.xml";

    public static final String WEB_XML_REL_PATH
        = WEB_INF_DIR + File.separator + WEB_XML_FILE_NAME;

}
