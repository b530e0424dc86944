// The model of the users and groups manager: the AngularJS module, the state the page shares and the calls of the
// service methods. A hash is {type, id}; its key, "type\nid", is how the server writes it as a map key.
angular.module( 'usersandgroups', [] ).config( [ '$qProvider', function( $qProvider ) {
    $qProvider.errorOnUnhandledRejections( false );
} ] ).factory( 'ugModel', [ '$http', function( $http ) {
    var m = {
        init: null, // the init data
        selected: null, // the key of the opened entry
        dialog: null, // the request of the open dialog: {hash, createGrouping}
        version: 0, // counts the changes, so that views reload
        /** Calls a service method; resolves with its answer, rejects with the error message (also shown). */
        call: function( method, data ) {
            m.error = null;
            return $http.post( method, data ).then( function( r ) {
                return r.data;
            }, function( r ) {
                throw ( m.error = r.data && r.data.message || r.status + ' ' + r.statusText );
            } );
        },
        key: function( hash ) {
            return hash.type + '\n' + ( hash.id || '' );
        },
        hash: function( key ) {
            var p = key.split( '\n' );
            return { type: p[0], id: p[1] || null };
        },
        /** The message of the key from the bundle, {0}, {1}, ... replaced by the further arguments. */
        msg: function( key ) {
            var args = arguments, text = ( window.i18n || {} )[key];
            return text == null ? key : text.replace( /\{(\d+)\}/g, function( s, i ) {
                return args[+i + 1];
            } );
        },
        iconUrl: function( key, size ) {
            return 'usersandgroupsmanager_geticon?size=' + ( size || 32 ) + '&hash=' + encodeURIComponent( key );
        },
        /** Called after a change: the list and the opened entry load anew. */
        changed: function() {
            m.version++;
        }
    };
    return m;
} ] ).filter( 'msg', [ 'ugModel', function( m ) {
    return function( key, a ) {
        return m.msg( key, a );
    };
} ] );
