/*
 * Carries the parameters of one image request: activity and image view, table name and code, URL
 * or URL template, save path, extension, parent layout, numeric type and subType, and a directory.
 * They are set together by the full constructor and read back through getters. Only the save path
 * can change afterwards, through setLocalPath, while bitmap, path and name are public and any
 * holder may assign them.
 */
package app.storage

import android.app.Activity
import android.graphics.Bitmap
import android.widget.ImageView

class ImageRequest {
    private var activity: Activity? = null
    private var code = ""
    private var imageView: ImageView? = null
    private var tableName = ""
    private var url: String? = null
    private var urlTemplate: String? = null
    private var extension = ""
    private var parentLayout = ""
    private var type = 0
    private var subType = 0
    private var directory = ""

    var bitmap: Bitmap? = null

    /** The file the image view shows. */
    var path: String? = null

    var name: String? = null
    private var savePath: String? = null

    /**
     * With no arguments, strings stay empty, nullable fields stay null, and type and subType stay
     * 0.
     */
    constructor()

    constructor(
        activity: Activity?, code: String,
        prImageView: ImageView?, tableName: String,
        url: String?,
        savePath: String?,
        urlTemplate: String?,
        extension: String,
        parentLayout: String,
        type: Int,
        subType: Int,
        directory: String
    ) {
        this.activity = activity
        this.code = code
        imageView = prImageView
        this.tableName = tableName
        this.url = url
        this.savePath = savePath
        this.urlTemplate = urlTemplate
        this.extension = extension
        this.parentLayout = parentLayout
        this.type = type
        this.subType = subType
        this.directory = directory
    }

    fun getCode() = code

    fun getActivity() = activity

    fun getImageView() = imageView

    fun getTableName() = tableName

    fun getUrl() = url

    fun getSavePath() = savePath

    /**
     * Overwrites savePath, the same field that getSavePath returns, since there is no separate
     * local-path field.
     */
    fun setLocalPath(savePath: String?) {
        this.savePath = savePath
    }

    fun getUrlTemplate() = urlTemplate

    fun getExtension() = extension

    fun getParentLayout() = parentLayout

    fun getType() = type

    fun getSubType() = subType

    fun getDirectory() = directory
}
