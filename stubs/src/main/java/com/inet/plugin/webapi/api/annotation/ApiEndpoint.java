// Stand-in of the host program's ApiEndpoint (the host is not available; see README.md): marks a class as a web
// API endpoint reached at its path; its static and instance methods are found by their annotations.
package com.inet.plugin.webapi.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.TYPE } )
public @interface ApiEndpoint {

    /**
     * @return the path of the endpoint, e.g. "/usersandgroups/users"; "{name}" segments are parameters
     */
    String path();

    /**
     * @return the title shown in the web API's description
     */
    String title() default "";
}
