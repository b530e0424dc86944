// Renderer of display type fieldtype_select: a choice among the options the server gives for the field, with the
// icon of the chosen option.
angular.module( 'usersandgroups' ).directive( 'fieldtypeSelectRenderer', [ 'ugRendererFactory', 'ugModel', function( f, m ) {
    return f.renderer( '<select ng-model="field.value" ng-options="o.value as o.label for o in options" ng-disabled="!edit || !field.enabled">' +
        '<option value=""></option></select> <img ng-if="field.value" ng-src="{{icon()}}">', function( scope ) {
        var field = scope.field;
        scope.options = [];
        scope.icon = function() {
            return 'userandgroups.valueicon?fieldKey=' + encodeURIComponent( field.fieldKey ) + '&iconKey=' + encodeURIComponent( field.value );
        };
        m.call( 'usersandgroupsmanager_getselectoptions', { groupingType: field.hash.type, groupKey: field.groupKey, fieldKey: field.fieldKey,
            hash: field.hash.id ? field.hash : null, searchTerm: '', currentSize: 0, chunkSize: 1000 } ).then( function( r ) {
            scope.options = r.options;
        } );
    } );
} ] );
