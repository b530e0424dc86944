/*
 * Exposes user accounts through a web API for searching, resolving one account, reading and
 * staging field values, and committing or deleting them. An instance is a staged view of one
 * account: resolve copies the account's header values and its lastModified stamp, the setters only
 * parse and validate into pendingFields, and commit turns them into one UserUpdateData that is
 * written through user-data, login-settings and permission calls. The stamp is compared again at
 * commit and delete, so an account changed in between yields a conflict. Read and write access is
 * decided per field definition class, with admin permission needed for the security classes. When
 * a write fails, an existing account is restored from a snapshot and a newly created one is
 * deleted.
 */
package com.inet.usersandgroupsmanager.server.webapi.annotation.users;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.ApiPreviewMode;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.plugin.webapi.api.annotation.Set;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchID;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.user.BooleanUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.CoreUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.CurrencyUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.DateUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.DoubleUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.HintUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.IntegerUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.LoginsUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.MembershipsUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.PermissionUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.StayLoggedInSessionsUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.StringListUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.StringUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.TimeUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * User WebAPI endpoint based on {@link com.inet.plugin.webapi.api.annotation.ApiEndpoint}.
 */
@ApiEndpoint(path = "/usersandgroups/users")
@InternalApi
public final class UserEndpoint {

  /**
   * Caps the list result. The search itself asks for up to 10000 hits, and hits whose account no
   * longer resolves are skipped without counting toward this cap.
   */
  private static final int MAX_ENTRIES = 5000;
  /**
   * Error codes carried in ApiException responses: 400 for unknown or invalid fields, 500 for
   * write failures via persistenceFailure, 403 for membership changes.
   */
  private static final String UNKNOWN_FIELD_CODE = "user_field_unknown";
  private static final String INVALID_FIELD_CODE = "user_field_invalid";
  private static final String PERSISTENCE_CODE = "user_persistence_failed";
  private static final String MEMBERSHIPS_READ_ONLY_CODE = "user_memberships_read_only";

  /**
   * For a staged new user this holds a generated id until persistNewAccount replaces it, through
   * copyFrom, with the id of the account that was actually created.
   */
  @Get
  private GUID id;

  @Get
  private UserAccountType type;

  @Get
  private boolean active;

  @Get
  private String displayName;

  /**
   * Optimistic-lock stamp. Commit and delete compare it with the stored account and reject with a
   * conflict when the two differ. For a new user it stays 0 until the account is created and
   * copied back.
   */
  @Get
  private long lastModified;

  @Get
  private long lastAccess;

  /**
   * Decides whether commit creates or updates, whether the per-id lock is taken, and whether the
   * type may still change. It is set true after creation and reset to false if rollback deletes
   * the created account.
   */
  private boolean existing;
  /**
   * Parsed values in submission order. A key submitted twice produces two entries, and both are
   * passed to save in that order at commit.
   */
  private final List<PendingField> pendingFields = new ArrayList<>();

  /**
   * Builds the staged view of a stored account, including its lastModified stamp.
   */
  private UserEndpoint(@Nonnull UserAccount account) {
    copyFrom(account);
    existing = true;
  }

  /**
   * Defaults for a staged new account: Standard type, active, and the generated id's text as
   * display name.
   */
  private UserEndpoint() {
    id = GUID.generateNew();
    type = UserAccountType.Standard;
    active = true;
    displayName = id.toString();
    existing = false;
  }

