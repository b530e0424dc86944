// Renderer of display type fieldtype_permission: the permissions ({key, parentKey, granted}); a permission of the top
// level has a check box, one below another permission a pair of radio buttons, usable while its parent is granted.
angular.module( 'usersandgroups' ).directive( 'fieldtypePermissionRenderer', [ 'ugRendererFactory', function( f ) {
    return f.renderer( '<div ng-repeat="p in field.value" ng-class="{ \'ug-sub\': p.parentKey }">' +
        '<permission-checkbox-renderer ng-if="!p.parentKey" permission="p" off="!edit || !field.enabled"></permission-checkbox-renderer>' +
        '<permission-radiobutton-renderer ng-if="p.parentKey" permission="p" off="!edit || !field.enabled || !granted( p.parentKey )">' +
        '</permission-radiobutton-renderer></div>', function( scope ) {
        scope.granted = function( key ) {
            return scope.field.value.some( function( p ) {
                return p.key === key && p.granted;
            } );
        };
    } );
} ] );
