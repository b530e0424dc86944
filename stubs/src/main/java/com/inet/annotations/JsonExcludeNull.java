// Stand-in of the host program's annotation of the same name (the host is not available; see README.md).
package com.inet.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention( RetentionPolicy.RUNTIME )
public @interface JsonExcludeNull {
}
