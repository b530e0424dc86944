// Renderer of display type fieldtype_members: the members of a group or the groups of a user, and while editing the
// users or groups that can be added.
angular.module( 'usersandgroups' ).directive( 'fieldtypeMembersRenderer', [ 'ugRendererFactory', function( f ) {
    return f.renderer( '<membershiplist field="field" edit="edit && field.enabled"></membershiplist>' +
        '<nonmembershiplist ng-if="edit && field.enabled" field="field"></nonmembershiplist>' );
} ] );
