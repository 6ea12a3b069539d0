/*
 * Enumerates the error codes a family mutation can report, each tied to its wire string. fromWire
 * maps a received string back to its constant by exact, case-sensitive comparison and returns null
 * for any unrecognised value, so callers must handle codes outside this list.
 */
package com.jalvevan.android.data

enum class FamilyMutationError(
    val wire: String,
) {
    AlreadyFamilyRoot("already_family_root"),
    AlreadyFamilyChild("already_family_child"),
    NotFamilyRoot("not_family_root"),
    NotFamilyChild("not_family_child"),
    FamilyCodeInvalid("family_code_invalid"),
    FamilyInactive("family_inactive"),
    FamilyLimitReached("family_limit_reached"),
    FamilyConfigInvalid("family_config_invalid"),
    FamilySelfJoinForbidden("family_self_join_forbidden"),
    FamilyAccessNotConvertible("family_access_not_convertible"),
    FamilyStateInvalid("family_state_invalid"),
    DeviceNotFound("device_not_found"),
    InvalidDeviceId("invalid_device_id"),
    InvalidJson("invalid_json"),
    InternalError("internal_error"),
    ;

    companion object {
        fun fromWire(value: String): FamilyMutationError? = entries.firstOrNull { it.wire == value }
    }
}
