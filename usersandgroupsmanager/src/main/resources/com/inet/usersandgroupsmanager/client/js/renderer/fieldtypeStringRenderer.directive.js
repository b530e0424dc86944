// Renderer of display type fieldtype_string: a line of text.
angular.module( 'usersandgroups' ).directive( 'fieldtypeStringRenderer', [ 'ugRendererFactory', function( f ) {
    return f.renderer( '<input type="text" ng-model="field.value" ng-disabled="!edit || !field.enabled">' );
} ] );
