// The dialog controller: creates a user or group, or changes one, with the editable fields of its panels; a warning
// of the server is asked to be confirmed, then the save is sent again.
angular.module( 'usersandgroups' ).controller( 'UsersAndGroupsManagerDialogController', [ '$window', 'ugModel', 'ugRendererFactory',
    function( $window, m, f ) {
        var g = this, request = m.dialog;
        g.title = request.title;
        m.call( 'usersandgroupsmanager_getuserorgroupdetails', { hash: request.hash, createGrouping: request.createGrouping } ).then( function( r ) {
            g.data = f.prepare( r, request.hash );
        } );
        g.save = function( confirmed ) {
            m.call( 'usersandgroupsmanager_save', { hash: request.hash, createGrouping: request.createGrouping, values: f.values( g.data ),
                confirmed: !!confirmed } ).then( function( r ) {
                if( r.confirm ) {
                    if( $window.confirm( r.confirm ) ) {
                        g.save( true );
                    }
                    return;
                }
                m.dialog = null;
                m.selected = m.key( r.hash );
                m.changed();
            } );
        };
        g.cancel = function() {
            m.dialog = null;
            m.error = null;
        };
    } ] );
