/*
 * Serves groups over an annotated web API: the static list, resolve and create entry points check
 * read or admin access and return either summaries or an instance that snapshots one stored group
 * or starts an unsaved draft. Setters on that instance only stage changes, into its own fields, a
 * permission list and a UserGroupUpdateData filled by the registered group field definitions, and
 * nothing reaches the UserGroupManager until commit or delete runs. Commit re-reads an existing
 * group under a per-group semaphore, rejects stale snapshots by lastModified, validates name,
 * type, type restrictions, field associations and the parent hierarchy, derives the desired
 * parent, permissions and members, and then performs one manager call, or none in preview mode. An
 * update of an existing group may change at most one mutation category, a create may not carry
 * permissions or members, and admin lockout and guest privilege checks run before any write.
 */
package com.inet.usersandgroupsmanager.server.webapi.annotation.groups;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.error.PersistenceException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ApiErrorDetail;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.ApiPreviewMode;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.TokenMatcher;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociationMap;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MemberToTypeCardinality;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.GroupDeletionHandler;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.IntegerListGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.MembersGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.ParentIdGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.PermissionGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.StringListGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Aggregate endpoint for group lifecycle presentation, creation, editing and deletion.
 */
@ApiEndpoint(path = "/usersandgroups/groups", title = "Groups")
@InternalApi
public final class GroupEndpoint {

  /**
   * Cap on the listing size, applied after filtering, de-duplication and sorting; the search
   * itself is asked for up to 10,000 hits, so the cap only trims the sorted result.
   */
  private static final int MAX_ENTRIES = 5000;

  /**
   * Sorts by display label ignoring case and breaks ties by the ID string, so groups sharing a
   * label still come out in a stable order between calls.
   */
  private static final Comparator<UserGroupInfo> GROUP_COMPARATOR =
      Comparator.comparing(UserGroupInfo::getDisplayName, String.CASE_INSENSITIVE_ORDER)
          .thenComparing(group -> group.getID().toString());

  /**
   * For a draft this is a freshly generated GUID; once createGroup succeeds it is replaced by the
   * ID the manager returns.
   */
  @Get
  @Nonnull
  private GUID id;

  /**
   * Checked with its surrounding whitespace removed during commit and then stored trimmed, so a
   * committed name never keeps leading or trailing blanks; null is rejected at commit.
   */
  @Get
  @com.inet.plugin.webapi.api.annotation.Set
  @Nonnull
  private String name;

  /**
   * Null on a draft; at commit it must name a registered GroupTypeDef, and for an existing group
   * it must match the stored type because types cannot change.
   */
  @Get
  @com.inet.plugin.webapi.api.annotation.Set
  @Nullable
  private String type;

  /**
   * Read-only through this annotation; writes arrive through setParentId or the parent field
   * definition, both of which also set parentIdSet.
   */
  @Get
  @Nullable
  private GUID parentId;

  @Get
  private boolean active;

  /**
   * Snapshot used as an optimistic concurrency token: commit and delete fail with group_stale when
   * the stored group's timestamp differs. It is zero on a draft and is refreshed after each
   * successful write.
   */
  @Get
  private long lastModified;

  /**
   * Values of the non-structural group fields keyed by field key, in insertion order; parent,
   * permission and member fields are never stored here.
   */
  private Map<String, Object> fields = new LinkedHashMap<>();

  /**
   * Sorted permission keys; setPermissions replaces the whole list and marks permissionsSet.
   */
  private List<String> permissions = new ArrayList<>();

  /**
   * Collects whatever the field definitions save during setField and create defaults; its group
   * data is passed to createGroup or updateGroupData, and its permission, member and parent
   * entries feed desiredState.
   */
  private final UserGroupUpdateData updateData = new UserGroupUpdateData();

  /**
   * Keys staged by setField or by create defaults; commit re-checks each for availability and
   * editability, and stageCreateDefaults skips these keys so an explicit value is not overwritten
   * by a default.
   */
  private final Set<String> stagedFieldKeys = new HashSet<>();

  /**
   * False for a draft until createGroup succeeds; it chooses between locking, re-reading the
   * stored group and updating, or creating without a lock.
   */
  private boolean existing;

  /**
   * When true, parentId wins over any parent staged in updateData, which lets a null parentId mean
   * "move to the top level" rather than "unchanged".
   */
  private boolean parentIdSet;

  /**
   * When true, the permissions list replaces the group's permission set and the add and remove
   * deltas staged in updateData are ignored.
   */
  private boolean permissionsSet;

  @Nullable
  private GroupType originalType;

  /**
   * Snapshot of a stored group; fields and permissions are read immediately, so later reads of
   * this instance show the state at resolve time until a commit refreshes it.
   */
  private GroupEndpoint( @Nonnull UserGroupInfo group ) {
    this.id = group.getID();
    this.name = group.getName();
    this.type = group.getType().getName();
    this.parentId = group.getParentID();
    this.active = group.isActive();
    this.lastModified = group.getLastModified();
    this.originalType = group.getType();
    this.existing = true;
    this.fields = readFields( group );
    this.permissions = permissionKeys( group.getPermissions() );
  }

  /**
   * Draft state: new GUID, empty name, no type or parent, active, and lastModified zero; fields,
   * permissions and staged data start empty.
   */
  private GroupEndpoint() {
    this.id = GUID.generateNew();
    this.name = "";
    this.type = null;
    this.parentId = null;
    this.active = true;
    this.lastModified = 0;
  }

  /**
   * Returns accessible active groups, ordered by their server-applied display label.
   *
   * @param query optional search query using the existing group search syntax
   * @return matching active groups
   */
  @Get
  @Nonnull
  public static List<GroupSummary> list( @Nullable String query ) {
    requireReadPermission();
    // A null query becomes empty search text.
    String searchText = query == null ? "" : query.trim();
    UserGroupManager manager = UserGroupManager.getRecoveryEnabledInstance();
    List<GroupTypeDef> definitions = ServerPluginManager.getInstance().get( GroupTypeDef.class );
    // Without any registered group type there is nothing to match, so the search is not run at
    // all.
    if( definitions.isEmpty() ) {
      return List.of();
    }
    // Restricts hits to groups whose grouptype equals the name of one of the registered types.
    OrSearchExpression groupTypeFilter = new OrSearchExpression();
    definitions.forEach( definition -> groupTypeFilter.add(
        new SearchCondition( "grouptype", SearchCondition.SearchTermOperator.Equals, definition.getGroupType().getName() ) ) );
    try {
      // The tags are copied into a new set before removeIf, so only that copy loses the
      // non-suggested tags.
      Set<SearchTag> suggestedTags = new HashSet<>( manager.getSearchEngine().getTags() );
      suggestedTags.removeIf( tag -> !tag.isSuggestedTag() );
      List<TokenMatcher> suggestedMatchers = manager.getSearchEngine().getTokenMatcher();
      // A null matcher list is passed to the search unchanged; otherwise only matchers flagged as
      // suggested remain.
      if( suggestedMatchers != null ) {
        suggestedMatchers = suggestedMatchers.stream().filter( TokenMatcher::isSuggestedTag ).toList();
      }
      // Hit IDs are turned back into groups; IDs that no longer resolve and inactive groups are
      // dropped, duplicates removed, and the rest sorted and cut to MAX_ENTRIES before conversion
      // to summaries.
      return manager.search( searchText, new ArrayList<>( List.of( groupTypeFilter ) ),
          new ArrayList<>(), 10_000, null, suggestedTags, suggestedMatchers ).getEntries().stream()
          .map( SearchResultEntry::getId )
          .map( manager::getGroup )
          .filter( Objects::nonNull )
          .filter( UserGroupInfo::isActive )
          .distinct()
          .sorted( GROUP_COMPARATOR )
          .limit( MAX_ENTRIES )
          .map( GroupSummary::new )
          .toList();
    } catch( ApiException exception ) {
      // API errors raised inside the search pass through as they are instead of being relabelled
      // as query errors.
      throw exception;
    } catch( RuntimeException exception ) {
      // Any other runtime failure during the search is treated as an invalid query and reported as
      // 400 invalid_group_query.
      throw badRequest( "invalid_group_query", "The group search query is invalid.", "query", "query", exception );
    }
  }

  /**
   * Creates an editable pending group draft after verifying the group administration permission.
   *
   * @return new pending endpoint
   */
  @Create
  @Nonnull
  public static GroupEndpoint create() {
    // Only the admin check happens here; the draft is not persisted until commit.
    requireAdminPermission();
    return new GroupEndpoint();
  }

