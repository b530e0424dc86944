// Renderer of display type fieldtype_link: the link, and a line to change it while editing.
angular.module( 'usersandgroups' ).directive( 'fieldtypeLinkRenderer', [ 'ugRendererFactory', function( f ) {
    return f.renderer( '<input ng-if="edit && field.enabled" type="url" ng-model="field.value">' +
        '<a ng-if="!edit || !field.enabled" ng-href="{{field.value}}" target="_blank">{{field.value}}</a>' );
} ] );
