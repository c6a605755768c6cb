/*
 * Shows the landscape's mask bitmap rotated by the default view's rotation and lets the user turn
 * it in 90° steps. Each rotate button edits a copy of the manifest, stores it back on
 * landscapeInfo and redraws the preview with a matrix that fits the rotated bitmap inside the
 * ImageView. The Next button and the menu items either forward to the ROTATE editor tool or save
 * through saveOrRequestPermission and mark the screen accepted, and onLandscapeApplied then picks
 * the navigation from that flag and isFinishOnExit. photoBitmap holds only a rotated copy owned by
 * this fragment, while the mask itself belongs to photoData and is never recycled here.
 */
package app.eraser

import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import app.editor.EditorTool
import app.i18n.Localization
import app.photo.PhotoData
import yo.app.R

class RotateFragment : BasePhotoFragment("RotateFragment") {
  /**
   * A rotated copy made by updatePreview; it stays null while the rotation is 0 because the mask
   * is then shown directly.
   */
  private var photoBitmap: Bitmap? = null
  /**
   * Set by accept and read by onLandscapeApplied to choose between going back and running the back
   * action.
   */
  private var accepted = false
  /**
   * The last configuration orientation seen; it is -1 until onCreate.
   */
  private var orientation: Int = -1

  private val imageView: ImageView?
    get() = view?.findViewById(R.id.image)

  /**
   * Requests a save and marks the screen accepted, so onLandscapeApplied takes runBackAction.
   */
  private fun accept() {
    saveOrRequestPermission(true)
    accepted = true
  }

  private fun onRotateLeftClick(view: View) {
    rotateManifest(0)
  }

  private fun onRotateRightClick(view: View) {
    rotateManifest(1)
  }

  /**
   * Does nothing until photoData is loaded; a photo with a source goes to the rotate tool, and one
   * without a source is saved.
   */
  private fun onNextClick(view: View) {
    val photoData = photoData
    if (photoData != null) {
      if (photoData.hasSource()) {
        openRotateTool()
      } else {
        accept()
      }
    }
  }

  private fun openRotateTool() {
    viewModel.onForwardClick(EditorTool.ROTATE)
  }

  private fun onOrientationChanged() {
    return
  }

  /**
   * Direction 0 adds -90 degrees, 1 adds +90, and any other value adds 0; rotations add up, so two
   * right clicks from 0 give 180. Horizon level and display-mode parameters are reset whenever the
   * rotation changes.
   */
  private fun rotateManifest(direction: Int) {
    val quarterRotations = when (direction) {
      0 -> -1
      1 -> 1
      else -> 0
    }
    var manifest = landscapeInfo.manifest.copy()
    val viewManifest = manifest.defaultView
    viewManifest.setRotation(viewManifest.rotation + quarterRotations * 90)
    viewManifest.resetHorizonLevel()
    manifest.resetDisplayModeParams()
    landscapeInfo.manifest = manifest
    updatePreview()
  }

  /**
   * Saves only when both isSaveOnExit and isLandscapeUpdated hold; the return value tells the back
   * handler whether the press was consumed.
   */
  private fun acceptIfReady(): Boolean {
    if (isSaveOnExit && isLandscapeUpdated) {
      saveOrRequestPermission(true)
      return true
    }
    return false
  }

  /**
   * The dialog cannot be cancelled, so only OK, which navigates back, or Cancel closes it.
   */
  private fun showDiscardWarning() {
    val act = requireActivity()
    val builder = AlertDialog.Builder(act)
    builder.setTitle(Localization.translate("Warning"))
    builder.setMessage(Localization.translate("Your changes will be lost"))
    builder.setPositiveButton("OK", ::onDiscardConfirmed)
    builder.setNegativeButton(Localization.translate("Cancel"), ::onDiscardCancelled)
    builder.setCancelable(false)
    val dialog = builder.create()
    dialog.show()
  }

  private fun onDiscardConfirmed(dialog: DialogInterface?, which: Int) {
    viewModel.onBackClick()
  }

  private fun onDiscardCancelled(dialog: DialogInterface?, which: Int) {
    // Stay on rotate screen.
  }

