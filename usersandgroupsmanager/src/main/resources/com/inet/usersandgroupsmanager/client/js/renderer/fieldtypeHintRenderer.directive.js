// Renderer of display type fieldtype_hint: a text to read.
angular.module( 'usersandgroups' ).directive( 'fieldtypeHintRenderer', [ 'ugRendererFactory', function( f ) {
    return f.renderer( '<div class="ug-hint">{{field.value}}</div>' );
} ] );