  /**
   * Searches user accounts.
   *
   * @param query user search query
   * @return summaries of the found users, at most {@link #MAX_ENTRIES}
   */
  @Get
  public static @Nonnull List<UserSummary> list(@Nullable String query) {
    requireReadPermission();
    // A null query counts as empty. The same trimmed text also feeds searchId, so " ann " and
    // "ann" share one search id.
    String searched = query == null ? "" : query.trim();
    List<SearchCondition> conditions = new ArrayList<>();
    conditions.add(new SearchCondition("useraccountid", SearchCondition.SearchTermOperator.StartsWith, ""));
    SearchResult<GUID> result;
    // Any runtime failure of the search, including one caused by a malformed query, is reported as
    // a 400 against the query parameter.
    try {
      result = UserManager.getRecoveryEnabledInstance()
          .searchAsUser(searched, conditions, Collections.emptyList(), 10000, searchId(searched));
    } catch (RuntimeException e) {
      throw ApiException.badRequest("user_search_invalid", "The user search query is invalid.", "query", "query");
    }

    List<UserSummary> summaries = new ArrayList<>();
    for (SearchResultEntry entry : result.getEntries()) {
      // Each hit is looked up again; the cast relies on the search returning GUID ids.
      UserAccount account = UserManager.getRecoveryEnabledInstance().getUserAccount((GUID)entry.getId());
      if (account != null) {
        summaries.add(UserSummary.from(account));
      }
      // Checked after adding, so the loop stops once exactly MAX_ENTRIES summaries exist; 6000
      // resolvable hits give 5000 summaries.
      if (summaries.size() == MAX_ENTRIES) {
        break;
      }
    }
    return summaries;
  }

  /**
   * Creates a transient user instance. No user is persisted before {@link #commit(ApiPreviewMode)} is called.
   *
   * @return a new staged user endpoint
   */
  @Create
  public static @Nonnull UserEndpoint create() {
    // Only write permission is checked here. Type restrictions and target checks wait until
    // commit.
    requireWritePermission();
    return new UserEndpoint();
  }

  /**
   * Resolves a single user account by its unique identity value.
   *
   * @param userId unique user id
   * @return the user endpoint or null
   */
  @Resolve
  public static @Nullable UserEndpoint resolve(@Nonnull GUID userId) {
    requireReadPermission();
    // Any runtime failure of the lookup, like a missing account, yields null.
    try {
      UserAccount account = UserManager.getRecoveryEnabledInstance().getUserAccountAsUser(userId);
      return account != null ? new UserEndpoint(account) : null;
    } catch (RuntimeException e) {
      // Lookup failures are treated like a missing user.
      return null;
    }
  }

  /**
   * Returns all readable and available user fields. Sensitive values are exposed only to administrators.
   *
   * @return field keys and values
   */
  @Get
  public @Nonnull Map<String, Object> getFields() {
    requireReadPermission();
    Map<String, Object> values = new LinkedHashMap<>();
    // For a staged new user this is null, so every availability check and value read sees a null
    // account.
    UserAccount account = currentAccount();
    for (UserFieldDefinition<?> definition : userFieldDefinitions()) {
      try {
        // A field is skipped when it has no key, is not readable, is a security field and the
        // caller is not admin, or is not available for this account.
        if (definition.getFieldKey() == null
            || !isReadableField(definition)
            || isSecurityField(definition) && !hasAdminPermission()
            || !definition.isAvailable(account)) {
          continue;
        }
        FieldValue fieldValue = definition.getFieldValue(account);
        // Null values are left out of the map, so getField reports such fields as not found.
        if (fieldValue != null) {
          // Keys keep the definition's own spelling. Values are decoded from JSON text, and login
          // entries are reduced to safe metadata.
          values.put(definition.getFieldKey(), publicFieldValue(definition, fieldValue));
        }
      } catch (RuntimeException e) {
        // A single custom renderer/value must not make the complete user API unavailable.
      }
    }
    return values;
  }

  /**
   * Returns one readable and available user field.
   *
   * @param fieldKey field key
   * @return field value
   */
  @Get(path = "fields/{fieldKey}")
  public @Nullable Object getField(@Nonnull String fieldKey) {
    // The lookup ignores case. Read permission is not checked here but inside getFields below.
    UserFieldDefinition<?> definition = findDefinition(fieldKey);
    if (definition == null) {
      throw ApiException.notFound("user_field_not_found", "The requested user field does not exist.");
    }
    // Refusing here first lets a hidden field answer 403 rather than 404.
    if (!isReadableField(definition) || isSecurityField(definition) && !hasAdminPermission()) {
      throw ApiException.forbidden("user_field_forbidden", "The requested user field is not available through this API.");
    }
    // Builds the whole map and picks one entry. A field whose value is null, or whose value read
    // threw, therefore answers 404.
    Map<String, Object> values = getFields();
    if (!values.containsKey(definition.getFieldKey())) {
      throw ApiException.notFound("user_field_not_found", "The requested user field does not exist.");
    }
    return values.get(definition.getFieldKey());
  }

