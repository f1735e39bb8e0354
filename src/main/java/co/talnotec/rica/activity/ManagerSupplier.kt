/*
 * Returns CameraController.getInstance() each time it is invoked, for callers that expect a
 * supplier function.
 */
package co.talnotec.rica.activity

import co.talnotec.camera.CameraController

internal object ManagerSupplier : () -> CameraController {

    override fun invoke(): CameraController {
        return CameraController.getInstance()
    }
}
