// The details controller: shows the opened user or group with its panels and fields, and runs the actions on it:
// edit, deactivate, reactivate, lock with a notice, unlock, delete (after the pre-deletion warning), custom actions.
angular.module( 'usersandgroups' ).controller( 'UsersAndGroupsManagerDetailsController', [ '$scope', '$window', 'ugModel',
    'ugRendererFactory', 'ugPreDeletionWarning', function( $scope, $window, m, f, warning ) {
        var d = this;
        d.actions = [ 'deactivate', 'reactivate', 'lock', 'unlock', 'delete' ];
        $scope.$watch( function() {
            return m.selected + '\n' + m.version;
        }, function() {
            var key = m.selected;
            d.data = null;
            d.effective = false;
            if( key ) {
                d.hash = m.hash( key );
                m.call( 'usersandgroupsmanager_getuserorgroupdetails', { hash: d.hash } ).then( function( r ) {
                    if( key === m.selected ) {
                        d.data = f.prepare( r, d.hash );
                    }
                } );
            }
        } );
        /** Whether the action is offered for the opened entry. */
        d.can = function( action ) {
            var data = d.data, g = m.init.groupingtypes[data.grouping.type + '\n' + data.grouping.key] || {},
                user = d.hash.type === 'user', active = data.activeAccount !== false;
            return {
                deactivate: active && g.deactivatable,
                lock: user && active && g.deactivatable,
                reactivate: !active && !data.lockingMessage,
                unlock: !!data.lockingMessage,
                'delete': g.deletable && ( !user || m.init.userDeletionAllowed ),
                effectivepermissions: user && m.init.isAdmin
            }[action];
        };
        /** Calls the service method of the action for the opened entry. */
        d.act = function( action, data ) {
            return m.call( 'usersandgroupsmanager_' + action, angular.extend( { hash: d.hash }, data ) ).then( m.changed );
        };
        d.run = function( action ) {
            var notice;
            if( action === 'lock' ) {
                notice = $window.prompt( m.msg( 'usersandgroupsmanager.client.lock.prompt' ) );
                if( notice ) {
                    d.act( action, { sperrvermerk: notice } );
                }
            } else if( action === 'delete' ) {
                warning( d.hash, d.data.displayName ).then( function() {
                    return m.call( 'usersandgroupsmanager_delete', { hash: d.hash } );
                } ).then( function() {
                    m.selected = null;
                    m.changed();
                } );
            } else {
                d.act( action, action === 'unlock' ? { alsoReactivate: true } : {} );
            }
        };
        d.edit = function() {
            m.dialog = { hash: d.hash, title: d.data.displayName };
        };
    } ] );
