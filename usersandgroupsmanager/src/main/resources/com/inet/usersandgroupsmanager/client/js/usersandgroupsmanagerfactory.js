// The renderer factory: which renderer directive shows a field of a display type, the fields of a details answer
// made ready for the renderers, and the changed values in the form the save method reads.
angular.module( 'usersandgroups' ).factory( 'ugRendererFactory', function() {
    var NAMES = { accountsettings: 'AccountSettings', boolean: 'Boolean', commaseparated: 'CommaSeparated', currency: 'Currency',
        date: 'Date', double: 'Double', hint: 'Hint', integer: 'Integer', link: 'Link', logins: 'Logins', members: 'Members',
        multiline: 'Multiline', permission: 'Permission', select: 'Select', stayloggedinsessions: 'StayLoggedInSessions',
        stringlist: 'StringList', string: 'String', timerange: 'Timerange', time: 'Time' };
    var f = {
        /** The element name of the renderer of a display type, e.g. fieldtype-string-renderer. */
        tagFor: function( displayType ) {
            var name = 'fieldtype' + ( NAMES[( displayType || '' ).replace( 'fieldtype_', '' )] || 'String' ) + 'Renderer';
            return name.replace( /[A-Z]/g, function( c ) {
                return '-' + c.toLowerCase();
            } );
        },
        /** A renderer directive: the field in "field", whether it may be edited in "edit". */
        renderer: function( template, link ) {
            return { restrict: 'E', scope: { field: '=', edit: '=' }, template: template, link: link };
        },
        /** Adds to each field of the details its value (read from its JSON text), the hash and a copy to compare. */
        prepare: function( details, hash ) {
            angular.forEach( details.fields, function( fields ) {
                fields.forEach( function( field ) {
                    var fv = field.fieldValue || {};
                    field.hash = hash;
                    field.enabled = fv.enabled !== false;
                    try {
                        field.value = JSON.parse( fv.value );
                    } catch( e ) {
                        field.value = fv.value; // a plain text
                    }
                    field.original = angular.toJson( field.value );
                } );
            } );
            return details;
        },
        /** The changed values by field key: a text as it is, anything else as JSON text, nothing as "". */
        values: function( details ) {
            var values = {};
            angular.forEach( details.fields, function( fields ) {
                fields.forEach( function( field ) {
                    var v = field.value;
                    if( field.enabled && angular.toJson( v ) !== field.original ) {
                        values[field.fieldKey] = v == null ? '' : typeof v === 'string' ? v : angular.toJson( v );
                    }
                } );
            } );
            return values;
        }
    };
    return f;
} );
