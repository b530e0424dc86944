// Stand-in of the host program's Description (the host is not available; see README.md): the text the web API's
// description shows for a handler, a data class or a property.
package com.inet.plugin.webapi.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.TYPE, ElementType.FIELD } )
public @interface Description {

    /**
     * @return the description
     */
    String description();

    /**
     * @return a one-line summary, empty for none
     */
    String summary() default "";
}
