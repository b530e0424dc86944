// Renderer of display type stayloggedinsessions: the "stay logged in" sessions of a user; while editing, a session
// can be ended.
angular.module( 'usersandgroups' ).directive( 'fieldtypeStayLoggedInSessionsRenderer', [ 'ugRendererFactory', function( f ) {
    return f.renderer( '<div ng-repeat="s in field.value track by $index">{{s}} <button ng-if="edit && field.enabled" ' +
        'ng-click="field.value.splice( $index, 1 )">{{\'usersandgroupsmanager.client.remove\' | msg}}</button></div>' +
        '<div ng-if="!field.value.length">{{\'usersandgroupsmanager.client.none\' | msg}}</div>' );
} ] );
