// Renderer of display type fieldtype_timerange: shows the range as it is; it cannot be edited here.
angular.module( 'usersandgroups' ).directive( 'fieldtypeTimerangeRenderer', [ 'ugRendererFactory', function( f ) {
    return f.renderer( '<span>{{field.value}}</span>' );
} ] );
