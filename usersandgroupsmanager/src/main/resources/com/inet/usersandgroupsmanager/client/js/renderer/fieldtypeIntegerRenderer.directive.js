// Renderer of display type fieldtype_integer: a whole number.
angular.module( 'usersandgroups' ).directive( 'fieldtypeIntegerRenderer', [ 'ugRendererFactory', function( f ) {
    return f.renderer( '<input type="number" step="1" ng-model="field.value" ng-disabled="!edit || !field.enabled">' );
} ] );
