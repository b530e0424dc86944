// The memberships of a members field; while editing, each can be removed.
angular.module( 'usersandgroups' ).directive( 'membershiplist', function() {
    return {
        restrict: 'E',
        scope: { field: '=', edit: '=' },
        template: '<div ng-repeat="e in field.value"><membershipentry entry="e"></membershipentry> <button ng-if="edit" ' +
            'ng-click="field.value.splice( $index, 1 )">{{\'usersandgroupsmanager.client.remove\' | msg}}</button></div>' +
            '<div ng-if="!field.value.length">{{\'usersandgroupsmanager.client.none\' | msg}}</div>'
    };
} );
