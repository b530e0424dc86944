// Renderer of display type fieldtype_time: a time of day; the value is milliseconds since 1970.
angular.module( 'usersandgroups' ).directive( 'fieldtypeTimeRenderer', [ 'ugRendererFactory', function( f ) {
    return f.renderer( '<input type="time" ng-model="d" ng-change="field.value = d ? d.getTime() : null" ng-disabled="!edit || !field.enabled">', function( scope ) {
        scope.d = scope.field.value == null ? null : new Date( scope.field.value );
    } );
} ] );
