/*
 * Holds app-wide constants: the start page URL chosen by BuildConfig.DEBUG, the package name and
 * the version name.
 */
package com.sylanor.ssem.comm;

import com.sylanor.ssem.BuildConfig;

public class SSEMConst {

    private static String dev_url ="https://dev.service.example/html/m001.html";
    private static String real_url ="https://app.service.example/html/m001.html";

    public static final String PACKAGE_NAME = "com.sylanor.ssem";

    /**
     * With DEBUG false in this build, this returns real_url.
     */
    public static String getUrl(){
        if(BuildConfig.DEBUG){
            return dev_url;
        }else{
            return real_url;
                    }
    }


    /**
     * getPackageName("DFLT") gives "com.sylanor.ssem.DFLT", matching SNotiUtil's channel id.
     */
    public static String getPackageName(String ext){
        StringBuffer sb = new StringBuffer();
        sb.append(PACKAGE_NAME).append(".").append(ext);
        return sb.toString();
    }
    public static boolean isDebug(){
        return BuildConfig.DEBUG;
    }


    /**
     * VERSION_NAME, 3.7 here, becomes the first field of APPChecker.getCheckString.
     */
    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }
}
