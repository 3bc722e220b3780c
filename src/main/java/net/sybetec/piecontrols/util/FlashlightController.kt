/*
 * Picks one camera whose flash can act as a torch, and turns that torch on or off. The constructor
 * scans the camera list once. It prefers a back-facing camera with a flash and falls back to any
 * camera with a flash, then registers a torch callback for the chosen id. isTorchActive is written
 * both by that callback and by toggle(), so it also follows torch changes made outside this class.
 */
package net.sybetec.piecontrols.util

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Log

/**
 * Toggles the flashlight through CameraManager torch mode.
 */
class FlashlightController(context: Context) {

    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
    private var torchCameraId: String? = null
    var isTorchActive: Boolean = false
        private set

    init {
        try {
            cameraManager?.let { manager ->
                // Find rear camera with flash unit
                val cameraIds = manager.cameraIdList
                for (id in cameraIds) {
                    val chars = manager.getCameraCharacteristics(id)
                    // get() returns a nullable Boolean, so comparing with true treats a missing
                    // value as no flash.
                    val hasFlash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                    val facing = chars.get(CameraCharacteristics.LENS_FACING)
                    // The first back-facing camera with a flash wins, and the break skips any
                    // later match.
                    if (hasFlash && facing == CameraCharacteristics.LENS_FACING_BACK) {
                        torchCameraId = id
                        break
                    }
                }

                // Fallback to any camera with flash unit if rear camera flash is unavailable
                if (torchCameraId == null) {
                    // This second pass ignores facing, so a device whose only flash is on a front
                    // camera still gets a torch id.
                    for (id in manager.cameraIdList) {
                        val chars = manager.getCameraCharacteristics(id)
                        if (chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true) {
                            torchCameraId = id
                            break
                        }
                    }
                }

                // Keep the active state in sync with torch changes made elsewhere
                torchCameraId?.let { targetId ->
                    manager.registerTorchCallback(object : CameraManager.TorchCallback() {
                        override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                            // The callback reports torch changes for every camera, so only the
                            // chosen id updates the state.
                            if (cameraId == targetId) {
                                isTorchActive = enabled
                            }
                        }
                    }, null)
                }
            }
        } catch (e: Exception) {
            // Any failure here can leave torchCameraId null, which makes toggle() a no-op.
            Log.e("FlashlightController", "Failed to initialize CameraManager torch callback", e)
        }
    }

    /**
     * Returns false when there is no camera service, no flash camera, or setTorchMode throws. It
     * returns true once the request went through.
     */
    fun toggle(): Boolean {
        val manager = cameraManager ?: return false
        val targetId = torchCameraId ?: return false
        return try {
            // The target is the inverse of the tracked state. It is stored right away rather than
            // waiting for the callback, and it stays unchanged if setTorchMode throws.
            val newState = !isTorchActive
            manager.setTorchMode(targetId, newState)
            isTorchActive = newState
            true
        } catch (e: Exception) {
            Log.e("FlashlightController", "Failed to set torch mode", e)
            false
        }
    }
}
