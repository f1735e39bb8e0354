/*
 * A top camera bar with settings, torch and aspect-ratio buttons. Their clicks go to a
 * ControlTopListener with this view as the argument, and the torch and ratio icons follow the
 * current settings. Click handlers are bound on the first attach only. refresh reads the ratio and
 * torch state from CameraSettings and sets the torch button's visibility from CameraController.
 */
package co.talnotec.rica.view

import android.content.Context
import android.support.v7.content.res.AppCompatResources
import android.support.v7.widget.LinearLayoutCompat
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import co.talnotec.camera.CameraController
import co.talnotec.rica.R
import co.talnotec.rica.resources.ResourceIds
import co.talnotec.rica.settings.AspectRatio
import co.talnotec.rica.settings.CameraSettings

class CameraControlTopView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayoutCompat(context, attrs, defStyleAttr) {
    private var attached = false

    /**
     * The getter always reads CameraSettings.aspectRatio. The setter stores nothing and only
     * redraws the ratio icon, which reads the getter.
     */
    var cameraRatio: AspectRatio
        get() = CameraSettings.aspectRatio
        set(value) {
            updateRatioIcon()
        }

    /**
     * Drives the torch icon only; the torch click just notifies the listener.
     */
    var useTorch = false
        set(value) {
            field = value
            updateTorchIcon()
        }

    /**
     * Optional. While it is unset, the dispatch methods ignore clicks.
     */
    var listener: ControlTopListener? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!attached) {
            attached = true
            // These lookups are not null-checked, so the layout must contain all three buttons.
            var settings = findViewById<ImageButton>(ResourceIds.settingButton)
            settings.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    this@CameraControlTopView.dispatchSettings()
                }
            })

            var torch = findViewById<ImageButton>(ResourceIds.torchButton)
            torch.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    this@CameraControlTopView.dispatchTorch()
                }
            })

            var ratio = findViewById<ImageButton>(ResourceIds.ratioButton)
            ratio.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    this@CameraControlTopView.dispatchRatio()
                }
            })
        }
    }

    /**
     * useTorch is taken from CameraSettings.torchOn. The torch button is hidden but keeps its space
     * when there is no flash or the front camera is active.
     */
    fun refresh() {
        // Both assignments go through setters, which redraw the ratio and torch icons.
        cameraRatio = CameraSettings.aspectRatio
        useTorch = CameraSettings.torchOn
        if (CameraController.getInstance().isFlashSupported && !CameraController.getInstance().isFrontFacing) {
            findViewById<ImageButton>(ResourceIds.torchButton).setVisibility(VISIBLE)
        }
        else {
            findViewById<ImageButton>(ResourceIds.torchButton).setVisibility(INVISIBLE)
        }
    }

    private fun updateRatioIcon() {
        // A when expression must be exhaustive, so each AspectRatio value needs an icon here.
        var icon = when (cameraRatio) {
            AspectRatio.FULL -> R.drawable.ic_btn_camera_rate_full_rw_normal
            AspectRatio.R4_3 -> R.drawable.ic_btn_camera_rate_3_4_rw_normal
            AspectRatio.R1_1-> R.drawable.ic_btn_camera_rate_1_1_rw_normal
        }

        var button = findViewById<ImageButton>(ResourceIds.ratioButton)
        button.setImageDrawable(AppCompatResources.getDrawable(context, icon))
    }

    private fun updateTorchIcon() {
        // The selected icon is shown while useTorch is true, and the normal icon otherwise.
        val icon = if (useTorch) R.drawable.ic_btn_camera_torch_rw_select else R.drawable.ic_btn_camera_torch_rw_normal

        var button = findViewById<ImageButton>(ResourceIds.torchButton)
        button.setImageDrawable(AppCompatResources.getDrawable(context, icon))
    }

    /**
     * Passes this view so that one listener can tell which bar sent the click.
     */
    private fun dispatchSettings() {
        this.listener?.let {
            it.onSettingsClicked(this)
        }
    }

    private fun dispatchTorch() {
        this.listener?.let {
            it.onTorchClicked(this)
        }
    }

    private fun dispatchRatio() {
        this.listener?.let {
            it.onRatioClicked(this)
        }
    }
}
