// Stand-in of the host program's Commit (the host is not available; see README.md): marks the method of an
// endpoint that checks and stores the state of an instance.
package com.inet.plugin.webapi.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.METHOD } )
public @interface Commit {
}
