// Renderer of display type logins: the logins of a user ({"logins": [...]}); while editing, a login can be removed,
// and a system login added: for a saved user the server assigns it at once, for a new one it is saved with the user.
angular.module( 'usersandgroups' ).directive( 'fieldtypeLoginsRenderer', [ 'ugRendererFactory', 'ugModel', function( f, m ) {
    return f.renderer( '<div ng-repeat="l in field.value.logins">{{l.provider}}: {{l.loginDisplayName || l.loginID}} ' +
        '<button ng-if="edit && field.enabled" ng-click="field.value.logins.splice( $index, 1 )">{{\'usersandgroupsmanager.client.remove\' | msg}}</button></div>' +
        '<div ng-if="edit && field.enabled"><input ng-model="n.name" placeholder="{{\'usersandgroupsmanager.client.login\' | msg}}"> ' +
        '<button ng-click="add()">{{\'usersandgroupsmanager.client.add\' | msg}}</button></div>', function( scope ) {
        var field = scope.field;
        scope.n = {};
        scope.add = function() {
            var name = scope.n.name, push = function( login ) {
                field.value = field.value || { logins: [] };
                field.value.logins.push( login );
                scope.n.name = '';
            };
            if( !field.hash.id ) {
                push( { provider: 'system', loginID: name, loginDisplayName: name } );
                return;
            }
            m.call( 'usersandgroupsmanager_predefinesystemlogin', { name: name, userId: field.hash.id } ).then( function( r ) {
                if( r && r.loginDescription ) {
                    push( r.loginDescription );
                }
            } );
        };
    } );
} ] );
