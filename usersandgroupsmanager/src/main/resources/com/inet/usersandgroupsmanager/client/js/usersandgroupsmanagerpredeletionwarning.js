// The pre-deletion warning: before a user or group is deleted, the deletion messages of the server are shown with the
// question whether to delete; resolves if the answer is yes.
angular.module( 'usersandgroups' ).factory( 'ugPreDeletionWarning', [ '$q', '$window', 'ugModel', function( $q, $window, m ) {
    return function( hash, name ) {
        return m.call( 'usersandgroupsmanager_getuserdeletionmessages', { hash: hash } ).then( function( r ) {
            var text = m.msg( 'usersandgroupsmanager.client.delete.confirm', name ) + ( r && r.response ? '\n\n' + r.response : '' );
            return $window.confirm( text ) || $q.reject();
        } );
    };
} ] );
