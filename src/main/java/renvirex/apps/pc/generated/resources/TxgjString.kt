package renvirex.apps.pc.generated.resources

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** The UI text of a string resource (values/strings.commonMain.cvr). */
@Composable
public fun txgjString(resource: StringResource): String = stringResource(resource)