  /**
   * Resolves an existing group by its immutable identifier.
   *
   * @param groupId immutable group identifier
   * @return group endpoint or {@code null}
   */
  @Resolve
  @Nullable
  public static GroupEndpoint resolve( @Nonnull GUID groupId ) {
    // A missing group yields null rather than an exception.
    requireReadPermission();
    UserGroupInfo group = UserGroupManager.getRecoveryEnabledInstance().getGroup( groupId );
    return group == null ? null : new GroupEndpoint( group );
  }

  @Nonnull
  GUID groupId() {
    return id;
  }

  @Get
  @Nonnull
  public Map<String, Object> getFields() {
    // Readers without the admin permission get an empty map instead of an error; admins get an
    // unmodifiable copy.
    if( !hasAdminPermission() ) {
      return Map.of();
    }
    return Collections.unmodifiableMap( new LinkedHashMap<>( fields ) );
  }

  @com.inet.plugin.webapi.api.annotation.Set
  public void setParentId( @Nullable GUID value ) {
    // Setting the flag makes a null value count as "no parent" at commit instead of "keep the
    // current parent".
    this.parentId = value;
    this.parentIdSet = true;
  }

  @com.inet.plugin.webapi.api.annotation.Set
  public void setFields( @Nonnull Map<String, Object> values ) {
    // Entries are applied one by one in the map's iteration order; a failing entry throws, and
    // entries applied before it remain staged on this instance.
    if( values == null ) {
      throw badRequest( "group_fields_required", "Group fields must be an object.", "fields" );
    }
    values.forEach( this::setField );
  }

  @Get( path = "fields/{fieldKey}" )
  @Nullable
  public Object getField( @Nonnull String fieldKey ) {
    // Unlike getFields, this read throws for non-admins. Structural fields are never in the map,
    // so asking for the parent, permission or member field yields group_field_not_found.
    requireAdminPermission();
    if( !fields.containsKey( fieldKey ) ) {
      throw ApiException.notFound( "group_field_not_found", "The requested group field does not exist." );
    }
    return fields.get( fieldKey );
  }

  @com.inet.plugin.webapi.api.annotation.Set( path = "fields/{fieldKey}" )
  public void setField( @Nonnull String fieldKey, Object value ) {
    // Blank keys are rejected before any definition lookup.
    if( fieldKey == null || fieldKey.trim().isEmpty() ) {
      throw badRequest( "group_field_required", "A group field key is required.", "fieldKey" );
    }
    GroupFieldDefinition definition = findDefinition( fieldKey );
    if( definition == null ) {
      throw badRequest( "unknown_group_field", "The request contains an unknown group field.", fieldKey );
    }
    // Availability is judged against a fresh read of the stored group, or against null for a
    // draft.
    UserGroupInfo currentForAccess = currentGroupForFieldAccess();
    if( !definition.isAvailable( currentForAccess ) ) {
      throw ApiException.forbidden( "group_field_forbidden", "The requested group field is not available." );
    }
    // Member fields are refused here even when available, so membership cannot be staged through
    // the field map.
    if( definition instanceof MembersGroupFieldDefinition ) {
      throw ApiException.conflict( "group_members_subresource_required",
          "Group memberships must be changed through the members subresource." );
    }
    // For an existing group, the type's restriction matching the field kind must not apply; drafts
    // skip this check.
    ensureFieldEditable( definition, currentForAccess );
    // Conversion runs before validation, so the definition validates and saves the converted
    // value, never the raw request value.
    Object converted = convertFieldValue( definition, value );
    try {
      definition.validate( converted );
      // save writes into updateData only; nothing is persisted before commit.
      definition.save( currentForAccess, updateData, converted );
    } catch( ApiException exception ) {
      throw exception;
    } catch( RuntimeException exception ) {
      throw badRequest( "invalid_group_field", "A group field value is invalid.", fieldKey, exception );
    }
    // A parent set through its field definition is copied from updateData into parentId and marked
    // as set, so validateParent and desiredState see the same parent.
    if( definition instanceof ParentIdGroupFieldDefinition ) {
      parentId = updateData.getParentID();
      parentIdSet = true;
    }
    // Structural values live in dedicated properties and updateData, so only ordinary field values
    // are mirrored into the readable map.
    if( !isStructuralField( definition ) ) {
      fields.put( definition.getFieldKey(), converted );
    }
    // Recorded so commit can re-check this field and create defaults leave it alone.
    stagedFieldKeys.add( definition.getFieldKey() );
  }

  @Get
  @Nonnull
  public List<String> getPermissions() {
    // Same rule as getFields: non-admins get an empty list, admins an immutable copy.
    if( !hasAdminPermission() ) {
      return List.of();
    }
    return List.copyOf( permissions );
  }

  @com.inet.plugin.webapi.api.annotation.Set
  public void setPermissions( @Nonnull List<String> values ) {
    // Null is rejected explicitly.
    if( values == null ) {
      throw badRequest( "group_permissions_required", "Permissions must be an array.", "permissions" );
    }
    LinkedHashSet<String> keys = new LinkedHashSet<>();
    // Elements are checked with instanceof, so a non-string element fails with 400 instead of a
    // ClassCastException.
    for( Object value : values ) {
      if( !( value instanceof String ) ) {
        throw badRequest( "invalid_group_permission", "A permission key is invalid.", "permissions" );
      }
      // The key is resolved through Permission.valueOf, and repeated keys collapse in the
      // LinkedHashSet.
      keys.add( permission( (String)value ).getKey() );
    }
    // Stored sorted; the flag makes commit treat this list as the complete desired permission set.
    permissions = keys.stream().sorted().toList();
    permissionsSet = true;
  }

  @Commit
  public void commit( @Nonnull ApiPreviewMode previewMode ) {
    // Every commit needs the admin permission, including previews.
    requireAdminPermission();
    if( existing ) {
      // An existing group is committed while holding the semaphore for its ID, so commits and
      // deletes that lock the same ID run one after another; a draft has no stored group yet and
      // is committed without a lock.
      try( ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore( id ) ) {
        synchronized( semaphore ) {
          commitLocked( previewMode );
        }
      }
    } else {
      commitLocked( previewMode );
    }
  }

  private void commitLocked( @Nonnull ApiPreviewMode previewMode ) {
    UserGroupManager manager = UserGroupManager.getRecoveryEnabledInstance();
    // Null for a draft; for an existing group a null here means it was deleted meanwhile, which
    // validateRequest reports as not found.
    UserGroupInfo current = existing ? manager.getGroup( id ) : null;
    GroupTypeDef definition = validateRequest( manager, current );
    // Staged fields are checked again against the group as read in this commit, so a field that
    // stopped being available or editable after setField is rejected.
    revalidateStagedFields( current );
    DesiredState desired = desiredState( manager, current, definition );
    if( !existing ) {
      // For a draft the desired permissions and members must both be empty.
      validateCreateState( desired.permissions, desired.members );
    }
    // current is non-null here because validateRequest throws for an existing group that no longer
    // exists. The categories compare stored and desired name, group data, permissions, members and
    // parent.
    Set<MutationCategory> changedCategories = existing
        ? requiredMutationCategories( current.getName(), name, hasGroupDataChange( current ),
        current.getPermissions(), desired.permissions, currentMembers( current ), desired.members,
        current.getParentID(), desired.parentId )
        : Set.of();
    // More than one category fails with 409, so at most one manager call is needed below.
    validateMutationCount( changedCategories );
    // Lockout and guest checks run against the desired state before any write.
    validateSecurity( manager, current, definition, desired );
    // Previews and no-op updates return after all validation, so a preview reports the same errors
    // a real commit would without writing; drafts are never no-ops because their category set is
    // not computed.
    if( previewMode.isEnabled() || existing && changedCategories.isEmpty() ) {
      return;
    }

    // Remembered before the write so that a failure during or after creation can remove the new
    // group.
    boolean groupCreated = !existing;
    try {
      if( !existing ) {
        // The manager assigns the real ID; existing flips only after createGroup returns.
        id = manager.createGroup( desired.parentId, name, definition.getGroupType(), updateData.getUserGroupData() );
        existing = true;
      } else {
        // Exactly one category is present here: more than one was rejected and none returned
        // early.
        applyExistingChange( manager, current, desired, changedCategories.iterator().next() );
      }
      // The refreshed lastModified lets a later commit on this same instance pass the staleness
      // check.
      refreshFromManager( manager );
    } catch( RuntimeException exception ) {
      if( groupCreated ) {
        // If createGroup itself threw, id is still the draft GUID; cleanupCreatedGroup only
        // deletes when that ID resolves to a group.
        cleanupCreatedGroup( manager, id, exception );
      }
      throw mapWriteFailure( exception );
    } catch( Error error ) {
      if( groupCreated ) {
        // Errors get the same cleanup but are rethrown unchanged rather than mapped.
        cleanupCreatedGroup( manager, id, error );
      }
      throw error;
    }
  }

