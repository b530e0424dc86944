// Stand-in of the host program's SelectGroupFieldDefinition (the host is not available; see README.md): a field of
// the group details whose value is chosen from a list of options.
package com.inet.usersandgroups.api.ui.fields.group;

import java.util.List;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

/**
 * @param <T> the type of the field's value
 */
public abstract class SelectGroupFieldDefinition<T> extends GroupFieldDefinition<T> {

    /**
     * @param fieldKey the key of the field
     * @param groupKey the key of the panel that shows the field
     * @param priority the sort priority in the panel
     */
    protected SelectGroupFieldDefinition( String fieldKey, String groupKey, int priority ) {
        super( fieldKey, groupKey, "fieldtype_select", priority );
    }

    /**
     * @param group the group, null if none
     * @return all options for the group
     */
    protected abstract List<SelectOption> getAllOptions( UserGroupInfo group );

    /**
     * @param group the group, null if none
     * @param searchTerm the text the label or value of an option must contain; null or empty for all
     * @param currentSize the number of matching options the client already has
     * @param chunkSize the maximum number of options to return
     * @return the next options and the number of all matching options
     */
    public SelectOptionResult getOptions( UserGroupInfo group, String searchTerm, int currentSize, int chunkSize ) {
        return findOptions( getAllOptions( group ), searchTerm, currentSize, chunkSize );
    }
}
