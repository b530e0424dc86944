// Renderer of display type fieldtype_boolean: a check box; the server sends no label for it, so the description is shown beside it.
angular.module( 'usersandgroups' ).directive( 'fieldtypeBooleanRenderer', [ 'ugRendererFactory', function( f ) {
    return f.renderer( '<label><input type="checkbox" ng-model="field.value" ng-disabled="!edit || !field.enabled"> {{field.description}}</label>' );
} ] );
