// Stand-in of the host program's PluginInfo (the host is not available; see README.md): describes a plug-in
// and the host plug-ins it needs.
package com.inet.plugin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention( RetentionPolicy.RUNTIME )
public @interface PluginInfo {

    String id();

    String packages() default "";

    String flags() default "";

    /** the ids of the plug-ins it needs, separated by semicolons */
    String dependencies() default "";

    /** the ids of the plug-ins it uses when they are loaded, separated by semicolons */
    String optionalDependencies() default "";

    String group() default "";

    String icon() default "";
}
