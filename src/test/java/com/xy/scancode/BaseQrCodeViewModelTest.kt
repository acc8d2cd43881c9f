/*
 * Tests that decode reads a QR code from a frame whose row stride exceeds its width, and returns
 * null for a frame with no code.
 */
package com.xy.scancode

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Test

class BaseQrCodeViewModelTest {
    @Test
    fun decodesFramesWithWideRows() {
        val matrix = QRCodeWriter().encode("scancode", BarcodeFormat.QR_CODE, 200, 200)
        // Column is it % 256 and row is it / 256; dark modules become 0, while light modules and
        // padding columns 200 to 255 become -1.
        val frame = ByteArray(256 * 200) { if (it % 256 < 200 && matrix[it % 256, it / 256]) 0 else -1 }
        assertEquals("scancode", BaseQrCodeViewModel().decode(frame, 200, 200, 256))
        assertEquals(null, BaseQrCodeViewModel().decode(ByteArray(256 * 200), 200, 200, 256))
    }
}