  /**
   * Stages multiple user field changes.
   *
   * @param values field keys and submitted values
   */
  @Set(path = "fields")
  public void setFields(@Nullable Map<String, Object> values) {
    // A null body stages nothing.
    if (values == null) {
      return;
    }
    // If one entry fails, an exception is thrown, and entries staged earlier in the same call stay
    // in pendingFields.
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      stageField(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Stages a single user field change.
   *
   * @param fieldKey field key
   * @param value submitted value
   */
  @Set(path = "fields/{fieldKey}")
  public void setDynamicField(@Nonnull String fieldKey, @Nullable Object value) {
    // Same checks and staging as one entry of setFields.
    stageField(fieldKey, value);
  }

  /**
   * Sets the account type of a new user. The type of existing users cannot be changed.
   *
   * @param type account type
   */
  @Set
  public void setType(@Nonnull UserAccountType type) {
    // Checked before the null test, so an existing user gets the read-only error even for a null
    // type.
    if (existing) {
      throw ApiException.badRequest("user_type_read_only", "The account type cannot be changed.", "body", "type");
    }
    if (type == null) {
      throw ApiException.badRequest("user_type_required", "An account type is required.", "body", "type");
    }
    // Administrator is refused here, and commit checks the type again for new accounts.
    rejectInternalAccountType(type);
    this.type = type;
  }

  /**
   * Commits staged changes.
   *
   * @param previewMode preview mode
   */
  @Commit
  public void commit(@Nonnull ApiPreviewMode previewMode) {
    // Write permission is checked again at commit, not only at create.
    requireWritePermission();
    // An existing account is locked by a semaphore for its id and synchronized on it, so commits
    // and deletes holding the same id's semaphore run one after another.
    if (existing) {
      // Serialize changes to the same account.
      try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore(id)) {
        synchronized (semaphore) {
          commitLocked(previewMode);
        }
      }
    } else {
      // A new account has no stored id yet; persistNewAccount takes the lock once the account
      // exists.
      commitLocked(previewMode);
    }
  }

  /**
   * Every check runs before the preview exit, so a preview reports the same errors a real commit
   * would: existence, staleness, type, target privileges, and field and permission rules.
   */
  private void commitLocked(@Nonnull ApiPreviewMode previewMode) {
    UserManager userManager = UserManager.getRecoveryEnabledInstance();
    UserAccount account = existing ? userManager.getUserAccount(id) : null;
    if (existing && account == null) {
      throw ApiException.notFound("user_not_found", "The user no longer exists.");
    }
    // If the account was read with stamp 100 and then saved elsewhere as 120, this conflict forces
    // the client to resolve the account again.
    if (existing && account.getLastModified() != lastModified) {
      throw ApiException.conflict("user_stale", "The user has changed since it was read.");
    }
    if (!existing) {
      rejectInternalAccountType(type);
    }
    // Non-admins may only create Standard accounts.
    if (!existing && !SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN)
        && type != UserAccountType.Standard) {
      throw ApiException.forbidden("user_admin_required", "Administrative permission is required for this account type.");
    }
    // Returns at once for new accounts, because account is null.
    checkTargetPrivileges(account);
    UserUpdateData update = prepareUpdate(account);
    rejectGroupMembershipChanges(update);

    if (previewMode.isEnabled()) {
      // A preview only validates and persists nothing.
      return;
    }
    // Only reached outside preview.
    persist(userManager, account, update);
  }

