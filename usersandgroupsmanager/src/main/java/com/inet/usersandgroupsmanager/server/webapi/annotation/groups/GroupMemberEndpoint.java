/*
 * Exposes each member of one group as a Web API resource. `list` and `resolve` build resources
 * from a `UserGroupInfo` snapshot, `create` builds an empty one, and the setters take the request
 * body. `commit` and `delete` then write through the `UserGroupManager`. Each resource keeps the
 * group's `lastModified` from when it was read, and every write re-reads the group and rejects the
 * request if that value has moved on. All public entry points first call
 * `GroupEndpoint.requireAdminPermission`.
 */
package com.inet.usersandgroupsmanager.server.webapi.annotation.groups;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.ApiPreviewMode;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.plugin.webapi.api.annotation.Set;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * READ-WRITE Web API for group membership and membership types.
 */
@JsonData
@ApiEndpoint(path = "/usersandgroups/groups/{groupId}/members", title = "Group members")
@InternalApi
public final class GroupMemberEndpoint {
  /**
   * Fixed at construction; it is also the key for the per-group semaphore taken by `commit` and
   * `delete`.
   */
  private final GUID groupId;

  /**
   * Stays null on a resource from `create` until the body supplies it; `requireUser` rejects a
   * null value at commit time.
   */
  @Get
  @Nullable
  private GUID userId;

  /**
   * For a read member this holds sorted keys in a list from `Stream.toList`, which cannot be
   * modified, so the setter replaces it rather than changing it. A null value, which only
   * `setMembershipTypes(null)` can produce, is rejected in `parseMembershipTypes`.
   */
  @Get
  @Nullable
  private List<String> membershipTypes = new ArrayList<>();

  /**
   * The group version captured on read or after a successful commit; `validateVersion` requires an
   * exact match.
   */
  private long lastModified;

  /**
   * True for resources built from an existing membership, and after a commit that `refresh`
   * confirms. It decides whether `commit` treats the request as an update (member must exist) or
   * an add (member must not exist).
   */
  private boolean existing;

  /**
   * All group lookups go through this supplier, and tests can swap it. User lookups in
   * `requireUser` do not use it.
   */
  private static volatile Supplier<UserGroupManager> managerSupplier = UserGroupManager::getRecoveryEnabledInstance;

  /**
   * Used only by `create`: `userId` stays null, the type list stays empty and `existing` stays
   * false.
   */
  private GroupMemberEndpoint(@Nonnull UserGroupInfo group) {
    groupId = group.getID();
    lastModified = group.getLastModified();
  }

  /**
   * Keys are sorted so the same membership always renders its types in the same order.
   */
  private GroupMemberEndpoint(@Nonnull UserGroupInfo group, @Nonnull GUID userId) {
    groupId = group.getID();
    this.userId = userId;
    membershipTypes = group.getMembershipTypes(userId)
                           .stream()
                           .map(MembershipType::getKey)
                           .sorted()
                           .toList();
    lastModified = group.getLastModified();
    existing = true;
  }

  /**
   * List the memberships of a group.
   * 
   * @param parent group endpoint
   * @return immutable member resources
   */
  @Get
  public static @Nonnull List<GroupMemberEndpoint> list(@Nonnull GroupEndpoint parent) {
    GroupEndpoint.requireAdminPermission();
    UserGroupInfo info = requireGroup(parent.groupId());
    // Members are ordered by the string form of their GUID, which gives a stable listing order.
    return Collections.unmodifiableList(info.getMemberIDs()
                                            .stream()
                                            .sorted((first, second) -> first.toString().compareTo(second.toString()))
                                            .map(userId -> new GroupMemberEndpoint(info, userId))
                                            .toList());
  }

  @Create
  public static @Nonnull GroupMemberEndpoint create(@Nonnull GroupEndpoint parent) {
    GroupEndpoint.requireAdminPermission();
    // Only checks that the group exists; whether its type allows membership editing is checked
    // later, in `commit`.
    return new GroupMemberEndpoint(requireGroup(parent.groupId()));
  }

