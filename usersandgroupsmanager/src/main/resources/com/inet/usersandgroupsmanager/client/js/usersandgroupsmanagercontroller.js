// The main controller of the users and groups manager: loads the init data, then the users and groups in their
// groupings for the search term and the filter (again after each change); opens an entry or the dialog to create one.
angular.module( 'usersandgroups' ).controller( 'UsersAndGroupsManagerController', [ '$scope', 'ugModel', function( $scope, m ) {
    var c = this, requestNumber = 0;
    $scope.m = m;
    c.search = '';
    c.creatable = [];
    /** Loads the list; a silent request leaves the last filter of the user as it is. */
    c.load = function( silent ) {
        var n = ++requestNumber;
        m.call( 'usersandgroupsmanager_getusersandgroups', { requestNumber: n, searchTerm: c.search || '', filter: c.filter,
            targetSize: 1000, silentRequest: !!silent } ).then( function( r ) {
            var rows = [];
            if( r.responseNumber !== n ) {
                return; // a later request is on its way
            }
            r.orderedList.forEach( function( hash ) {
                var key = m.key( hash ), d = r.details[key];
                if( !hash.id ) { // an entry without id starts a grouping and carries its key
                    rows.push( { head: ( m.init.groupingtypes[hash.type + '\n' + hash.groupKey] || {} ).displayName || hash.groupKey } );
                } else if( d ) {
                    rows.push( { key: key, d: d } );
                }
            } );
            c.rows = rows;
            c.more = r.hasMore || r.limitExceeded;
        } );
    };
    c.create = function( g ) {
        m.dialog = { hash: { type: g.grouping.type }, createGrouping: g.grouping, title: g.label };
    };
    m.call( 'usersandgroupsmanager_initdata', {} ).then( function( init ) {
        m.init = init;
        c.filter = init.lastfilter || null;
        angular.forEach( init.groupingtypes, function( g, key ) {
            var hash = m.hash( key );
            if( g.creatable ) {
                c.creatable.push( { grouping: { type: hash.type, key: hash.id }, label: g.createLabel, priority: g.priority } );
            }
        } );
        c.creatable.sort( function( a, b ) {
            return a.priority - b.priority;
        } );
        $scope.$watch( function() {
            return m.version;
        }, function() {
            c.load( true );
        } );
    } );
} ] );
