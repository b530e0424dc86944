// Renderer of display type fieldtype_stringlist: a list of texts, one a line.
angular.module( 'usersandgroups' ).directive( 'fieldtypeStringListRenderer', [ 'ugRendererFactory', function( f ) {
    return f.renderer( '<textarea rows="4" ng-model="field.value" ng-list="&#10;" ng-trim="false" ng-disabled="!edit || !field.enabled"></textarea>' );
} ] );
