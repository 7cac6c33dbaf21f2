package marker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

object MarkerIconFactory {
    /**
     * A round marker icon: the photo, or the name's initials on a plain disc, with a pointer on
     * the rim along rumbo (degrees clockwise from north).
     */
    fun createIcon(context: Context, photo: Bitmap?, name: String?, rumbo: Long): Bitmap {
        val size = (56 * context.resources.displayMetrics.density).toInt()
        val icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(icon)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val c = size / 2f
        val r = size * 0.38f

        paint.color = Color.DKGRAY
        canvas.save()
        canvas.rotate(rumbo.toFloat(), c, c)
        canvas.drawPath(Path().apply {
            moveTo(c, 0f)
            lineTo(c - r / 3, c - r + 2)
            lineTo(c + r / 3, c - r + 2)
            close()
        }, paint)
        canvas.restore()

        canvas.drawCircle(c, c, r + 2, paint)
        if (photo != null) {
            canvas.drawBitmap(photo, null, RectF(c - r, c - r, c + r, c + r), paint)
        } else {
            paint.color = Color.rgb(0x1E, 0x88, 0xE5)
            canvas.drawCircle(c, c, r, paint)
            paint.color = Color.WHITE
            paint.textSize = r * 0.8f
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(initials(name), c, c - (paint.descent() + paint.ascent()) / 2, paint)
        }
        return icon
    }

    private fun initials(name: String?) = (name ?: "").replace("<>", "").split(" ")
        .filter { it.isNotBlank() }.take(2).joinToString("") { it.substring(0, 1).uppercase() }
}
