// Renderer of display type fieldtype_commaseparated: a list of texts in one line, separated by commas.
angular.module( 'usersandgroups' ).directive( 'fieldtypeCommaSeparatedRenderer', [ 'ugRendererFactory', function( f ) {
    return f.renderer( '<input type="text" ng-model="field.value" ng-list ng-disabled="!edit || !field.enabled">' );
} ] );