  @Delete
  public void delete( @Nonnull ApiPreviewMode previewMode ) {
    // Deleting needs the admin permission even in preview mode.
    requireAdminPermission();
    // Delete always locks, because it only acts on a stored group; a draft's ID does not resolve
    // and ends in group_not_found.
    try( ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore( id ) ) {
      synchronized( semaphore ) {
        deleteLocked( previewMode );
      }
    }
  }

  private void deleteLocked( @Nonnull ApiPreviewMode previewMode ) {
    UserGroupManager manager = UserGroupManager.getRecoveryEnabledInstance();
    UserGroupInfo current = manager.getGroup( id );
    if( current == null ) {
      throw ApiException.notFound( "group_not_found", "The group does not exist." );
    }
    // The instance must have been read after the group's last change, otherwise 409 group_stale.
    if( current.getLastModified() != lastModified ) {
      throw ApiException.conflict( "group_stale", "The group has changed since it was read." );
    }
    // A group whose type has no registered definition fails here with 400 unsupported_group_type
    // before the removal restriction is checked.
    if( requireDefinition( current.getType() ).isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventRemoval ) ) {
      throw ApiException.conflict( "group_removal_forbidden", "This group type cannot be deleted." );
    }
    // Preview stops after existence, staleness and restriction checks.
    if( previewMode.isEnabled() ) {
      return;
    }
    try {
      // A deletion handler registered for the group's type takes over the deletion with null as
      // its second argument; without one the manager deletes the group directly.
      GroupDeletionHandler handler = deletionHandler( current );
      if( handler == null ) {
        manager.deleteGroup( id );
      } else {
        handler.performDeletion( current, null );
      }
    } catch( GroupDeletionHandler.DeletionConflictException conflict ) {
      // Caught before RuntimeException so a blocked deletion keeps its own 409 code and message
      // instead of the generic mapping.
      throw deletionConflict( conflict );
    } catch( RuntimeException exception ) {
      throw mapWriteFailure( exception );
    }
  }

  @Nullable
  private static GroupDeletionHandler deletionHandler( @Nonnull UserGroupInfo group ) {
    // The first registered handler whose group type equals the group's type wins; null when none
    // matches.
    return ServerPluginManager.getInstance().get( GroupDeletionHandler.class ).stream()
        .filter( handler -> handler.getGroupType().equals( group.getType() ) )
        .findFirst()
        .orElse( null );
  }

  @Nonnull
  static ApiException deletionConflict( GroupDeletionHandler.DeletionConflictException exception ) {
    // The handler's message is passed to the client when present; otherwise a generic message is
    // used.
    String message = exception.getMessage() == null
        ? "The group cannot be deleted in its current state."
        : exception.getMessage();
    return new ApiException( 409, "group_deletion_blocked", message, List.of(), exception );
  }

  @Nonnull
  private GroupTypeDef validateRequest( @Nonnull UserGroupManager manager, @Nullable UserGroupInfo current ) {
    // Checks run in a fixed order: existence, staleness, name, type, type immutability, creation
    // restriction and activity, then restrictions, defaults, field associations and parent.
    if( existing && current == null ) {
      throw ApiException.notFound( "group_not_found", "The group no longer exists." );
    }
    if( existing && current.getLastModified() != lastModified ) {
      throw ApiException.conflict( "group_stale", "The group has changed since it was read." );
    }
    if( name == null ) {
      throw badRequest( "group_name_required", "A group name is required.", "name" );
    }
    try {
      // The trimmed name is validated; a rejected name becomes 400 invalid_group_name with the
      // validator's exception as cause.
      UserGroupKey.throwIfGroupNameIsInvalid( name.trim() );
    } catch( IllegalArgumentException exception ) {
      throw badRequest( "invalid_group_name", "The group name is invalid.", "name", exception );
    }
    // Example: "  Sales " passes validation as "Sales" and is then stored and compared as "Sales".
    name = name.trim();
    if( type == null || type.trim().isEmpty() ) {
      throw badRequest( "group_type_required", "A registered group type is required.", "type" );
    }
    // The type must match a registered GroupTypeDef after trimming, otherwise 400
    // unsupported_group_type.
    GroupTypeDef definition = requireDefinition( GroupType.of( type.trim() ) );
    if( current != null && !definition.getGroupType().equals( current.getType() ) ) {
      throw badRequest( "group_type_immutable", "A group's type cannot be changed.", "type" );
    }
    // The creation restriction is checked only for drafts.
    if( current == null && definition.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventCreation ) ) {
      throw ApiException.conflict( "group_creation_forbidden", "This group type cannot be created." );
    }
    // Inactive groups cannot be changed at all through this endpoint.
    if( current != null && !current.isActive() ) {
      throw ApiException.conflict( "group_inactive", "Reactivate the group before changing it." );
    }

    // Create defaults are staged before the field association check, so defaults are checked and
    // validated like explicitly set fields.
    validateRestrictions( definition, current );
    stageCreateDefaults( definition, current );
    validateFieldAssociations( definition );
    validateParent( manager, current, definition );
    return definition;
  }

  private void validateRestrictions( @Nonnull GroupTypeDef definition, @Nullable UserGroupInfo current ) {
    // Drafts skip these checks; their only type restriction, PreventCreation, was checked by the
    // caller.
    if( current == null ) {
      return;
    }
    // The rename check compares the already trimmed name, so resending the stored name with extra
    // spaces is not a rename.
    if( !Objects.equals( name, current.getName() )
        && definition.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventRenaming ) ) {
      throw ApiException.conflict( "group_rename_forbidden", "This group type cannot be renamed." );
    }
    // Any staged group data counts here, even values equal to what is stored, whereas
    // hasGroupDataChange compares values.
    if( !updateData.getUserGroupData().isEmpty()
        && definition.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventDataEditing ) ) {
      throw ApiException.conflict( "group_data_editing_forbidden", "Data of this group type cannot be edited." );
    }
    if( ( !updateData.getMembersToAdd().isEmpty() || !updateData.getMembersToRemove().isEmpty() )
        && definition.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing ) ) {
      throw ApiException.conflict( "group_membership_editing_forbidden",
          "Membership of this group type cannot be edited." );
    }
    // permissionsSet alone triggers this check, even when the list equals the current permissions.
    if( ( permissionsSet || !updateData.getAddedPermissions().isEmpty()
        || !updateData.getRemovedPermissions().isEmpty() )
        && definition.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventPermissionEditing ) ) {
      throw ApiException.conflict( "group_permission_editing_forbidden",
          "Permissions of this group type cannot be edited." );
    }
  }

  private void validateFieldAssociations( @Nonnull GroupTypeDef definition ) {
    // Every field included in the staged group data must be associated with the group type, and
    // each staged value must pass that field's own validation; failures are 400 with the field key
    // as property.
    Set<UserGroupField<Object>> associated = new HashSet<>( FieldAndGroupTypeAssociationMap.getFieldsFor( definition.getGroupType() ) );
    for( UserGroupField field : updateData.getUserGroupData().getIncludedFields() ) {
      if( !associated.contains( field ) ) {
        throw badRequest( "group_field_not_supported", "The field is not supported for this group type.", field.getKey() );
      }
      try {
        field.validate( updateData.getUserGroupData().get( field ) );
      } catch( RuntimeException exception ) {
        throw badRequest( "invalid_group_field", "A group field value is invalid.", field.getKey(), exception );
      }
    }
  }

  private void stageCreateDefaults( @Nonnull GroupTypeDef definition, @Nullable UserGroupInfo current ) {
    // Defaults are staged only for drafts.
    if( current != null ) {
      return;
    }
    Set<UserGroupField<Object>> associated = new HashSet<>( FieldAndGroupTypeAssociationMap.getFieldsFor( definition.getGroupType() ) );
    // Candidates are group field definitions associated with the type, not structural, and
    // available without a group, processed by ascending priority and then by key, with a null key
    // sorting as empty text.
    DynamicExtensionManager.getInstance().get( FieldDefinition.class ).stream()
        .filter( GroupFieldDefinition.class::isInstance )
        .map( field -> (GroupFieldDefinition)field )
        .filter( field -> isDefinitionAssociated( field, associated ) )
        .filter( field -> !isStructuralField( field ) )
        .filter( field -> field.isAvailable( null ) )
        .sorted( Comparator.<GroupFieldDefinition>comparingInt( GroupFieldDefinition::getPriority )
            .thenComparing( field -> Objects.toString( field.getFieldKey(), "" ) ) )
        .forEach( field -> {
          String key = field.getFieldKey();
          // Keys already staged keep their explicit value; this also keeps a second commit of the
          // same draft, for example after a preview, from staging defaults again.
          if( key == null || stagedFieldKeys.contains( key ) ) {
            return;
          }
          FieldValue<?> value = field.getFieldValue( null );
          // Fields without a default value are left unset.
          if( value == null || value.getValue() == null ) {
            return;
          }
          Object converted = convertFieldValue( field, value.getValue() );
          try {
            field.validate( converted );
            field.save( null, updateData, converted );
          } catch( ApiException exception ) {
            throw exception;
          } catch( RuntimeException exception ) {
            throw badRequest( "invalid_group_field", "A group field default is invalid.", key, exception );
          }
          // Defaults are mirrored into the readable map and recorded like explicitly set fields.
          fields.put( key, converted );
          stagedFieldKeys.add( key );
        } );
  }

  private void validateParent( @Nonnull UserGroupManager manager, @Nullable UserGroupInfo current,
                               @Nonnull GroupTypeDef definition ) {
    // An unchanged parent is not re-checked, so depth and cycle rules are enforced only when the
    // parent moves.
    if( current != null && Objects.equals( current.getParentID(), parentId ) ) {
      return;
    }
    // A null parent means top level, which needs no hierarchy checks.
    if( parentId == null ) {
      return;
    }
    // The new parent must exist, be active and have the same group type as this group.
    UserGroupInfo parent = manager.getGroup( parentId );
    if( parent == null ) {
      throw ApiException.badRequest( "group_parent_not_found", "The requested parent group does not exist.",
          "body", "parentId" );
    }
    if( !parent.isActive() ) {
      throw ApiException.conflict( "group_parent_inactive", "The parent group is inactive." );
    }
    if( !definition.getGroupType().equals( parent.getType() ) ) {
      throw ApiException.conflict( "group_parent_type_mismatch", "The parent group has a different group type." );
    }
    // Walking up from the new parent, a repeated ID shows a cycle already present in the stored
    // hierarchy, and meeting this group's own ID shows it would be moved under one of its
    // descendants.
    Set<GUID> ancestors = new HashSet<>();
    UserGroupInfo currentAncestor = parent;
    int ancestorCount = 0;
    while( currentAncestor != null ) {
      if( !ancestors.add( currentAncestor.getID() ) ) {
        throw ApiException.conflict( "group_parent_cycle", "A group cannot be its own ancestor." );
      }
      if( current != null && current.getID().equals( currentAncestor.getID() ) ) {
        throw ApiException.conflict( "group_parent_cycle", "A group cannot be its own ancestor." );
      }
      ancestorCount++;
      GUID grandParent = currentAncestor.getParentID();
      currentAncestor = grandParent == null ? null : manager.getGroup( grandParent );
      // A parent ID that does not resolve to a group stops the walk with 409 group_parent_invalid.
      if( grandParent != null && currentAncestor == null ) {
        throw ApiException.conflict( "group_parent_invalid", "The parent hierarchy is invalid." );
      }
    }
    // Depth is this group plus its ancestors plus the height of its subtree. Example: a new parent
    // at the top level gives ancestorCount 1; if the group has children but no grandchildren,
    // descendantHeight is 1, the total is 3, and a type with a maximum tree level of 2 rejects the
    // move.
    int descendantHeight = current == null ? 0 : descendantHeight( current.getID(), manager.getAllGroupsIncludingDeactivated() );
    if( 1 + ancestorCount + descendantHeight > definition.getMaxTreeLevel() ) {
      throw ApiException.conflict( "group_parent_depth_exceeded", "The group hierarchy exceeds the type limit." );
    }
    // Moving is refused while any direct child of this group is inactive.
    if( current != null && manager.getAllGroupsIncludingDeactivated().stream()
        .anyMatch( group -> current.getID().equals( group.getParentID() ) && !group.isActive() ) ) {
      throw ApiException.conflict( "group_parent_change_unsupported",
          "The group has inactive children and cannot be moved." );
    }
  }

  @Nonnull
  private DesiredState desiredState( @Nonnull UserGroupManager manager, @Nullable UserGroupInfo current,
                                     @Nonnull GroupTypeDef definition ) {
    // Parent precedence: an explicitly set parentId, then a parent staged in updateData, then the
    // stored parent, and null for a draft.
    GUID desiredParent = parentIdSet ? parentId : updateData.isParentIdChanged() ? updateData.getParentID()
        : current == null ? null : current.getParentID();
    Set<Permission> desiredPermissions = desiredPermissions( current );
    Map<GUID, Set<MembershipType>> desiredMembers = desiredMembers( manager, current, definition );
    validateMemberTypes( definition, desiredMembers );
    return new DesiredState( desiredParent, desiredPermissions, desiredMembers );
  }

  @Nonnull
  private Set<Permission> desiredPermissions( @Nullable UserGroupInfo current ) {
    // With permissionsSet the list is the complete result; otherwise the stored set, or an empty
    // set for a draft, gets the staged additions and then the staged removals.
    Set<Permission> desired = permissionsSet
        ? permissions.stream().map( GroupEndpoint::permission ).collect( Collectors.toCollection( HashSet::new ) )
        : current == null ? new HashSet<>() : new HashSet<>( current.getPermissions() );
    if( !permissionsSet ) {
      // Removals are applied after additions, so a permission staged in both ends up removed.
      desired.addAll( updateData.getAddedPermissions() );
      desired.removeAll( updateData.getRemovedPermissions() );
    }
    return desired;
  }

  @Nonnull
  private Map<GUID, Set<MembershipType>> desiredMembers( @Nonnull UserGroupManager manager,
                                                         @Nullable UserGroupInfo current,
                                                         @Nonnull GroupTypeDef definition ) {
    // Starts from copies of the stored members and their type sets so the stored group's sets are
    // never modified.
    Map<GUID, Set<MembershipType>> desired = new LinkedHashMap<>();
    if( current != null ) {
      for( GUID member : current.getMemberIDs() ) {
        desired.put( member, new HashSet<>( current.getMembershipTypes( member ) ) );
      }
    }
    updateData.getMembersToAdd().forEach( ( member, types ) -> {
      // Every added member must resolve to a user account before its types are merged into the
      // desired state.
      requireMemberExists( member );
      desired.computeIfAbsent( member, ignored -> new HashSet<>() ).addAll( types );
    } );
    updateData.getMembersToRemove().forEach( ( member, types ) -> {
      Set<MembershipType> memberTypes = desired.get( member );
      if( memberTypes == null ) {
        // Removing a member that is not in the desired state is ignored.
        return;
      }
      // An empty type set removes the member entirely; otherwise only the listed types go, and the
      // member is dropped too when no types remain and the type's cardinality does not accept zero
      // types.
      if( types.isEmpty() ) {
        desired.remove( member );
      } else {
        memberTypes.removeAll( types );
        if( memberTypes.isEmpty() && !definition.getMemberToTypeCardinality().isAcceptableNumberOfTypes( 0 ) ) {
          desired.remove( member );
        }
      }
    } );
    return desired;
  }

  @Nonnull
  private static Set<MembershipType> membershipTypes( @Nonnull GroupTypeDef definition,
                                                      @Nullable List<String> keys ) {
    if( keys == null ) {
      throw badRequest( "group_membership_types_required", "Membership types must be an array.", "membershipTypes" );
    }
    Map<String, MembershipType> supported = definition.getMembershipTypes().stream()
        .collect( Collectors.toMap( MembershipType::getKey, value -> value ) );
    Set<MembershipType> result = new HashSet<>();
    for( String key : keys ) {
      if( key == null || supported.get( key.toLowerCase() ) == null ) {
        throw badRequest( "group_membership_type_invalid",
            "A membership type is not supported by the group type.", "membershipTypes" );
      }
      result.add( supported.get( key.toLowerCase() ) );
    }
    return result;
  }

  private static void validateMemberTypes( @Nonnull GroupTypeDef definition,
                                           @Nonnull Map<GUID, Set<MembershipType>> members ) {
    // Every desired member, including unchanged stored members, must have a number of membership
    // types the cardinality accepts, otherwise 400.
    MemberToTypeCardinality cardinality = definition.getMemberToTypeCardinality();
    members.forEach( ( member, types ) -> {
      if( !cardinality.isAcceptableNumberOfTypes( types.size() ) ) {
        throw badRequest( "group_membership_cardinality", "A member has an invalid number of membership types.",
            "members" );
      }
    } );
  }

  private static void validateSecurity( @Nonnull UserGroupManager manager, @Nullable UserGroupInfo current,
                                        @Nonnull GroupTypeDef definitionAfterTypeChange,
                                        @Nonnull DesiredState desired ) {
    // Without a current user account the lockout check is skipped.
    UserAccount actor = UserManager.getInstance().getCurrentUserAccount();
    if( actor != null ) {
      // Before: the actor's permissions from their account and all their groups. After: the same
      // without this group, plus the desired permissions, or every permission for the admin group
      // type, when the actor is a desired member.
      Set<Permission> currentPermissions = effectivePermissions( manager, actor.getID(), null, null, null );
      Set<Permission> desiredPermissions = effectivePermissions( manager, actor.getID(),
          current == null ? null : current.getID(), definitionAfterTypeChange.getGroupType(), desired );
      // Lockout only matters when system permissions are enabled and the actor holds the admin
      // permission before the change.
      if( SystemPermissionChecker.isSystemPermissionsEnabled()
          && currentPermissions.contains( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN )
          && !desiredPermissions.contains( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ) ) {
        throw ApiException.conflict( "group_admin_lockout",
            "The change would remove your last group administration permission." );
      }
    }

    // Each desired member that is a guest account is checked against its resulting permissions;
    // holding configuration or admin permission after the change fails, even when it came from
    // another group before.
    for( GUID member : desired.members.keySet() ) {
      UserAccount account = UserManager.getRecoveryEnabledInstance().getUserAccount( member );
      if( account == null || account.getAccountType() != UserAccountType.Guest ) {
        continue;
      }
      Set<Permission> effective = effectivePermissions( manager, member, current == null ? null : current.getID(),
          definitionAfterTypeChange.getGroupType(), desired );
      if( effective.contains( Permission.CONFIGURATION )
          || effective.contains( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ) ) {
        throw ApiException.conflict( "group_guest_privilege_escalation",
            "The change would grant privileged access to a guest account." );
      }
    }
  }

  /**
   * Checks a single membership change of member in group, where desiredMember says whether the
   * member is in the group afterwards. The actor part runs only when system permissions are
   * enabled; the guest part always runs.
   */
  static void validateMembershipSecurity( @Nonnull UserGroupManager manager, @Nonnull UserGroupInfo group,
                                          @Nonnull GUID member, boolean desiredMember ) {
    UserAccount actor = UserManager.getInstance().getCurrentUserAccount();
    if( actor != null && SystemPermissionChecker.isSystemPermissionsEnabled() ) {
      boolean currentOfOriginalGroup = group.getMemberIDs().contains( member );
      boolean actorOfOriginalGroup = group.getMemberIDs().contains( actor.getID() );
      // The actor's own membership changes only when the actor is the member being changed;
      // otherwise it keeps its current state.
      boolean actorOfMutatedGroup =
          actor.getID().equals( member ) ? desiredMember : actorOfOriginalGroup;
      Set<Permission> currentPermissions = effectiveMembershipPermissions( manager, actor.getID(), group, member,
          currentOfOriginalGroup, actorOfOriginalGroup );
      Set<Permission> desiredPermissions = effectiveMembershipPermissions( manager, actor.getID(), group, member,
          desiredMember, actorOfMutatedGroup );
      // Fails only when the actor had the admin permission before and would lose it.
      if( currentPermissions.contains( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN )
          && !desiredPermissions.contains( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ) ) {
        throw ApiException.conflict( "group_admin_lockout",
            "The change would remove your last group administration permission." );
      }
    }

    boolean currentMember = group.getMemberIDs().contains( member );
    // Whether the group has direct members before the change.
    boolean scopedToUser = group.hasMembers();
    Set<GUID> affectedGuests = new HashSet<>();
    UserManager userManager = UserManager.getRecoveryEnabledInstance();
    UserAccount directMember = userManager.getUserAccount( member );
    if( directMember != null && directMember.getAccountType() == UserAccountType.Guest ) {
      affectedGuests.add( member );
    }
    // When the group loses its last direct member, every guest account is checked
    if( scopedToUser && !hasDirectMembersAfter( group, group, member, desiredMember ) ) {
      Iterator<GUID> users = userManager.getIteratorOverUserAccountIDs();
      while( users.hasNext() ) {
        GUID id = users.next();
        UserAccount account = userManager.getUserAccount( id );
        if( account != null && account.getAccountType() == UserAccountType.Guest ) {
          affectedGuests.add( id );
        }
      }
    }
    for( GUID guest : affectedGuests ) {
      // Each affected guest is compared before and after; only the changed member's own membership
      // differs between the two states.
      boolean guestCurrent = group.getMemberIDs().contains( guest );
      boolean guestDesired = guest.equals( member ) ? desiredMember : guestCurrent;
      Set<Permission> currentPermissions = effectiveMembershipPermissions( manager, guest, group, member,
          currentMember, guestCurrent );
      Set<Permission> desiredPermissions = effectiveMembershipPermissions( manager, guest, group, member,
          desiredMember, guestDesired );
      // Unlike validateSecurity, guests are rejected only when they newly gain configuration or
      // admin permission.
      if( ( !currentPermissions.contains( Permission.CONFIGURATION )
          && desiredPermissions.contains( Permission.CONFIGURATION ) )
          || ( !currentPermissions.contains( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN )
          && desiredPermissions.contains( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ) ) ) {
        throw ApiException.conflict( "group_guest_privilege_escalation",
            "The change would grant privileged access to a guest account." );
      }
    }
  }

  /**
   * Calculates a user's effective permissions after a proposed membership mutation. The target
   * group can be a recursive subgroup, so child groups are expanded to reflect their consequences.
   */
  @Nonnull
  private static Set<Permission> effectiveMembershipPermissions( @Nonnull UserGroupManager manager,
                                                                 @Nonnull GUID user,
                                                                 @Nonnull UserGroupInfo original,
                                                                 @Nonnull GUID member,
                                                                 boolean memberAfter,
                                                                 boolean directMembershipAfter ) {
    // Collectors.toMap requires unique group IDs; a duplicate would throw IllegalStateException.
    Set<UserGroupInfo> all = manager.getAllGroupsIncludingDeactivated();
    Map<GUID, UserGroupInfo> byId = all.stream()
        .collect( Collectors.toMap( UserGroupInfo::getID, group -> group ) );
    // Start from the user's groups with the target group's membership replaced by the desired state
    Set<GUID> effectiveGroups = manager.getGroupsForUser( user, false, false ).stream()
        .map( UserGroupInfo::getID ).collect( Collectors.toCollection( HashSet::new ) );
    effectiveGroups.remove( original.getID() );
    if( directMembershipAfter && original.isActive() ) {
      effectiveGroups.add( original.getID() );
    }
    boolean changed;
    // Repeats until a pass adds nothing: an active child group that has no direct members after
    // the change is inherited from an effective parent. Example: A effective, B and C memberless
    // with B under A and C under B; B is added, C is added in the same or the next pass, and a
    // final pass changes nothing.
    do {
      changed = false;
      for( UserGroupInfo group : all ) {
        if( !group.isActive() || hasDirectMembersAfter( group, original, member, memberAfter ) ) {
          continue;
        }
        GUID parent = group.getParentID();
        if( parent != null && effectiveGroups.contains( parent ) ) {
          changed |= effectiveGroups.add( group.getID() );
        }
      }
    } while( changed );

    Set<Permission> effective = new HashSet<>();
    UserAccount account = UserManager.getRecoveryEnabledInstance().getUserAccount( user );
    if( account != null ) {
      effective.addAll( account.getPermissions() );
    }
    // Inactive groups contribute nothing; admin-type groups contribute every permission, other
    // groups their own permission set.
    for( GUID id : effectiveGroups ) {
      UserGroupInfo group = byId.get( id );
      if( group == null || !group.isActive() ) {
        continue;
      }
      if( group.getType().equals( UsersAndGroups.GROUPTYPE_ADMIN ) ) {
        effective.addAll( allPermissions() );
      } else {
        effective.addAll( group.getPermissions() );
      }
    }
    return effective;
  }

  /**
   * Returns whether the group has direct members once the proposed membership change is applied.
   */
  static boolean hasDirectMembersAfter( @Nonnull UserGroupInfo group, @Nonnull UserGroupInfo original,
                                        @Nonnull GUID member, boolean memberAfter ) {
    // Groups other than the target report their stored state.
    if( !group.getID().equals( original.getID() ) ) {
      return group.hasMembers();
    }
    // Example: a group whose only member is M, with member M and memberAfter false, gives 1 - 1 =
    // 0 and returns false; a new member with memberAfter true raises the count by one.
    int count = group.getMemberIDs().size();
    if( group.getMemberIDs().contains( member ) != memberAfter ) {
      count += memberAfter ? 1 : -1;
    }
    return count > 0;
  }

  @Nonnull
  private static Set<Permission> effectivePermissions( @Nonnull UserGroupManager manager, @Nonnull GUID user,
                                                       @Nullable GUID excludedGroup, @Nullable GroupType changedType,
                                                       @Nullable DesiredState desired ) {
    // The user's account permissions form the base set.
    Set<Permission> permissions = new HashSet<>();
    UserAccount account = UserManager.getRecoveryEnabledInstance().getUserAccount( user );
    if( account != null ) {
      permissions.addAll( account.getPermissions() );
    }
    for( UserGroupInfo group : manager.getGroupsForUser( user ) ) {
      // The excluded group is skipped so its stored permissions do not hide a change to them.
      if( excludedGroup != null && excludedGroup.equals( group.getID() ) ) {
        continue;
      }
      // Admin-type groups grant every permission without an active check; other groups count only
      // when active.
      if( group.getType().equals( UsersAndGroups.GROUPTYPE_ADMIN ) ) {
        permissions.addAll( allPermissions() );
      } else if( group.isActive() ) {
        permissions.addAll( group.getPermissions() );
      }
    }
    // A user who is a desired member of the edited group gets the desired permissions, or every
    // permission when the group's type is the admin type; the edited group's active state is not
    // consulted here.
    if( desired != null && desired.members.containsKey( user ) ) {
      if( UsersAndGroups.GROUPTYPE_ADMIN.equals( changedType ) ) {
        permissions.addAll( allPermissions() );
      } else {
        permissions.addAll( desired.permissions );
      }
    }
    return permissions;
  }

  @Nonnull
  private static Set<Permission> allPermissions() {
    // Builds a mutable set of every value returned by Permission.values().
    Set<Permission> permissions = new HashSet<>();
    for( Permission permission : Permission.values() ) {
      permissions.add( permission );
    }
    return permissions;
  }

  private void applyExistingChange( @Nonnull UserGroupManager manager, @Nonnull UserGroupInfo current,
                                    @Nonnull DesiredState desired, @Nonnull MutationCategory category ) {
    // Called with exactly one category per commit, so each case performs one manager call.
    switch( category ) {
      case RENAME -> manager.renameGroup( id, name );
      case GROUP_DATA -> manager.updateGroupData( id, updateData.getUserGroupData() );
      case PERMISSIONS -> {
        // The permission case sends only the difference: desired minus stored as added, stored
        // minus desired as removed.
        Set<Permission> added = new HashSet<>( desired.permissions );
        added.removeAll( current.getPermissions() );
        Set<Permission> removed = new HashSet<>( current.getPermissions() );
        removed.removeAll( desired.permissions );
        manager.updateGroupPermissions( id, added, removed );
      }
      case MEMBERS -> {
        Map<GUID, Set<MembershipType>> added = new LinkedHashMap<>();
        Map<GUID, Set<MembershipType>> removed = new LinkedHashMap<>();
        // Member changes are also sent as a difference, built by memberDiff from the stored and
        // desired members.
        memberDiff( currentMembers( current ), desired.members, added, removed );
        manager.updateGroupMembers( id, added, removed );
      }
      case PARENT -> manager.setParentGroup( id, desired.parentId );
    }
  }

  /**
   * Each category corresponds to one manager call in applyExistingChange.
   */
  enum MutationCategory {
    RENAME, GROUP_DATA, PERMISSIONS, MEMBERS, PARENT
  }

  /**
   * Determines the manager operations required by an existing-group update.
   */
  @Nonnull
  static Set<MutationCategory> requiredMutationCategories( @Nonnull String currentName,
                                                           @Nonnull String desiredName, boolean groupDataChanged,
                                                           @Nonnull Set<Permission> currentPermissions,
                                                           @Nonnull Set<Permission> desiredPermissions,
                                                           @Nonnull Map<GUID, Set<MembershipType>> currentMembers,
                                                           @Nonnull Map<GUID, Set<MembershipType>> desiredMembers,
                                                           @Nullable GUID currentParent,
                                                           @Nullable GUID desiredParent ) {
    // Example: a request that renames the group and adds a permission yields RENAME and
    // PERMISSIONS, which validateMutationCount rejects; a rename alone yields only RENAME.
    EnumSet<MutationCategory> categories = EnumSet.noneOf( MutationCategory.class );
    if( !Objects.equals( currentName, desiredName ) ) {
      categories.add( MutationCategory.RENAME );
    }
    if( groupDataChanged ) {
      categories.add( MutationCategory.GROUP_DATA );
    }
    if( !Objects.equals( currentPermissions, desiredPermissions ) ) {
      categories.add( MutationCategory.PERMISSIONS );
    }
    Map<GUID, Set<MembershipType>> added = new LinkedHashMap<>();
    Map<GUID, Set<MembershipType>> removed = new LinkedHashMap<>();
    // Members count as changed when memberDiff produces any add or remove entry, including a new
    // member with no types.
    memberDiff( currentMembers, desiredMembers, added, removed );
    if( !added.isEmpty() || !removed.isEmpty() ) {
      categories.add( MutationCategory.MEMBERS );
    }
    if( !Objects.equals( currentParent, desiredParent ) ) {
      categories.add( MutationCategory.PARENT );
    }
    return Collections.unmodifiableSet( categories );
  }

  static void validateMutationCount( @Nonnull Set<MutationCategory> categories ) {
    // Zero or one category is accepted.
    if( categories.size() > 1 ) {
      throw ApiException.conflict( "group_multiple_mutations",
          "A group update changes multiple mutation categories. "
              + "Send multiple PATCH requests, one category per request." );
    }
  }

  /**
   * Rejects create requests that would require immediate mutations beyond the creation operation.
   * Permissions and members must be changed with separate requests after the group was created.
   */
  static void validateCreateState( @Nonnull Set<Permission> permissions,
                                   @Nonnull Map<GUID, Set<MembershipType>> members ) {
    // For a draft the desired set is empty unless permissions were set or staged, so an empty
    // permissions array is still accepted.
    if( !permissions.isEmpty() ) {
      throw ApiException.conflict( "group_create_permissions_unsupported",
          "Permissions cannot be set while creating a group; send a separate PATCH request." );
    }
    // A draft starts with no members, so any staged member addition makes this fail.
    if( !members.isEmpty() ) {
      throw ApiException.conflict( "group_create_members_unsupported",
          "Members cannot be set while creating a group; send a separate PATCH request." );
    }
  }

  private boolean hasGroupDataChange( @Nonnull UserGroupInfo current ) {
    // True only when some staged field value differs from the stored value by Objects.equals, so
    // resending stored values is not a GROUP_DATA change.
    MutableUserGroupData changes = updateData.getUserGroupData();
    return changes.getIncludedFields().stream()
        .anyMatch( field -> !Objects.equals( current.getValue( field ), changes.get( field ) ) );
  }

  private void refreshFromManager( @Nonnull UserGroupManager manager ) {
    // If the group cannot be read back, the instance keeps its previous state.
    UserGroupInfo current = manager.getGroup( id );
    if( current == null ) {
      return;
    }
    this.name = current.getName();
    this.type = current.getType().getName();
    this.parentId = current.getParentID();
    this.active = current.isActive();
    this.lastModified = current.getLastModified();
    this.originalType = current.getType();
    this.fields = readFields( current );
    this.permissions = permissionKeys( current.getPermissions() );
  }

  @Nullable
  private UserGroupInfo currentGroupForFieldAccess() {
    // Re-read on every call, so a group deleted meanwhile also yields null.
    return existing ? UserGroupManager.getRecoveryEnabledInstance().getGroup( id ) : null;
  }

  @Nullable
  private static GroupFieldDefinition<?> findDefinition( @Nonnull String fieldKey ) {
    // The first group-grouped definition with a matching key is returned; null when none matches.
    for( FieldDefinition<?> field : DynamicExtensionManager.getInstance().get( FieldDefinition.class ) ) {
      if( field.getGroupingType() == Type.group && fieldKey.equals( field.getFieldKey() )
          && field instanceof GroupFieldDefinition ) {
        return (GroupFieldDefinition<?>)field;
      }
    }
    return null;
  }

  @Nonnull
  private static Map<String, Object> readFields( @Nonnull UserGroupInfo group ) {
    // Collects each non-structural, keyed, associated and available group field; a null FieldValue
    // is skipped, and values pass through convertFieldValue so reads use the same conversion as
    // writes.
    Map<String, Object> result = new LinkedHashMap<>();
    Set<UserGroupField<Object>> associatedFields = new HashSet<>( FieldAndGroupTypeAssociationMap.getFieldsFor( group.getType() ) );
    for( FieldDefinition<?> candidate : DynamicExtensionManager.getInstance().get( FieldDefinition.class ) ) {
      if( candidate.getGroupingType() != Type.group || !( candidate instanceof GroupFieldDefinition ) ) {
        continue;
      }
      GroupFieldDefinition<?> definition = (GroupFieldDefinition<?>)candidate;
      if( isStructuralField( definition ) || definition.getFieldKey() == null
          || !isDefinitionAssociated( definition, associatedFields ) || !definition.isAvailable( group ) ) {
        continue;
      }
      FieldValue<?> value = definition.getFieldValue( group );
      if( value != null ) {
        result.put( definition.getFieldKey(), convertFieldValue( definition, value.getValue() ) );
      }
    }
    return result;
  }

  private static boolean isDefinitionAssociated( @Nonnull GroupFieldDefinition<?> definition,
      @Nonnull Set<UserGroupField<Object>> associatedFields ) {
    // Associated when any of the definition's associated field keys equals the key of any field
    // associated with the group type.
    return definition.getAssociatedFieldKeys().stream()
        .anyMatch( key -> associatedFields.stream().anyMatch( field -> key.equals( field.getKey() ) ) );
  }

  @Nullable
  private static Object convertFieldValue( @Nonnull GroupFieldDefinition<?> definition, @Nullable Object value ) {
    // Null stays null for every field kind.
    if( value == null ) {
      return null;
    }
    UserGroupField<?> userGroupField = UserGroupManager.getRecoveryEnabledInstance()
        .getField( definition.getFieldKey() );
    try {
      if( value instanceof String string ) {
        // Plain text fields keep the string as is, and a non-blank parent ID not starting with "{"
        // is kept raw; every other string goes through convertFromString.
        if( userGroupField != null && userGroupField.getValueType() == String.class
            && !( definition instanceof ParentIdGroupFieldDefinition )
            && !( definition instanceof StringListGroupFieldDefinition ) ) {
          return string;
        }
        if( definition instanceof ParentIdGroupFieldDefinition && !string.trim().startsWith( "{" )
            && !string.trim().isEmpty() ) {
          return string;
        }
        return definition.convertFromString( string );
      }
      // Integer lists sent as arrays are joined with semicolons, so integers 1, 2 and 3 become
      // "1;2;3" before conversion.
      if( definition instanceof IntegerListGroupFieldDefinition && value instanceof List ) {
        String legacy = ( (List<?>)value ).stream().map( String::valueOf )
            .collect( Collectors.joining( ";" ) );
        return definition.convertFromString( legacy );
      }
      // Structural and string-list fields are serialized to JSON and parsed by the definition.
      if( definition instanceof MembersGroupFieldDefinition || definition instanceof PermissionGroupFieldDefinition
          || definition instanceof StringListGroupFieldDefinition
          || definition instanceof ParentIdGroupFieldDefinition ) {
        return definition.convertFromString( new Json().toJson( value ) );
      }
      // A value already of the field's value type is returned unchanged; otherwise it is
      // round-tripped through JSON into the field's generic type, and without a field the
      // definition parses its JSON text.
      if( userGroupField != null && userGroupField.getValueType().isInstance( value ) ) {
        return value;
      }
      if( userGroupField != null ) {
        java.lang.reflect.Type type = userGroupField.getGenericType();
        return new Json().fromJson( new Json().toJson( value ), type );
      }
      return definition.convertFromString( new Json().toJson( value ) );
    } catch( RuntimeException exception ) {
      // Any conversion failure becomes 400 invalid_group_field for this field key.
      throw badRequest( "invalid_group_field", "A group field value is invalid.", definition.getFieldKey(), exception );
    }
  }

  private static boolean isStructuralField( @Nonnull GroupFieldDefinition<?> definition ) {
    // These three kinds are kept in parentId, permissions, members and updateData instead of the
    // field map.
    return definition instanceof ParentIdGroupFieldDefinition
        || definition instanceof PermissionGroupFieldDefinition
        || definition instanceof MembersGroupFieldDefinition;
  }

  private static void ensureFieldEditable( @Nonnull GroupFieldDefinition<?> definition,
                                           @Nullable UserGroupInfo current ) {
    // Drafts have no type restrictions to apply here.
    if( current == null ) {
      return;
    }
    GroupTypeDef typeDefinition = requireDefinition( current.getType() );
    // Permission fields map to the permission restriction, member fields to the membership
    // restriction, and every other field, the parent field included, to the data restriction.
    GroupTypeDef.GroupTypeRestrictions restriction = definition instanceof PermissionGroupFieldDefinition
        ? GroupTypeDef.GroupTypeRestrictions.PreventPermissionEditing
        : definition instanceof MembersGroupFieldDefinition
        ? GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing
        : GroupTypeDef.GroupTypeRestrictions.PreventDataEditing;
    if( typeDefinition.isRestrictedBy( restriction ) ) {
      throw ApiException.conflict( "group_field_editing_forbidden",
          "This group field cannot be edited for this group type." );
    }
  }

  private void revalidateStagedFields( @Nullable UserGroupInfo current ) {
    // Each staged key must still resolve to a definition that is available for the group as read
    // in this commit and is still editable for its type.
    for( String fieldKey : stagedFieldKeys ) {
      GroupFieldDefinition<?> definition = findDefinition( fieldKey );
      if( definition == null || !definition.isAvailable( current ) ) {
        throw ApiException.forbidden( "group_field_forbidden", "The requested group field is no longer available." );
      }
      ensureFieldEditable( definition, current );
    }
  }

  @Nonnull
  static GroupTypeDef requireDefinition( @Nonnull GroupType type ) {
    // The first registered definition with an equal group type is used; an unregistered type fails
    // with 400 unsupported_group_type.
    return ServerPluginManager.getInstance().get( GroupTypeDef.class ).stream()
        .filter( definition -> definition.getGroupType().equals( type ) )
        .findFirst()
        .orElseThrow( () -> badRequest( "unsupported_group_type", "The group type is not registered.", "type" ) );
  }

  private static void requireReadPermission() {
    // Reading needs the users and groups manager permission; changes need the admin variant.
    if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) ) {
      throw ApiException.forbidden( "groups_read_forbidden", "Reading groups is not permitted." );
    }
  }

  static void requireAdminPermission() {
    if( !hasAdminPermission() ) {
      throw ApiException.forbidden( "groups_write_forbidden", "Changing groups is not permitted." );
    }
  }

  private static boolean hasAdminPermission() {
    return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN );
  }

  @Nonnull
  static RuntimeException mapWriteFailure( @Nonnull RuntimeException exception ) {
    // API errors pass through; field validation failures become 400, persistence failures 500, and
    // any other runtime failure 409 group_change_rejected.
    if( exception instanceof ApiException apiException ) {
      return apiException;
    }
    if( exception instanceof FieldValidationException ) {
      return badRequest( "invalid_group_field", "A group field value is invalid.", "fields", exception );
    }
    if( exception instanceof PersistenceException ) {
      return new ApiException( 500, "group_persistence_failed", "The group change could not be stored.",
          List.of(), exception );
    }
    return new ApiException( 409, "group_change_rejected", "The group change conflicts with the current server state.",
        List.of(), exception );
  }

  private static void cleanupCreatedGroup( @Nonnull UserGroupManager manager, @Nonnull GUID createdId,
                                           @Nonnull Throwable original ) {
    try {
      // The group is deleted only when it exists, and a cleanup failure is added to the original
      // throwable as suppressed so the original failure is the one reported.
      if( manager.getGroup( createdId ) != null ) {
        manager.deleteGroup( createdId );
      }
    } catch( RuntimeException cleanupFailure ) {
      original.addSuppressed( cleanupFailure );
    }
  }

  @Nonnull
  private static Permission permission( @Nullable String value ) {
    // Blank keys and keys unknown to Permission.valueOf both fail with 400
    // invalid_group_permission.
    if( value == null || value.trim().isEmpty() ) {
      throw badRequest( "invalid_group_permission", "A permission key is invalid.", "permissions" );
    }
    try {
      return Permission.valueOf( value );
    } catch( IllegalArgumentException exception ) {
      throw badRequest( "invalid_group_permission", "A permission key is invalid.", "permissions", exception );
    }
  }

  @Nonnull
  private static GUID guid( @Nullable String value, @Nonnull String property ) {
    try {
      return new GUID( Objects.requireNonNull( value ) );
    } catch( RuntimeException exception ) {
      throw badRequest( "invalid_group_member", "A group member identifier is invalid.", property, exception );
    }
  }

  private static void requireMemberExists( @Nonnull GUID member ) {
    // Members must resolve to a user account; an unknown ID fails with 400 before any write.
    if( UserManager.getRecoveryEnabledInstance().getUserAccount( member ) == null ) {
      throw badRequest( "group_member_not_found", "A referenced user does not exist.", "members" );
    }
  }

  @Nonnull
  private static Map<GUID, Set<MembershipType>> currentMembers( @Nonnull UserGroupInfo group ) {
    LinkedHashMap<GUID, Set<MembershipType>> result = new LinkedHashMap<>();
    // Type sets are copied so later diffing cannot modify the stored group's sets.
    group.getMemberIDs().forEach( member -> result.put( member, new HashSet<>( group.getMembershipTypes( member ) ) ) );
    return result;
  }

  private static void memberDiff( @Nonnull Map<GUID, Set<MembershipType>> current,
                                  @Nonnull Map<GUID, Set<MembershipType>> desired,
                                  @Nonnull Map<GUID, Set<MembershipType>> added,
                                  @Nonnull Map<GUID, Set<MembershipType>> removed ) {
    // Every member in either map is compared. Example: stored {u: {A}}, desired {u: {A, B}, v: {}}
    // gives added {u: {B}, v: {}} and nothing removed.
    Set<GUID> members = new HashSet<>( current.keySet() );
    members.addAll( desired.keySet() );
    members.forEach( member -> {
      Set<MembershipType> currentTypes = current.getOrDefault( member, Set.of() );
      Set<MembershipType> desiredTypes = desired.getOrDefault( member, Set.of() );
      Set<MembershipType> toAdd = new HashSet<>( desiredTypes );
      toAdd.removeAll( currentTypes );
      Set<MembershipType> toRemove = new HashSet<>( currentTypes );
      toRemove.removeAll( desiredTypes );
      // A new member without membership types still needs an explicit, empty add entry
      if( !toAdd.isEmpty() || !current.containsKey( member ) && desiredTypes.isEmpty() ) {
        added.put( member, toAdd );
      }
      // A member missing from the desired map gets a remove entry even when it had no types, so it
      // still leaves the group.
      if( !toRemove.isEmpty() || current.containsKey( member ) && !desired.containsKey( member ) ) {
        removed.put( member, toRemove );
      }
    } );
  }

  /**
   * Calculates the exact membership operation for a desired state. An existing member whose types
   * are unchanged is a no-op.
   */
  static @Nonnull MembershipChange membershipChange( boolean directMember, @Nonnull GUID member,
                                                     @Nonnull Set<MembershipType> current,
                                                     @Nonnull Set<MembershipType> desired ) {
    // Example: a direct member with types {A} staying at {A} yields an empty change; a non-direct
    // member with desired {} yields an add entry with an empty type set.
    Map<GUID, Set<MembershipType>> added = new HashMap<>();
    Map<GUID, Set<MembershipType>> removed = new HashMap<>();
    Set<MembershipType> toAdd = new HashSet<>( desired );
    toAdd.removeAll( current );
    Set<MembershipType> toRemove = new HashSet<>( current );
    toRemove.removeAll( desired );
    if( !directMember || !toAdd.isEmpty() ) {
      added.put( member, toAdd );
    }
    if( !toRemove.isEmpty() ) {
      removed.put( member, toRemove );
    }
    return new MembershipChange( Collections.unmodifiableMap( added ), Collections.unmodifiableMap( removed ) );
  }

  /**
   * Carries the unmodifiable add and remove maps built by membershipChange; isEmpty is true only
   * when neither has entries.
   */
  record MembershipChange( @Nonnull Map<GUID, Set<MembershipType>> added,
                           @Nonnull Map<GUID, Set<MembershipType>> removed ) {
    boolean isEmpty() {
      return added.isEmpty() && removed.isEmpty();
    }
  }

  @Nonnull
  private static List<String> permissionKeys( @Nonnull Set<Permission> permissions ) {
    // Sorted so the exposed list does not depend on set iteration order.
    return permissions.stream().map( Permission::getKey ).sorted().toList();
  }

  private static int descendantHeight( @Nonnull GUID id, @Nonnull Set<UserGroupInfo> groups ) {
    // Height of the subtree below id: 0 for a group without children. Example: G with child C1 and
    // grandchild C2 gives 2; every level scans all groups.
    int result = 0;
    for( UserGroupInfo group : groups ) {
      if( id.equals( group.getParentID() ) ) {
        result = Math.max( result, 1 + descendantHeight( group.getID(), groups ) );
      }
    }
    return result;
  }

  @Nonnull
  private static ApiException badRequest( @Nonnull String code, @Nonnull String message,
                                          @Nonnull String property ) {
    // Body errors carry one detail with the body location and the offending property.
    return ApiException.badRequest( code, message, "body", property );
  }

  @Nonnull
  private static ApiException badRequest( @Nonnull String code, @Nonnull String message,
                                          @Nonnull String property, @Nonnull Throwable cause ) {
    return badRequest( code, message, "body", property, cause );
  }

  @Nonnull
  private static ApiException badRequest( @Nonnull String code, @Nonnull String message,
                                          @Nonnull String location, @Nonnull String property,
                                          @Nonnull Throwable cause ) {
    // The error code and message appear both on the exception and in its single detail entry.
    return new ApiException( 400, code, message,
        List.of( new ApiErrorDetail( location, property, code, message ) ), cause );
  }

  /**
   * Holds the parent, permissions and members a commit aims for; the constructor copies the set,
   * the map and each member's type set, so later changes to the inputs do not affect it.
   */
  private static final class DesiredState {
    private final GUID parentId;
    private final Set<Permission> permissions;
    private final Map<GUID, Set<MembershipType>> members;

    private DesiredState( @Nullable GUID parentId, @Nonnull Set<Permission> permissions,
                          @Nonnull Map<GUID, Set<MembershipType>> members ) {
      this.parentId = parentId;
      this.permissions = new HashSet<>( permissions );
      this.members = new LinkedHashMap<>();
      members.forEach( ( member, types ) -> this.members.put( member, new HashSet<>( types ) ) );
    }
  }

  /** Compact group listing representation. */
  @JsonData
  @InternalApi
  public static final class GroupSummary {
    private final GUID id;
    private final String name;
    private final String displayName;
    private final String type;
    @Nullable
    private final GUID parentId;
    private final boolean active;

    /**
     * Values are copied at construction, so a summary does not follow later changes to the group.
     */
    private GroupSummary( @Nonnull UserGroupInfo group ) {
      this.id = group.getID();
      this.name = group.getName();
      this.displayName = group.getDisplayName();
      this.type = group.getType().getName();
      this.parentId = group.getParentID();
      this.active = group.isActive();
    }

    @Nonnull
    public GUID getId() {
      return id;
    }

    @Nonnull
    public String getName() {
      return name;
    }

    @Nonnull
    public String getDisplayName() {
      return displayName;
    }

    @Nonnull
    public String getType() {
      return type;
    }
  }
}