  @Resolve
  public static @Nullable GroupMemberEndpoint resolve(@Nonnull GroupEndpoint parent, @Nonnull GUID userId) {
    GroupEndpoint.requireAdminPermission();
    UserGroupInfo info = requireGroup(parent.groupId());
    // Returns null when the user is not a member of the group.
    return info.getMemberIDs().contains(userId) ? new GroupMemberEndpoint(info, userId) : null;
  }

  @Set
  public void setUserId(@Nullable GUID value) {
    // On an existing membership the ID may be resent unchanged but not altered; `existing` implies
    // `userId` was set by the constructor, so `equals` has a non-null receiver.
    if (existing && !userId.equals(value)) {
      throw ApiException.conflict("group_member_identity_immutable", "The member ID cannot be changed.");
    }
    userId = value;
  }

  @Set
  public void setMembershipTypes(@Nullable List<String> values) {
    // Copies the list so later changes to the caller's list have no effect; null is kept so that
    // `commit` can report it.
    membershipTypes = values == null ? null : new ArrayList<>(values);
  }

  /**
   * Add a membership or replace the membership types of an existing membership.
   * 
   * @param previewMode The mode into which the commit is executed.
   */
  @Commit
  public void commit(@Nonnull ApiPreviewMode previewMode) {
    GroupEndpoint.requireAdminPermission();
    // The version check, the validation and the write all run while holding both the semaphore for
    // this group and its monitor.
    try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore(groupId)) {
      synchronized (semaphore) {
        UserGroupManager manager = managerSupplier.get();
        UserGroupInfo info = requireGroup(groupId);
        // Checked first, so a stale resource fails with a conflict before any other validation
        // runs.
        validateVersion(info);
        GroupTypeDef definition = editableDefinition(info);
        requireUser();

        // Decides add versus update: a read membership that has vanished is "not found", while a
        // new membership for an existing member is a conflict.
        boolean memberExists = info.getMemberIDs().contains(userId);
        if (existing && !memberExists) {
          throw ApiException.notFound("group_member_not_found", "The membership no longer exists.");
        }
        if (!existing && memberExists) {
          throw ApiException.conflict("group_member_exists", "The user is already a member of this group.");
        }
        // Duplicate keys collapse here: for example, `["Admin", "admin"]` yields one type, so the
        // cardinality check sees 1.
        java.util.Set<MembershipType> newTypes = parseMembershipTypes(definition);
        if (!definition.getMemberToTypeCardinality().isAcceptableNumberOfTypes(newTypes.size())) {
          throw ApiException.badRequest("group_membership_cardinality",
                                        "The number of membership types is invalid.",
                                        "body",
                                        "membershipTypes");
        }
        // The `true` flag marks this as an add or update check; `delete` passes `false`.
        GroupEndpoint.validateMembershipSecurity(manager, info, userId, true);

        // A new member has no current types, so the whole new set is passed as the change.
        java.util.Set<MembershipType> currentTypes = memberExists ? info.getMembershipTypes(userId) : java.util.Set.of();
        GroupEndpoint.MembershipChange change = GroupEndpoint.membershipChange(memberExists, userId, currentTypes, newTypes);
        // An inactive group refuses the change only when the computed change contains additions.
        if (!info.isActive() && !change.added().isEmpty()) {
          throw ApiException.conflict("group_inactive", "Membership cannot be added to an inactive group.");
        }
        // Preview returns only after all validation has run, so it reports the same errors as a
        // real commit. A change that does nothing also returns early and leaves `lastModified`
        // unchanged.
        if (previewMode.isEnabled() || change.isEmpty()) {
          return;
        }
        try {
          manager.updateGroupMembers(groupId, change.added(), change.removed());
          // Refreshing the version lets the same resource be committed again without a
          // stale-version conflict, and it turns a created resource into an existing one.
          refresh(manager);
        } catch (RuntimeException e) {
          throw GroupEndpoint.mapWriteFailure(e);
        }
      }
    }
  }

  /**
   * Remove a membership.
   * 
   * @param previewMode The mode into which the delete is executed.
   */
  @Delete
  public void delete(@Nonnull ApiPreviewMode previewMode) {
    GroupEndpoint.requireAdminPermission();
    try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore(groupId)) {
      synchronized (semaphore) {
        UserGroupManager manager = managerSupplier.get();
        UserGroupInfo info = requireGroup(groupId);
        validateVersion(info);
        // Called only for its editability check; the definition itself is not needed for removal.
        editableDefinition(info);
        if (!info.getMemberIDs().contains(userId)) {
          throw ApiException.notFound("group_member_not_found", "The membership no longer exists.");
        }
        GroupEndpoint.validateMembershipSecurity(manager, info, userId, false);
        if (previewMode.isEnabled()) {
          return;
        }
        try {
          // Removal is expressed as this user mapped to an empty type set, with nothing added.
          // Unlike `commit`, no refresh follows.
          manager.updateGroupMembers(groupId, Map.of(), Map.of(userId, new HashSet<>()));
        } catch (RuntimeException e) {
          throw GroupEndpoint.mapWriteFailure(e);
        }
      }
    }
  }

  private void validateVersion(@Nonnull UserGroupInfo group) {
    // Any change to the group since the read, not only a change to this member, makes the resource
    // stale.
    if (group.getLastModified() != lastModified) {
      throw ApiException.conflict("group_member_stale", "The group has changed since the membership was read.");
    }
  }

  private @Nonnull java.util.Set<MembershipType> parseMembershipTypes(@Nonnull GroupTypeDef definition) {
    if (membershipTypes == null) {
      throw ApiException.badRequest("group_membership_types_required",
                                    "Membership types must be an array.",
                                    "body",
                                    "membershipTypes");
    }
    // Lookup is by key regardless of case; the stored and the incoming keys are both lower-cased.
    Map<String, MembershipType> supported = definition.getMembershipTypes()
                                                      .stream()
                                                      .collect(Collectors.toMap(type -> type.getKey().toLowerCase(), type -> type));
    java.util.Set<MembershipType> result = new HashSet<>();
    for (String key : membershipTypes) {
      // A null entry and an unknown key both fail with the same error, and the first bad entry
      // ends the loop.
      if (key == null || !supported.containsKey(key.toLowerCase())) {
        throw ApiException.badRequest("group_membership_type_invalid",
                                      "The membership type is not supported.",
                                      "body",
                                      "membershipTypes");
      }
      result.add(supported.get(key.toLowerCase()));
    }
    return result;
  }

  private void requireUser() {
    // Runs inside `commit` after the version check, so a missing `userId` is reported only for an
    // otherwise current resource.
    if (userId == null) {
      throw ApiException.badRequest("group_member_required", "A user ID is required.", "body", "userId");
    }
    if (UserManager.getRecoveryEnabledInstance().getUserAccount(userId) == null) {
      throw ApiException.badRequest("group_member_not_found", "The user does not exist.", "body", "userId");
    }
  }

  private static @Nonnull GroupTypeDef editableDefinition(@Nonnull UserGroupInfo group) {
    GroupTypeDef definition = GroupEndpoint.requireDefinition(group.getType());
    // Both `commit` and `delete` pass through here, so a group type restricted by
    // `PreventMembershipEditing` refuses both adds and removals.
    if (definition.isRestrictedBy(GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing)) {
      throw ApiException.conflict("group_membership_editing_forbidden",
                                  "Membership editing is not permitted for this group type.");
    }
    return definition;
  }

  private static @Nonnull UserGroupInfo requireGroup(@Nonnull GUID groupId) {
    UserGroupInfo group = managerSupplier.get().getGroup(groupId);
    // A missing group surfaces as "not found" to every caller, including `list`, `create` and
    // `resolve`.
    if (group == null) {
      throw ApiException.notFound("group_not_found", "The group does not exist.");
    }
    return group;
  }

  private void refresh(@Nonnull UserGroupManager manager) {
    UserGroupInfo group = manager.getGroup(groupId);
    // If the group has disappeared after the write, the old version and `existing` flag are kept.
    if (group != null) {
      lastModified = group.getLastModified();
      existing = true;
    }
  }

  static void setManagerSupplierForTests(@Nonnull Supplier<UserGroupManager> supplier) {
    // A null supplier is rejected immediately, so lookups never fail later on a missing supplier.
    managerSupplier = Objects.requireNonNull(supplier);
  }
}
