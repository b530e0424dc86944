// Renderer of display type fieldtype_currency: an amount of money with cents.
angular.module( 'usersandgroups' ).directive( 'fieldtypeCurrencyRenderer', [ 'ugRendererFactory', function( f ) {
    return f.renderer( '<input type="number" step="0.01" ng-model="field.value" ng-disabled="!edit || !field.enabled">' );
} ] );
