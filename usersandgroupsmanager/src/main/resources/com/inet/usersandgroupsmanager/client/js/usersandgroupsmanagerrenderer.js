// The field renderer: <ug-field field="f" edit="e"> shows the field with the renderer directive that the renderer
// factory names for its display type.
angular.module( 'usersandgroups' ).directive( 'ugField', [ '$compile', 'ugRendererFactory', function( $compile, f ) {
    return {
        restrict: 'E',
        scope: { field: '=', edit: '=' },
        link: function( scope, element ) {
            var tag = f.tagFor( scope.field.displayType );
            element.html( '<' + tag + ' field="field" edit="edit"></' + tag + '>' );
            $compile( element.contents() )( scope );
        }
    };
} ] );
