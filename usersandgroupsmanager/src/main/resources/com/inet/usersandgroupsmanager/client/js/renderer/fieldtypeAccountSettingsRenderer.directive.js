// Renderer of display type fieldtype_accountsettings: on one's own account, the buttons to deactivate or delete it,
// as far as the server allows (the value lists "deactivate" and "delete").
angular.module( 'usersandgroups' ).directive( 'fieldtypeAccountSettingsRenderer', [ 'ugRendererFactory', 'ugModel', 'ugPreDeletionWarning',
    function( f, m, warning ) {
        return f.renderer( '<button ng-repeat="a in field.value" ng-click="run( a )">{{\'usersandgroupsmanager.client.\' + a | msg}}</button>', function( scope ) {
            scope.run = function( action ) {
                var hash = scope.field.hash, call = function() {
                    return m.call( 'usersandgroupsmanager_' + action, { hash: hash } ).then( m.changed );
                };
                if( action === 'delete' ) {
                    warning( hash, m.msg( 'usersandgroupsmanager.client.ownaccount' ) ).then( call );
                } else {
                    call();
                }
            };
        } );
    } ] );
