/*
 * Renders one settings section: a title derived from the section and its sibling list, then the
 * server-driven section body with the callbacks wired in, followed by a gap. Family confirmation
 * and role-choice clicks do not act directly. They only write request objects into the two
 * MutableState holders passed in, for whatever reads those states.
 */
package com.jalvevan.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalvevan.android.AppState
import com.jalvevan.android.data.SettingsUIAction
import com.jalvevan.android.data.SettingsUISection

internal class ServerSectionRenderer(
    private val sourceSections: List<SettingsUISection>,
    private val state: AppState,
    private val onRefreshSubscription: () -> Unit,
    private val onOpenExternalUrl: (String) -> Unit,
    private val onExecutePaymentUrl: (String) -> Unit,
    private val onSubmitPromo: (String) -> Unit,
    private val onFamilyAction: (SettingsUIAction, String) -> Unit,
    private val presentation: SettingsPresentation,
    private val familyConfirmation: MutableState<FamilyConfirmationRequest?>,
    private val familyRoleChoice: MutableState<FamilyRoleChoiceRequest?>,
) {
    @Composable
    operator fun invoke(section: SettingsUISection) {
        val group =
            settingsSectionPresentationTitle(
                section = section,
                sourceSections = sourceSections,
            )
        SettingsSectionTitle(group)
        // Remembered without keys, so one lambda instance survives recomposition. It only stores a
        // FamilyConfirmationRequest built from the action, title and body.
        val handleFamilyServerAction =
            remember {
                { action: SettingsUIAction, title: String, body: String ->
                    familyConfirmation.value = FamilyConfirmationRequest(action, title, body)
                }
            }
        // Keyed on presentation, so a new presentation rebuilds the lambda. When classicJoinItem
        // is null, the click does nothing.
        val chooseFamilyRole: (SettingsUIAction) -> Unit =
            remember(presentation) {
                { enableAction: SettingsUIAction ->
                    presentation.classicJoinItem?.let { joinItem ->
                        familyRoleChoice.value =
                            FamilyRoleChoiceRequest(enableAction, joinItem)
                    }
                }
            }
        // hasFamilyClassicJoinAction uses the same null check as chooseFamilyRole. childLeaveItem
        // is passed as the fallback join item.
        ServerDrivenSettingsSection(
            section = section,
            state = state,
            onRefreshSubscription = onRefreshSubscription,
            onExternalUrlClick = onOpenExternalUrl,
            onPaymentActionClick = onExecutePaymentUrl,
            onPromoActivate = onSubmitPromo,
            onFamilyRequestClick = onFamilyAction,
            onFamilyConfirmActionClick = handleFamilyServerAction,
            onFamilyRoleChoiceClick = chooseFamilyRole,
            hasFamilyClassicJoinAction = presentation.classicJoinItem != null,
            classicJoinFallbackItem = presentation.childLeaveItem,
        )
        // Adds a fixed 22 dp gap after every section.
        Spacer(Modifier.height(22.dp))
    }
}