  /**
   * Deletes the user account.
   */
  @Delete
  public void delete() {
    // Uses the same lock and staleness check as commit, so an account changed after it was read is
    // not deleted.
    requireWritePermission();
    try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore(id)) {
      synchronized (semaphore) {
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        UserAccount account = userManager.getUserAccount(id);
        if (account == null) {
          throw ApiException.notFound("user_not_found", "The user no longer exists.");
        }
        if (account.getLastModified() != lastModified) {
          throw ApiException.conflict("user_stale", "The user has changed since it was read.");
        }
        // Non-admins cannot delete an account that holds admin or configuration permission.
        checkTargetPrivileges(account);
        try {
          userManager.deleteUserAccount(id);
        } catch (RuntimeException e) {
          // Storage failures are wrapped as a 500 with the cause attached.
          throw persistenceFailure(e);
        }
      }
    }
  }

  /**
   * Refreshes every exposed header value, including lastModified, so the instance matches the
   * stored account after creation.
   */
  private void copyFrom(@Nonnull UserAccount account) {
    id = account.getID();
    type = account.getAccountType();
    active = account.isActive();
    displayName = account.getDisplayName();
    lastModified = account.getLastModified();
    lastAccess = account.getLastAccess();
  }

  /**
   * Reads the account again on every call, with no caching; returns null for a new user.
   */
  private @Nullable UserAccount currentAccount() {
    return existing ? UserManager.getRecoveryEnabledInstance().getUserAccount(id) : null;
  }

  private void stageField(@Nullable String fieldKey, @Nullable Object value) {
    // Checks run in this order: known key, writable class, available and editable for the current
    // account, admin for security fields, then parse and validate.
    UserFieldDefinition<?> definition = findDefinition(fieldKey);
    if (definition == null) {
      // The unknown key is named as the offending field of the request body.
      throw ApiException.badRequest(UNKNOWN_FIELD_CODE, "The submitted user field is not registered.", "body", fieldKey);
    }
    if (!isWritableField(definition)) {
      throw ApiException.forbidden("user_field_forbidden", "The submitted user field is not available through this API.");
    }
    UserAccount account = currentAccount();
    if (!definition.isAvailable(account) || !definition.getEditability().isEditable()) {
      throw ApiException.forbidden("user_field_forbidden", "The submitted user field cannot be changed.");
    }
    // Admin permission is required for security fields.
    if (isSecurityField(definition) && !SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN)) {
      throw ApiException.forbidden("user_admin_required", "Administrative permission is required for security fields.");
    }
    Object parsedValue;
    try {
      // Non-string values are turned into JSON text before conversion; a Boolean true arrives as
      // "true", and a list as JSON array text.
      parsedValue = definition.convertFromString(fieldText(value));
      definition.validate(parsedValue);
    } catch (RuntimeException e) {
      // Both conversion and validation errors become a 400 naming the key.
      throw ApiException.badRequest(INVALID_FIELD_CODE, "The submitted user field value is invalid.", "body", fieldKey);
    }
    // Nothing is written yet; the value waits for commit.
    pendingFields.add(new PendingField(definition, parsedValue));
  }

  /**
   * account is null for a new user, and each definition's save must accept that.
   */
  private UserUpdateData prepareUpdate(@Nullable UserAccount account) {
    UserUpdateData update = new UserUpdateData();
    for (PendingField pendingField : pendingFields) {
      // Availability and editability are checked again against the account as it is at commit,
      // since it may have changed after staging.
      if (!pendingField.getDefinition().isAvailable(account) || !pendingField.getDefinition().getEditability().isEditable()) {
        throw ApiException.forbidden("user_field_forbidden", "The submitted user field cannot be changed.");
      }
      try {
        @SuppressWarnings("unchecked")
        UserFieldDefinition<Object> definition = (UserFieldDefinition<Object>)pendingField.getDefinition();
        // save fills the shared update with user data, login settings, permissions or memberships,
        // depending on the field.
        definition.save(account, update, pendingField.getValue());
      } catch (RuntimeException e) {
        // Errors are reported under the failing field's key.
        throw ApiException.badRequest(INVALID_FIELD_CODE, "The submitted user field value is invalid.", "body", pendingField.getDefinition().getFieldKey());
      }
    }
    // Membership changes produced by save are refused before anything is written.
    rejectGroupMembershipChanges(update);
    // Even when staging passed, any permission or login-setting change needs admin at commit time.
    if (!update.getAddedPermissions().isEmpty()
        || !update.getRemovedPermissions().isEmpty()
        || !update.getAddedLoginSettings().isEmpty()
        || !update.getRemovedLoginSettings().isEmpty()) {
      // Changes of login settings or permissions require administrative permission.
      requireAdminPermission();
    }
    return update;
  }

  /**
   * Runs before each write step, so group lists in the update never reach the user manager from
   * here.
   */
  private static void rejectGroupMembershipChanges(@Nonnull UserUpdateData update) {
    if (!update.getGroupsToAddUserTo().isEmpty() || !update.getGroupsToRemoveUserFrom().isEmpty()) {
      throw ApiException.forbidden(MEMBERSHIPS_READ_ONLY_CODE, "User group memberships are read-only through this API.");
    }
  }

  /**
   * Persist with compensation. User fields, permissions and login settings are written through different APIs;
   * if a later write fails, restore the user data, login settings and permissions captured before the
   * first mutation instead of returning success for a partially updated account.
   */
  private void persist(@Nonnull UserManager userManager, @Nullable UserAccount existingAccount,
                       @Nonnull UserUpdateData update) {
    rejectGroupMembershipChanges(update);
    if (existingAccount == null) {
      persistNewAccount(userManager, update);
      return;
    }

    // The snapshot keeps the account object read before any write, and restore takes the old
    // values from it.
    AccountSnapshot snapshot = AccountSnapshot.of(existingAccount);
    try {
      // User data is written first, then login settings and permissions; a failure in any step
      // triggers the restore.
      if (!update.getUserData().isEmpty()) {
        userManager.updateUserData(id, update.getUserData());
      }
      applyAdditionalData(userManager, id, update);
    } catch (RuntimeException e) {
      try {
        snapshot.restore(userManager);
      } catch (RuntimeException restoreFailure) {
        // A failed restore is attached as suppressed, and the original error is reported as a 500.
        e.addSuppressed(restoreFailure);
      }
      throw persistenceFailure(e);
    }
  }

  private void persistNewAccount(@Nonnull UserManager userManager, @Nonnull UserUpdateData update) {
    rejectGroupMembershipChanges(update);
    // User data goes in with the create call. copyFrom then adopts the created id in place of the
    // generated one, and existing becomes true so a later commit updates the account.
    UserAccount created = userManager.createUserAccount(type, update.getUserData());
    copyFrom(created);
    existing = true;
    // The new account's id is locked while login settings and permissions are added.
    try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore(id)) {
      synchronized (semaphore) {
        try {
          applyAdditionalData(userManager, id, update);
          // Read again to pick up the stamp after the extra writes, so the next commit does not
          // conflict with this instance's own changes.
          UserAccount committedAccount = userManager.getUserAccount(id);
          if (committedAccount != null) {
            copyFrom(committedAccount);
          }
        } catch (RuntimeException e) {
          try {
            // The half-built account is deleted. existing is reset only if deletion succeeds;
            // otherwise the instance still points to the created account.
            userManager.deleteUserAccount(id);
            existing = false;
          } catch (RuntimeException deleteFailure) {
            e.addSuppressed(deleteFailure);
          }
          throw persistenceFailure(e);
        }
      }
    }
  }

  /**
   * Persists prepared additional user data and refuses accidental membership changes.
   */
  private static void applyAdditionalData(@Nonnull UserManager userManager, @Nonnull GUID userId,
                                          @Nonnull UserUpdateData update) {
    rejectGroupMembershipChanges(update);
    // Each call is skipped when both of its lists are empty.
    if (!update.getAddedLoginSettings().isEmpty() || !update.getRemovedLoginSettings().isEmpty()) {
      userManager.updateLoginSettings(userId, update.getAddedLoginSettings(), update.getRemovedLoginSettings());
    }
    if (!update.getAddedPermissions().isEmpty() || !update.getRemovedPermissions().isEmpty()) {
      userManager.updateUserPermissions(userId, update.getAddedPermissions(), update.getRemovedPermissions());
    }
  }

  /**
   * Admin callers and new accounts (null) pass. Other callers cannot change or delete an account
   * that holds admin or configuration permission.
   */
  private static void checkTargetPrivileges(@Nullable UserAccount account) {
    if (account == null || SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN)) {
      return;
    }
    if (SystemPermissionChecker.hasAnyPermission(account.getID(), UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN)
        || SystemPermissionChecker.hasAnyPermission(account.getID(), Permission.CONFIGURATION)) {
      throw ApiException.forbidden("user_admin_required", "Administrative permission is required for this target account.");
    }
  }

  /**
   * Linear, case-insensitive search where the first match wins. Definitions with a null key never
   * match, because equalsIgnoreCase returns false for null.
   */
  private static @Nullable UserFieldDefinition<?> findDefinition(@Nullable String fieldKey) {
    if (fieldKey == null) {
      return null;
    }
    for (UserFieldDefinition<?> definition : userFieldDefinitions()) {
      if (fieldKey.equalsIgnoreCase(definition.getFieldKey())) {
        return definition;
      }
    }
    return null;
  }

  /**
   * Built anew on every call, so each lookup and each getFields sees the extensions currently
   * registered.
   */
  private static @Nonnull List<UserFieldDefinition<?>> userFieldDefinitions() {
    List<UserFieldDefinition<?>> definitions = new ArrayList<>();
    for (FieldDefinition<?> definition : DynamicExtensionManager.getInstance().get(FieldDefinition.class)) {
      // Resolve fields dynamically so custom user fields from other extensions appear automatically.
      if (definition.getGroupingType() == Type.user && definition instanceof UserFieldDefinition) {
        definitions.add((UserFieldDefinition<?>)definition);
      }
    }
    return definitions;
  }

  /**
   * Session and token fields are never readable. Logins are readable but filtered later, and other
   * security fields are readable here while callers apply the admin check. Everything else follows
   * the scalar rule.
   */
  private static boolean isReadableField(@Nonnull UserFieldDefinition<?> definition) {
    if (definition instanceof StayLoggedInSessionsUserFieldDefinition || isTokenField(definition)) {
      return false;
    }
    if (definition instanceof LoginsUserFieldDefinition) {
      // Only the safe login metadata is exposed, see safeLoginMetadata.
      return true;
    }
    if (isSecurityField(definition)) {
      return true;
    }
    return isSafeScalarField(definition);
  }

  /**
   * Logins, sessions, memberships, tokens and account settings are never writable. Of the security
   * fields, only permission fields remain, and only for admins. Everything else follows the scalar
   * rule.
   */
  private static boolean isWritableField(@Nonnull UserFieldDefinition<?> definition) {
    if (definition instanceof LoginsUserFieldDefinition
        || definition instanceof StayLoggedInSessionsUserFieldDefinition
        || definition instanceof MembershipsUserFieldDefinition
        || isTokenField(definition)
        || isAccountSettingsField(definition)) {
      return false;
    }
    if (isSecurityField(definition)) {
      return hasAdminPermission();
    }
    return isSafeScalarField(definition);
  }

  /**
   * Both conditions must hold: the field is core or custom, and its definition is one of the
   * listed value classes. A custom field of another definition class is neither readable nor
   * writable.
   */
  private static boolean isSafeScalarField(@Nonnull UserFieldDefinition<?> definition) {
    if (!(definition instanceof CoreUserFieldDefinition) && !isFieldSettingsDefinition(definition)) {
      return false;
    }
    return definition instanceof BooleanUserFieldDefinition
        || definition instanceof CurrencyUserFieldDefinition
        || definition instanceof DateUserFieldDefinition
        || definition instanceof DoubleUserFieldDefinition
        || definition instanceof HintUserFieldDefinition
        || definition instanceof IntegerUserFieldDefinition
        || definition instanceof SelectUserFieldDefinition
        || definition instanceof StringListUserFieldDefinition
        || definition instanceof StringUserFieldDefinition
        || definition instanceof TimeUserFieldDefinition;
  }

  /**
   * An error while asking for the user field counts as not custom, which excludes the field.
   */
  private static boolean isFieldSettingsDefinition(@Nonnull UserFieldDefinition<?> definition) {
    try {
      UserField userField = definition.getUserField();
      return userField != null && userField.isCustomField();
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * If the display type cannot be read, the field is treated as a token field and excluded.
   */
  private static boolean isTokenField(@Nonnull UserFieldDefinition<?> definition) {
    try {
      return "fieldtype_token_authentication".equals(definition.getDisplayType());
    } catch (RuntimeException e) {
      return true;
    }
  }

  /**
   * As with token fields, an error here excludes the field.
   */
  private static boolean isAccountSettingsField(@Nonnull UserFieldDefinition<?> definition) {
    try {
      return "fieldtype_accountsettings".equals(definition.getDisplayType());
    } catch (RuntimeException e) {
      return true;
    }
  }

  /**
   * Raw values are stored as text and decoded first; only login fields get extra filtering.
   */
  private static @Nonnull Object publicFieldValue(@Nonnull UserFieldDefinition<?> definition, @Nonnull FieldValue fieldValue) {
    Object rawValue = decodeFieldValue(fieldValue.getValue());
    if (definition instanceof LoginsUserFieldDefinition) {
      return safeLoginMetadata(rawValue);
    }
    return rawValue;
  }

  /**
   * Anything but a map holding a "logins" list yields an empty list. Entries that are not maps are
   * dropped, and each login keeps only the seven listed keys, so an entry with "provider" and any
   * other key comes back with "provider" alone.
   */
  private static @Nonnull Object safeLoginMetadata(@Nullable Object rawValue) {
    if (!(rawValue instanceof Map)) {
      return Map.of("logins", List.of());
    }
    Object loginsValue = ((Map<?, ?>)rawValue).get("logins");
    if (!(loginsValue instanceof List)) {
      return Map.of("logins", List.of());
    }
    List<Map<String, Object>> safeLogins = new ArrayList<>();
    for (Object entry : (List<?>)loginsValue) {
      if (entry instanceof Map) {
        Map<?, ?> login = (Map<?, ?>)entry;
        Map<String, Object> safeLogin = new LinkedHashMap<>();
        copySafeLoginProperty(login, safeLogin, "provider");
        copySafeLoginProperty(login, safeLogin, "logintype");
        copySafeLoginProperty(login, safeLogin, "displayName");
        copySafeLoginProperty(login, safeLogin, "color");
        copySafeLoginProperty(login, safeLogin, "loginID");
        copySafeLoginProperty(login, safeLogin, "loginDisplayName");
        copySafeLoginProperty(login, safeLogin, "uid");
        safeLogins.add(safeLogin);
      }
    }
    return Map.of("logins", safeLogins);
  }

  /**
   * A key that is present with a null value is copied as null; an absent key stays absent.
   */
  private static void copySafeLoginProperty(@Nonnull Map<?, ?> source, @Nonnull Map<String, Object> target, @Nonnull String key) {
    if (source.containsKey(key)) {
      target.put(key, source.get(key));
    }
  }

  /**
   * These three classes need admin to read, and also to write where writing is allowed at all.
   */
  private static boolean isSecurityField(@Nonnull UserFieldDefinition<?> definition) {
    return definition instanceof PermissionUserFieldDefinition
        || definition instanceof LoginsUserFieldDefinition
        || definition instanceof MembershipsUserFieldDefinition;
  }

  /**
   * null stays null, strings pass unchanged without JSON quoting, and any other value is
   * serialized to JSON.
   */
  private static @Nullable String fieldText(@Nullable Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof String) {
      return (String)value;
    }
    return new Json().toJson(value);
  }

  /**
   * null becomes "". Valid JSON text becomes the parsed structure, and text the parser rejects is
   * returned unchanged.
   */
  private static @Nonnull Object decodeFieldValue(@Nullable String value) {
    if (value == null) {
      return "";
    }
    try {
      return new Json().fromJson(value, Object.class);
    } catch (RuntimeException e) {
      return value;
    }
  }

  private static void requireReadPermission() {
    if (!SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)) {
      throw ApiException.forbidden("user_read_forbidden", "User read permission is required.");
    }
  }

  private static void requireWritePermission() {
    // The create-users permission guards every write, including updates and delete.
    if (!SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS)) {
      throw ApiException.forbidden("user_write_forbidden", "User create permission is required.");
    }
  }

  private static void requireAdminPermission() {
    if (!hasAdminPermission()) {
      throw ApiException.forbidden("user_admin_required", "Administrative permission is required.");
    }
  }

  private static boolean hasAdminPermission() {
    return SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN);
  }

  /**
   * The query "ann" gives "usersandgroups_users_ann", and an empty query gives the prefix alone.
   */
  private static @Nonnull SearchID searchId(@Nonnull String query) {
    // One search id per query phrase.
    return new SearchID("usersandgroups_users_" + query);
  }

  private static @Nonnull ApiException persistenceFailure(@Nonnull RuntimeException error) {
    // HTTP 500 with no field details and the cause attached.
    return new ApiException(500, PERSISTENCE_CODE, "The user could not be persisted.", List.of(), error);
  }

  /**
   * Administrator accounts are internal system accounts and cannot be created through this API.
   */
  private static void rejectInternalAccountType(@Nullable UserAccountType type) {
    // Only Administrator is refused; a null type passes this check.
    if (type == UserAccountType.Administrator) {
      throw ApiException.forbidden("user_type_creation_forbidden", "Administrator accounts are internal and the single Master account cannot be created through the WebAPI.");
    }
  }

  /**
   * Lightweight list entry built from the stored account.
   */
  @JsonData
  public record UserSummary(@Nonnull GUID id,
                            @Nonnull UserAccountType type,
                            @Nonnull String displayName,
                            boolean active) {

    private static @Nonnull UserSummary from(@Nonnull UserAccount account) {
      return new UserSummary(account.getID(), account.getAccountType(), account.getDisplayName(), account.isActive());
    }
  }

  /**
   * Pairs a definition with its parsed, validated value until commit.
   */
  private record PendingField(@Nonnull UserFieldDefinition<?> definition, @Nullable Object value) {

    public @Nonnull UserFieldDefinition<?> getDefinition() {
      return definition;
    }

    public @Nullable Object getValue() {
      return value;
    }
  }

  /**
   * In-memory rollback snapshot for the existing user manager APIs.
   */
  private static final class AccountSnapshot {

    /**
     * The account as read at the start of commit, before any write.
     */
    private final UserAccount account;

    private AccountSnapshot(@Nonnull UserAccount account) {
      this.account = account;
    }

    private static @Nonnull AccountSnapshot of(@Nonnull UserAccount account) {
      return new AccountSnapshot(account);
    }

    private void restore(@Nonnull UserManager userManager) {
      // If the account is gone, there is nothing to restore.
      UserAccount currentAccount = userManager.getUserAccount(account.getID());
      if (currentAccount == null) {
        return;
      }

      // Writes back every field the old account had, in one update.
      MutableUserData oldUserData = new MutableUserData();
      for (UserField field : account.getIncludedFields()) {
        oldUserData.put(field, account.getValue(field));
      }
      if (!oldUserData.isEmpty()) {
        userManager.updateUserData(account.getID(), oldUserData);
      }
      // Fields present now but absent before are cleared one at a time by writing null.
      for (UserField field : currentAccount.getIncludedFields()) {
        if (!account.getIncludedFields().contains(field)) {
          MutableUserData clearField = new MutableUserData();
          clearField.put(field, null);
          userManager.updateUserData(account.getID(), clearField);
        }
      }

      List currentLoginSettings = currentAccount.getLoginSettings();
      // Passes the old settings as added and the current ones as removed, in one call.
      userManager.updateLoginSettings(account.getID(), account.getLoginSettings(), currentLoginSettings);

      java.util.Set<Permission> currentPermissions = currentAccount.getPermissionsIncludingInactive();
      java.util.Set<Permission> oldPermissions = account.getPermissionsIncludingInactive();
      // Sets the permissions back: old {A,B} and current {B,C} give added {A} and removed {C}.
      java.util.Set<Permission> removedPermissions = new HashSet<>(currentPermissions);
      removedPermissions.removeAll(oldPermissions);
      java.util.Set<Permission> addedPermissions = new HashSet<>(oldPermissions);
      addedPermissions.removeAll(currentPermissions);
      userManager.updateUserPermissions(account.getID(), addedPermissions, removedPermissions);
    }
  }
}
