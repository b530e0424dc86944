// One membership: the icon and the name of the user or group ({id, type, displayName, membershipTypes}).
angular.module( 'usersandgroups' ).directive( 'membershipentry', function() {
    return {
        restrict: 'E',
        scope: { entry: '=' },
        template: '<img ug-icon="{{entry.type + \'\\n\' + entry.id}}" size="16"> {{entry.displayName}}'
    };
} );
