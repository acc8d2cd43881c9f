/*
 * Composable that fills its bounds with a CameraX PreviewView and, after a brief delay, passes
 * that view, the current lifecycle owner and onScanResult to BaseQrCodeViewModel.start.
 */
package com.xy.scancode

import android.content.Context
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun BaseQrCodeView(
    modifier: Modifier = Modifier,
    onScanResult: (value: String) -> Unit,
) {
    // viewModel() scopes the instance to the nearest ViewModelStoreOwner, so it survives
    // recomposition.
    val viewModel: BaseQrCodeViewModel = viewModel()
    val context: Context = LocalContext.current
    val lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current
    // This scope is tied to the composition, so a pending delayed start is cancelled if the view
    // leaves it.
    val scope: CoroutineScope = rememberCoroutineScope()
    AndroidView(
        factory = { PreviewView(context) },
        modifier = Modifier.then(modifier).fillMaxSize(),
        update = { view ->
            scope.launch {
                // Short delay before starting the camera on the preview view
                delay(100)
                // The update block runs after creation and again whenever its read state changes,
                // so start can be called more than once.
                viewModel.start(lifecycleOwner, view, onScanResult)
            }
        }
    )
}
