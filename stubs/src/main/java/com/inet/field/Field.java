// Stand-in of the host program's Field (the host is not available; see README.md): the messages shared by all
// fields.
package com.inet.field;

import com.inet.classloader.I18nMessages;

public class Field {

    public static final I18nMessages MSG = new I18nMessages( "com.inet.field.LanguageResources", Field.class );
}
