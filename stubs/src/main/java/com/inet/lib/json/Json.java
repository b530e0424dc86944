// Stand-in of the host program's Json (the host is not available; see README.md): JSON conversion, done with
// Gson. A GUID is written as its string form; an object of a class with a static valueOf(String), such as a
// hash used as a map key, is also read from its string form.
package com.inet.lib.json;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.inet.id.GUID;

public class Json {

    private static final Gson GSON = new GsonBuilder().registerTypeAdapter( GUID.class, new TypeAdapter<GUID>() {
        @Override
        public void write( JsonWriter out, GUID value ) throws IOException {
            if( value == null ) {
                out.nullValue();
            } else {
                out.value( value.toString() );
            }
        }

        @Override
        public GUID read( JsonReader in ) throws IOException {
            if( in.peek() == JsonToken.NULL ) {
                in.nextNull();
                return null;
            }
            return GUID.valueOf( in.nextString() );
        }
    } ).registerTypeAdapterFactory( new ValueOfFactory() ).disableHtmlEscaping().create();

    /**
     * Reads a JSON string into a class that has a static valueOf(String), for example a map key.
     */
    private static class ValueOfFactory implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create( Gson gson, TypeToken<T> typeToken ) {
            Class<? super T> raw = typeToken.getRawType();
            Method valueOf;
            try {
                valueOf = raw.getMethod( "valueOf", String.class );
            } catch( NoSuchMethodException e ) {
                return null;
            }
            if( raw.isEnum() || raw.getName().startsWith( "java." ) || raw == GUID.class || !Modifier.isStatic( valueOf.getModifiers() ) || !raw.isAssignableFrom( valueOf.getReturnType() ) ) {
                return null;
            }
            TypeAdapter<T> delegate = gson.getDelegateAdapter( this, typeToken );
            return new TypeAdapter<T>() {
                @SuppressWarnings( "unchecked" )
                @Override
                public void write( JsonWriter out, T value ) throws IOException {
                    if( value != null && value.getClass() != raw ) {
                        // a subclass, e.g. of a hash, is written with its own fields
                        ((TypeAdapter<Object>)gson.getAdapter( value.getClass() )).write( out, value );
                    } else {
                        delegate.write( out, value );
                    }
                }

                @SuppressWarnings( "unchecked" )
                @Override
                public T read( JsonReader in ) throws IOException {
                    if( in.peek() != JsonToken.STRING ) {
                        return delegate.read( in );
                    }
                    try {
                        return (T)valueOf.invoke( null, in.nextString() );
                    } catch( ReflectiveOperationException e ) {
                        throw new IOException( e );
                    }
                }
            };
        }
    }

    public String toJson( Object value ) {
        return GSON.toJson( value );
    }

    public <T> T fromJson( String json, Class<T> type ) {
        return GSON.fromJson( json, type );
    }

    public <T> T fromJson( String json, Type type ) {
        return GSON.fromJson( json, type );
    }

    /**
     * Reads a generic type such as a list of strings.
     * @param json the JSON text
     * @param rawType the raw type, for example ArrayList
     * @param typeArguments its type arguments
     * @return the value
     */
    public <T> T fromJson( String json, Class<T> rawType, Type... typeArguments ) {
        return GSON.fromJson( json, TypeToken.getParameterized( rawType, typeArguments ).getType() );
    }
}
