// Stand-in of the host program's UserField (the host is not available; see README.md): the key of a value kept per
// user account, with its default value. Fields are equal if their keys are.
package com.inet.usersandgroups.api;

import java.util.function.BooleanSupplier;

import com.inet.usersandgroups.UsersAndGroups;

/**
 * @param <T> the type of the value
 */
public abstract class UserField<T> {

    private final String key;

    private final T defaultValue;

    private final boolean textSearch;

    private final boolean custom;

    /**
     * A field without default value that the text search does not cover.
     * @param key the field key
     */
    protected UserField( String key ) {
        this( key, null, false, false );
    }

    /**
     * @param key the field key
     * @param defaultValue the value of an account that has none set
     * @param textSearch whether the free text search of the user search engine covers this field
     * @param custom whether the field was defined by an administrator and not by the program
     */
    protected UserField( String key, T defaultValue, boolean textSearch, boolean custom ) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.textSearch = textSearch;
        this.custom = custom;
    }

    public String getKey() {
        return key;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * @return the localized name of the field; the key if the host has no name for it
     */
    public String getLabel() {
        String msgKey = "userfield." + key;
        String label = UsersAndGroups.MSG.getMsg( msgKey );
        return label.equals( msgKey ) ? key : label;
    }

    public boolean isCustomField() {
        return custom;
    }

    /**
     * @return whether the free text search of the user search engine covers this field
     */
    public boolean isTextSearchField() {
        return textSearch;
    }

    /**
     * @param key a field key
     * @return answers, when asked, whether a field of this key is known and covered by the free text search
     */
    public static BooleanSupplier includeInTextSearchDependingOnFieldAvailability( String key ) {
        return () -> {
            UserField<?> field = UsersAndGroups.getFieldByKey( key );
            return field != null && field.isTextSearchField();
        };
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof UserField && ((UserField<?>)obj).key.equals( key );
    }
}
