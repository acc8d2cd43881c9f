/*
 * Composable that fills its bounds with a CameraX PreviewView and, after a brief delay, passes
 * that view, the current lifecycle owner and onScanResult to BaseQrCodeViewModel.start.
 */
package com.xy.scancode

import android.content.Context
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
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
        modifier = modifier.fillMaxSize(),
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

class BaseQrCodeViewModel : ViewModel() {
    fun start(lifecycleOwner: LifecycleOwner, view: PreviewView, onScanResult: (value: String) -> Unit) {
        val controller = view.controller as? LifecycleCameraController
            ?: LifecycleCameraController(view.context).also { view.controller = it }
        controller.setImageAnalysisAnalyzer(view::post) { image ->
            image.use {
                val plane = it.planes[0]
                val bytes = ByteArray(plane.buffer.remaining()).also(plane.buffer::get)
                decode(bytes, it.width, it.height, plane.rowStride)?.let(onScanResult)
            }
        }
        controller.bindToLifecycle(lifecycleOwner)
    }

    internal fun decode(bytes: ByteArray, width: Int, height: Int, rowStride: Int): String? = try {
        val source = PlanarYUVLuminanceSource(bytes, rowStride, height, 0, 0, width, height, false)
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    } catch (exception: ReaderException) { null }
}