  /**
   * Returns early while the view is not created.
   */
  private fun updatePreview() {
    val viewManifest = landscapeInfo.manifest.defaultView
    val imageView = imageView ?: return
    var bitmap = checkNotNull(photoData!!.maskBitmap)

    imageView.setScaleType(ImageView.ScaleType.MATRIX)
    val rotation = viewManifest.rotation

    val matrix = Matrix()
    val previewBitmap = photoBitmap
    // The previous rotated copy is recycled unless it is the mask itself.
    if (previewBitmap != null && bitmap != previewBitmap) {
      previewBitmap.recycle()
    }
    photoBitmap = null

    if (rotation != 0) {
      val rotationMatrix = Matrix()
      rotationMatrix.setRotate(rotation.toFloat())
      photoBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, rotationMatrix, false)
      imageView.setImageBitmap(photoBitmap)
      bitmap = checkNotNull(photoBitmap)
    } else {
      imageView.setImageBitmap(bitmap)
    }

    // Example: a 2000x1000 mask rotated 90 becomes 1000x2000; in a 1080x1920 view, 1000*1920 <
    // 2000*1080, so scale = 1920/2000 = 0.96 and tx = (1080 - 960)/2 = 60.
    val w = bitmap.width
    val h = bitmap.height
    var scale = imageView.width.toFloat() / w.toFloat()
    var tx = 0f
    var ty = (imageView.height.toFloat() - h.toFloat() * scale) / 2f
    // Bitmaps narrower in aspect than the view fit to the height and are centred horizontally instead.
    if (w.toFloat() * imageView.height.toFloat() < h.toFloat() * imageView.width.toFloat()) {
      scale = imageView.height.toFloat() / h
      ty = 0f
      tx = (imageView.width.toFloat() - w.toFloat() * scale) / 2f
    }
    matrix.setScale(scale, scale)
    matrix.postTranslate(tx, ty)

    imageView.setImageMatrix(matrix)
  }

  override fun getTitle(): String {
    return Localization.translate("New landscape")
  }

  /**
   * The base handler goes first; then a camera photo with a source gets the discard warning, and
   * otherwise the screen saves if it is ready.
   */
  override fun handleBackPress(): Boolean {
    if (super.handleBackPress()) {
      return true
    }
    if (photoData?.hasSource() == true && paramsHolder.getBoolean("extra_is_camera_photo", false)) {
      showDiscardWarning()
      return true
    }
    return acceptIfReady()
  }

  override fun onLandscapeApplied() {
    if (!isFinishOnExit && !accepted) {
      viewModel.onBackClick()
    } else {
      viewModel.runBackAction()
    }
    super.onLandscapeApplied()
  }

  /**
   * The preview is redrawn before the base class handles the loaded data.
   */
  override fun onPhotoDataLoaded(photoData: PhotoData) {
    updatePreview()
    super.onPhotoDataLoaded(photoData)
  }

  /**
   * onOrientationChanged runs only when the orientation actually changes.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    val o = newConfig.orientation
    if (o != orientation) {
      orientation = o
      onOrientationChanged()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    this.setHasOptionsMenu(true)
    super.onCreate(savedInstanceState)
    orientation = resources.configuration.orientation
    return
  }

  override fun shouldCacheResults(): Boolean {
    return false
  }

  override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
    menuInflater.inflate(R.menu.sky_eraser_forward, menu)
  }

  override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
    val view = inflater.inflate(R.layout.rotate_fragment, parent, false)
    view.findViewById<View>(R.id.rotate_left).setOnClickListener(::onRotateLeftClick)
    view.findViewById<View>(R.id.rotate_right).setOnClickListener(::onRotateRightClick)
    var button = view.findViewById<Button>(R.id.button)
    button.setOnClickListener(::onNextClick)

    button.text = Localization.translate("Next")

    return view
  }

  /**
   * Recycles the fragment's rotated copy, but never the mask that photoData owns.
   */
  override fun onDestroyView() {
    val bitmap = photoBitmap
    if (bitmap != null && bitmap != photoData!!.maskBitmap) {
      bitmap.recycle()
    }
    photoBitmap = null
    super.onDestroyView()
  }

  /**
   * "forward" opens the rotate tool, "accept" saves, and any other item is left unhandled.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.forward) {
      openRotateTool()
      return true
    }
    if (item.itemId == R.id.accept) {
      accept()
      return true
    }
    return false
  }

  companion object {
  }
}
