// The users (for a group) or groups (for a user) that a search finds and that are no members yet; each can be added.
angular.module( 'usersandgroups' ).directive( 'nonmembershiplist', [ 'ugModel', function( m ) {
    return {
        restrict: 'E',
        scope: { field: '=' },
        template: '<input type="search" ng-model="s.term" ng-model-options="{ debounce: 300 }" ng-change="find()" ' +
            'placeholder="{{\'usersandgroupsmanager.client.addmember\' | msg}}">' +
            '<div ng-repeat="e in found" ng-if="!isMember( e )"><membershipentry entry="e"></membershipentry> ' +
            '<button ng-click="field.value.push( e )">{{\'usersandgroupsmanager.client.add\' | msg}}</button></div>',
        link: function( scope ) {
            var field = scope.field, type = field.hash.type === 'group' ? 'user' : 'group';
            scope.s = {};
            scope.isMember = function( e ) {
                return e.id === field.hash.id || field.value.some( function( v ) {
                    return v.id === e.id;
                } );
            };
            scope.find = function() {
                if( !scope.s.term ) {
                    scope.found = [];
                    return;
                }
                m.call( 'usersandgroupsmanager_getusersandgroups', { searchTerm: scope.s.term, filter: 'all' + type + 's', targetSize: 20,
                    silentRequest: true, searchID: 'members' } ).then( function( r ) {
                    scope.found = r.orderedList.filter( function( h ) {
                        return h.id;
                    } ).map( function( h ) {
                        return { id: h.id, type: h.type, displayName: r.details[m.key( h )].displayName, membershipTypes: [] };
                    } );
                } );
            };
        }
    };
} ] );
