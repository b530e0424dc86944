// Stand-in of the host program's Delete (the host is not available; see README.md): marks the method of an
// endpoint that deletes the object an instance stands for.
package com.inet.plugin.webapi.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.METHOD } )
public @interface Delete {
}
