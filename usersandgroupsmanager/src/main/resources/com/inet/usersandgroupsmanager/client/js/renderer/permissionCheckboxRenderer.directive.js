// One permission as a check box: granted or not.
angular.module( 'usersandgroups' ).directive( 'permissionCheckboxRenderer', function() {
    return {
        restrict: 'E',
        scope: { permission: '=', off: '=' },
        template: '<label><input type="checkbox" ng-model="permission.granted" ng-disabled="off"> {{permission.key}}</label>'
    };
} );
