// The directives of the users and groups manager: the icon of a user or group, and the panels of a details answer
// with their fields, each field shown by the renderer of its display type.
angular.module( 'usersandgroups' ).directive( 'ugIcon', [ 'ugModel', function( m ) {
    // <img ug-icon="key" size="32">
    return function( scope, element, attrs ) {
        attrs.$observe( 'ugIcon', function( key ) {
            element.attr( 'src', m.iconUrl( key, attrs.size ) );
        } );
    };
} ] ).directive( 'ugPanels', function() {
    return {
        restrict: 'E',
        scope: { details: '=', edit: '=' },
        template: '<fieldset class="ug-panel" ng-repeat="panel in details.fieldGroups">' +
            '<legend>{{panel.displayName}}</legend>' +
            '<div class="ug-hint" ng-if="!details.fields[panel.panelKey].length">{{panel.emptyHint}}</div>' +
            '<div class="ug-field" ng-repeat="field in details.fields[panel.panelKey]">' +
            '<label>{{field.label}}</label><ug-field field="field" edit="edit && panel.enabled"></ug-field></div></fieldset>'
    };
} );
