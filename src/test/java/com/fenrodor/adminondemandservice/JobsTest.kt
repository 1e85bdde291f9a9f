/*
 * Drives the admin app's screens under Robolectric against the in-memory Firebase Auth and
 * Realtime Database classes, which are process-wide singletons. Each test starts from the tree
 * written by seed, then clicks real views and reads results back through the same database calls
 * the app uses. Screens are reached in a fixed order: a signed-in LoginActivity yields the Intent
 * for MainActivity, whose buttons open dialogs that the tests inspect. Idling the main looper
 * after each click lets posted work and toasts finish before any assertion.
 */
package com.fenrodor.adminondemandservice

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Each job of the app, run as a user would, on data seeded through the stand-ins' own calls. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * Every call to reference returns a reference to the root, so child paths below always start
     * from the top of the tree.
     */
    private val db = FirebaseDatabase.getInstance().reference

    @Before
    fun seed() {
        // Auth and the tree survive between tests in one process, so both are cleared first;
        // writing null at the root empties the whole tree.
        FirebaseAuth.getInstance().signOut()
        db.setValue(null)
        db.child("users").setValue(mapOf(
            "u1" to mapOf("uid" to "u1", "type" to "Plumber", "phone" to "555-0101", "approval" to "no"),
            "u2" to mapOf("uid" to "u2", "type" to "Electrician", "phone" to "555-0202", "approval" to "no")))
        // Pending requests are keyed by the same uid as their user, which is how approving u1
        // later removes requests/u1.
        db.child("requests").setValue(mapOf("u1" to mapOf("Reuid" to "u1"), "u2" to mapOf("Reuid" to "u2")))
    }

    @Test
    fun signIn() {
        val context = RuntimeEnvironment.getApplication()
        // The launcher activity is looked up from the manifest, so this test also checks that
        // LoginActivity is the entry screen.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val login = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<LoginActivity>, launch)
            .setup().get()
        val email = login.findViewById<EditText>(R.id.email)
        val password = login.findViewById<EditText>(R.id.password_login)
        fun tryLogin(e: String, p: String): String? {
            email.setText(e)
            password.setText(p)
            login.findViewById<Button>(R.id.login_btn).performClick()
            // Without idling, the toast posted by the click would not exist yet and the call would
            // return the previous one or null.
            shadowOf(Looper.getMainLooper()).idle()
            return ShadowToast.getTextOfLatestToast()
        }

        assertEquals("Can Not Log in,Please fillup all the fields", tryLogin("", "x"))
        assertTrue(email.error != null)
        assertEquals("Can Not Log in,Please fillup all the fields", tryLogin("admin@studio.example", ""))
        assertTrue(password.error != null)
        // The sign-in call accepts any email and password, so this rejection and the absent next
        // activity can only come from LoginActivity's own check.
        assertEquals("Admin Email or Password is Wrong!!", tryLogin("admin@studio.example", "wrong"))
        assertNull(shadowOf(login).nextStartedActivity)

        // Spaces around the email still sign in, so the app accepts them before comparing.
        tryLogin(" admin@studio.example ", "ADMIN_PASSWORD_PLACEHOLDER")
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(FirebaseAuth.getInstance().currentUser != null)
    }

    @Test
    fun staySignedIn() {
        val login = signedInLogin()
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun pendingRequests() {
        val list = openSheet(R.id.pending).findViewById<RecyclerView>(R.id.rv)
        // Rows come out as u1 then u2 because the tree stores keys sorted.
        assertEquals(listOf("Plumber 555-0101", "Electrician 555-0202"), rows(list, R.id.type, R.id.phonepending))

        // The list drops the approved row without reopening the sheet, because each write
        // re-notifies listeners at, above or below the written path.
        list.getChildAt(0).findViewById<TextView>(R.id.approve).performClick()
        assertEquals("Approved", ShadowToast.getTextOfLatestToast())
        assertEquals("yes", read("users/u1/approval"))
        assertNull(read("requests/u1"))
        assertEquals(listOf("Electrician 555-0202"), rows(list, R.id.type, R.id.phonepending))
    }

    @Test
    fun approvedProviders() {
        // Approving u2 before the sheet opens leaves u1 out of the approved list.
        db.child("users/u2/approval").setValue("yes")
        val list = openSheet(R.id.approved).findViewById<RecyclerView>(R.id.rv1)
        assertEquals(listOf("Electrician 555-0202"), rows(list, R.id.typeapp, R.id.phoneapproved))

        list.getChildAt(0).findViewById<TextView>(R.id.unapprove).performClick()
        assertEquals("Disapproved", ShadowToast.getTextOfLatestToast())
        assertEquals("no", read("users/u2/approval"))
        // Disapproving also writes share as OFF, a key the seed never set.
        assertEquals("OFF", read("users/u2/share"))
        assertEquals(emptyList<String>(), rows(list, R.id.typeapp, R.id.phoneapproved))
    }

    @Test
    fun textPages() {
        val main = openMain()
        for ((button, node, title) in listOf(
            Triple(R.id.aboutus, "aboutus", "About Us page"),
            Triple(R.id.instructions, "instructions", "Instruction for Providers page"),
            Triple(R.id.privacy, "privacy", "Privacy policy page"),
            Triple(R.id.termsandconditions, "terms", "terms and conditions page"))) {
            db.child(node).setValue("old $node")
            val sheet = openSheet(button, main)
            assertEquals(title, sheet.findViewById<TextView>(R.id.namepage).text.toString())
            val text = sheet.findViewById<EditText>(R.id.showtext)
            assertEquals("old $node", text.text.toString())

            // The trailing space is saved as typed, unlike the pricing fields, which are trimmed.
            text.setText("new $node ")
            sheet.findViewById<Button>(R.id.savdedata).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("Saved", ShadowToast.getTextOfLatestToast())
            assertEquals("new $node ", read(node))
        }
    }

    @Test
    fun pricing() {
        db.child("packages").setValue(mapOf("monthly" to "10", "halfyearly" to "50", "yearly" to "90", "currency" to "USD"))
        val sheet = openSheet(R.id.pricing)
        val fields = listOf(R.id.monthly, R.id.halfyearly, R.id.yearly).map { sheet.findViewById<EditText>(it) }
        assertEquals(listOf("10", "50", "90"), fields.map { it.text.toString() })

        fields.zip(listOf(" 12 ", "60 ", " 100")).forEach { (field, value) -> field.setText(value) }
        sheet.findViewById<Button>(R.id.savdedatasss).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        // Trimmed prices replace the old ones while currency, not shown in any field, is kept; the
        // map compares equal regardless of the sorted order it is stored in.
        assertEquals(mapOf("currency" to "USD", "halfyearly" to "60", "monthly" to "12", "yearly" to "100"), read("packages"))
    }

    @Test
    fun logOut() {
        val main = openMain()
        // Logging out both clears the current user and hands control back to LoginActivity.
        shadowOf(main).clickMenuItem(R.id.logout)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    /** LoginActivity started with the admin already signed in. */
    private fun signedInLogin(): LoginActivity {
        // Signing in before the activity is built makes LoginActivity find a current user and skip
        // its form.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("admin@studio.example", "ADMIN_PASSWORD_PLACEHOLDER")
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    /** MainActivity started from the Intent that LoginActivity sends for a signed-in admin; never destroyed. */
    private fun openMain(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(signedInLogin()).nextStartedActivity).setup().get()

    /**
     * The default argument builds a fresh MainActivity for each call; textPages passes one in so
     * all four sheets open from the same screen.
     */
    private fun openSheet(button: Int, main: MainActivity = openMain()): Dialog {
        main.findViewById<Button>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog()
    }

    /** The rows that the list shows once laid out, each as "first second". */
    private fun rows(list: RecyclerView, first: Int, second: Int): List<String> {
        // RecyclerView creates row views only after measure and layout; the height is capped at
        // 1920 pixels, so only rows fitting in that height are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .map { "${it.findViewById<TextView>(first).text} ${it.findViewById<TextView>(second).text}" }
    }

    private fun read(path: String): Any? {
        var value: Any? = null
        // The single-value read delivers its snapshot before returning, so value is already set
        // when it is returned; an absent path gives null.
        db.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        return value
    }
}
