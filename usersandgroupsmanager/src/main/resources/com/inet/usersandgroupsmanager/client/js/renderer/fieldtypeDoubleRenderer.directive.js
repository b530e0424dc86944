// Renderer of display type fieldtype_double: a decimal number.
angular.module( 'usersandgroups' ).directive( 'fieldtypeDoubleRenderer', [ 'ugRendererFactory', function( f ) {
    return f.renderer( '<input type="number" step="any" ng-model="field.value" ng-disabled="!edit || !field.enabled">' );
} ] );
