// Stand-in of the host program's Resolve (the host is not available; see README.md): marks the static method of an
// endpoint that finds an instance by its key.
package com.inet.plugin.webapi.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.METHOD } )
public @interface Resolve {
}
