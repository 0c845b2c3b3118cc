/*
 * Shows a toast through the app context; a null message or resource id shows empty text.
 */
package kit.ext

import android.widget.Toast

// Toast
fun toast(msg: String?, duration: Int = Toast.LENGTH_SHORT) =
    Toast.makeText(app, msg ?: "", duration).show()

fun toast(resId: Int?, duration: Int = Toast.LENGTH_SHORT) =
    Toast.makeText(app, resId?.let { app.getString(it) } ?: "", duration).show()
