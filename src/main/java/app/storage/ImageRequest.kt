package app.storage

import android.app.Activity
import android.graphics.Bitmap
import android.widget.ImageView

class ImageRequest {
    private var activity: Activity? = null
    private var id = ""
    private var imageView: ImageView? = null
    private var tableName = ""
    private var label: String? = null
    private var description: String? = null
    private var extension = ""
    private var imageLayoutType = ""
    private var imageWidth = 0
    private var imageHeight = 0
    private var localBaseLink = ""

    var bitmap: Bitmap? = null

    var name: String? = null
    private var secondaryLabel: String? = null

    constructor()

    constructor(
        activity: Activity?, id: String,
        prImageView: ImageView?, tableName: String,
        label: String?,
        secondaryLetter: String?,
        description: String?,
        extension: String,
        imageLayoutType: String,
        width: Int,
        height: Int,
        localBaseLink: String
    ) {
        this.activity = activity
        this.id = id
        imageView = prImageView
        this.tableName = tableName
        this.label = label
        this.secondaryLabel = secondaryLetter
        this.description = description
        this.extension = extension
        this.imageLayoutType = imageLayoutType
        imageWidth = width
        imageHeight = height
        this.localBaseLink = localBaseLink
    }

    fun getId() = id

    fun getActivity() = activity

    fun getImageView() = imageView

    fun getTableName() = tableName

    fun getLabel() = label

    fun getSecondaryLabel() = secondaryLabel

    fun setSecondaryLabel(secondaryLabel: String?) {
        this.secondaryLabel = secondaryLabel
    }

    fun getDescription() = description

    fun getExtension() = extension

    fun getImageLayoutType() = imageLayoutType

    fun getWidth() = imageWidth

    fun getHeight() = imageHeight

    fun getLocalBaseLink() = localBaseLink
}
