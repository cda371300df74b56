/*
 * Draws the row shown on one published app's card: its icon, then its name, a single-line tagline
 * and a category and app-type line, then edit and delete buttons. Edit hands only the app id to
 * onEdit. Delete does not call anything; it writes the three MutableState holders the caller owns
 * and reads. Every visible label goes through label with the given language.
 */
package com.fenririx.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.fenririx.android.data.AppSummary

@Composable internal fun ColumnScope.AppCardContent(app: AppSummary, onEdit: (String) -> Unit, deleteAppId: MutableState<String>, deleteAppName: MutableState<String>, deleteAppNameInput: MutableState<String>, language: AppLanguage) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        AppIcon(app.iconUrl, Modifier.size(58.dp))
        // The weight of 1f gives the text column all width left over after the 58dp icon, the 12dp
        // spacer and both buttons, so the buttons stay at the right end. maxLines of 1 keeps a
        // long tagline from making the card taller.
        Spacer(Modifier.width(12.dp)); Column(Modifier.weight(1f)) { Text(app.name, fontWeight = FontWeight.Bold); Text(app.tagline, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1); Spacer(Modifier.height(5.dp)); Text("${app.category} · ${appTypeLabel(language, app.appType)}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary) }
        // Only the id is passed, so the receiver of onEdit must look the app up itself.
        IconButton(onClick = { onEdit(app.id) }) { Icon(Icons.Outlined.Edit, label(language, "编辑", "Edit", "編集")) }
        // Opens the delete confirmation for this app with an empty name input
        IconButton(onClick = { deleteAppId.value = app.id; deleteAppName.value = app.name; deleteAppNameInput.value = "" }) { Icon(Icons.Outlined.Delete, label(language, "删除", "Delete", "削除")) }
    }
}
