// Renderer of display type fieldtype_multiline: a text of several lines.
angular.module( 'usersandgroups' ).directive( 'fieldtypeMultilineRenderer', [ 'ugRendererFactory', function( f ) {
    return f.renderer( '<textarea rows="4" ng-model="field.value" ng-disabled="!edit || !field.enabled"></textarea>' );
} ] );
