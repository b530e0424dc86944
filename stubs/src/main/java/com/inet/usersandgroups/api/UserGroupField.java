// Stand-in of the host program's UserGroupField (the host is not available; see README.md): the key of a value
// kept per group. Fields are equal if their keys are.
package com.inet.usersandgroups.api;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A field is made as a subclass that names the value type, e.g. {@code new UserGroupField<List<String>>( "key" ) {}}.
 * @param <T> the type of the value
 */
public abstract class UserGroupField<T> {

    private final String key;

    private final Type genericType;

    /**
     * @param key the field key
     */
    protected UserGroupField( String key ) {
        this.key = key;
        Class<?> cls = getClass();
        while( cls.getSuperclass() != UserGroupField.class ) {
            cls = cls.getSuperclass();
        }
        Type superType = cls.getGenericSuperclass();
        Type valueType = superType instanceof ParameterizedType ? ((ParameterizedType)superType).getActualTypeArguments()[0] : Object.class;
        this.genericType = valueType instanceof Class || valueType instanceof ParameterizedType ? valueType : Object.class;
    }

    public String getKey() {
        return key;
    }

    /**
     * @return the full type of the value, e.g. List&lt;String&gt;
     */
    public Type getGenericType() {
        return genericType;
    }

    /**
     * @return the class of the value
     */
    @SuppressWarnings( "unchecked" )
    public Class<T> getValueType() {
        Type type = genericType instanceof ParameterizedType ? ((ParameterizedType)genericType).getRawType() : genericType;
        return (Class<T>)type;
    }

    /**
     * @param value a value of this field, null to remove it
     * @throws FieldValidationException if the value is not of the field's type
     */
    public void validate( T value ) {
        if( value != null && !getValueType().isInstance( value ) ) {
            throw new FieldValidationException( "The value of the group field \"" + key + "\" must be of the type " + getValueType().getSimpleName() + "." );
        }
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof UserGroupField && ((UserGroupField<?>)obj).key.equals( key );
    }
}
