// Hand-written stand-in for the Kotlin Android Extensions synthetic views of cardinfo_activity.
package kotlinx.android.synthetic.main.cardinfo_activity

import android.app.Activity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.lorlavo.vpn.free.R

/**
 * Every property looks its view up again on each read and throws if the activity's layout lacks
 * that id, because the getter's type is non-null.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.card_number: EditText get() = findViewById(R.id.card_number)
val Activity.card_mm: EditText get() = findViewById(R.id.card_mm)
val Activity.card_yy: EditText get() = findViewById(R.id.card_yy)
val Activity.cvc: EditText get() = findViewById(R.id.cvc)
val Activity.name: EditText get() = findViewById(R.id.name)
val Activity.email: EditText get() = findViewById(R.id.email)
val Activity.address: EditText get() = findViewById(R.id.address)
val Activity.city: EditText get() = findViewById(R.id.city)
val Activity.state: EditText get() = findViewById(R.id.state)
val Activity.zip_code: EditText get() = findViewById(R.id.zip_code)
val Activity.county: EditText get() = findViewById(R.id.county)
/**
 * Only error_layout is typed LinearLayout; if the layout retypes a view without the matching
 * change here, that getter fails with ClassCastException.
 */
val Activity.error_layout: LinearLayout get() = findViewById(R.id.error_layout)
val Activity.card_error_text: TextView get() = findViewById(R.id.card_error_text)
val Activity.card_data_error_text: TextView get() = findViewById(R.id.card_data_error_text)
val Activity.card_cvc_error_text: TextView get() = findViewById(R.id.card_cvc_error_text)
/**
 * complete_payment is typed TextView, so the layout may also declare it as a Button, which extends
 * TextView.
 */
val Activity.complete_payment: TextView get() = findViewById(R.id.complete_payment)
