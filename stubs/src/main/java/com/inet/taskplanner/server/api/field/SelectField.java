// Stand-in of the host program's SelectField (the host is not available; see README.md): an input that selects
// one of fixed options.
package com.inet.taskplanner.server.api.field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.inet.config.structure.model.LocalizedKey;

public class SelectField extends Field {

    private final List<LocalizedKey> options;

    /**
     * @param key the property key
     * @param label the label
     * @param options the options, each a key and the name shown for it; copied
     */
    public SelectField( String key, String label, List<LocalizedKey> options ) {
        super( key, label );
        this.options = Collections.unmodifiableList( new ArrayList<>( options ) );
    }

    public List<LocalizedKey> getOptions() {
        return options;
    }
}
