// The statistics controller: the numbers of users and groups by kind.
angular.module( 'usersandgroups' ).controller( 'UsersAndGroupsManagerStatisticsController', [ 'ugModel', function( m ) {
    var s = this;
    m.call( 'usersandgroupsmanager_statisticaldata' ).then( function( r ) {
        s.list = r.statistics;
    } );
} ] );
