// Stand-in of the host program's Set (the host is not available; see README.md): marks a property of an endpoint
// that a client can write, or a method that takes a write.
package com.inet.plugin.webapi.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.FIELD, ElementType.METHOD } )
public @interface Set {

    /**
     * @return the path below the endpoint's, empty for the endpoint's own
     */
    String path() default "";
}
