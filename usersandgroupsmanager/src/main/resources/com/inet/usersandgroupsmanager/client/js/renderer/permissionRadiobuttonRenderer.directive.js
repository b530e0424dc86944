// One permission as a pair of radio buttons: granted or not granted.
angular.module( 'usersandgroups' ).directive( 'permissionRadiobuttonRenderer', function() {
    return {
        restrict: 'E',
        scope: { permission: '=', off: '=' },
        template: '{{permission.key}}: <label><input type="radio" ng-model="permission.granted" ng-value="true" ng-disabled="off"> ' +
            '{{\'usersandgroupsmanager.client.granted\' | msg}}</label> <label><input type="radio" ng-model="permission.granted" ' +
            'ng-value="false" ng-disabled="off"> {{\'usersandgroupsmanager.client.notgranted\' | msg}}</label>'
    };
} );
