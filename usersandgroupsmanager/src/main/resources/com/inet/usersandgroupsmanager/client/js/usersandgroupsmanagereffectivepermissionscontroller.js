// The effective permissions controller: every permission of the opened user with the user or groups that grant it.
angular.module( 'usersandgroups' ).controller( 'UsersAndGroupsManagerEffectivePermissionsController', [ '$scope', 'ugModel',
    function( $scope, m ) {
        var e = this;
        m.call( 'usersandgroupsmanager_effectivepermissions', { hash: $scope.d.hash } ).then( function( r ) {
            e.rows = r.permissions.map( function( p ) {
                return { key: p.key, sub: !!p.parentKey, sources: ( r.effectivePermissions[p.key] || [] ).map( function( s ) {
                    return s.displayName;
                } ).join( ', ' ) };
            } );
        } );
    } ] );
