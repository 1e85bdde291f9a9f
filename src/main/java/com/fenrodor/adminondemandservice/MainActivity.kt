/*
 * Runs the admin home screen, where seven buttons each open a bottom sheet tied to one node of the
 * Firebase Realtime Database, and an options menu signs the admin out. The pending and approved
 * sheets fill a RecyclerView from the requests and users nodes through collectPendingRequests and
 * collectApprovedUsers. Those two methods read the shared list and RecyclerView fields that the
 * click handler has just set. The four text-page sheets and the pricing sheet load a node into
 * EditText fields with a live listener and write edits back from their save button, using setValue
 * for one string and updateChildren for the three prices. Every sheet detaches its listener in the
 * dialog's dismiss handler, and onDestroy ends the process unless the screen is being recreated or
 * the admin has signed out.
 */
package com.fenrodor.adminondemandservice

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlin.system.exitProcess

/**
 * Admin screen. Each button opens a bottom sheet over one database node. Reads use live listeners
 * that are removed when the sheet is closed.
 */
class MainActivity : AppCompatActivity() {
    private var firebaseUser: FirebaseUser? = null
    /**
     * Filled only by the listeners in collectPendingRequests and collectApprovedUsers, which
     * dereference these with !!. So the click handlers must assign them before calling those
     * methods.
     */
    private var userlist1: MutableList<emailinfo>? = null
    private var userlist2: MutableList<appuids>? = null
    private lateinit var recyclerView1: RecyclerView
    private lateinit var recyclerView2: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        firebaseUser = FirebaseAuth.getInstance().currentUser

        // Each press builds a new dialog and sheet view. The only state it shares with earlier
        // presses is recyclerView1 and userlist1, which it overwrites.
        findViewById<Button>(R.id.pending).setOnClickListener(View.OnClickListener {
            val bottomSheetDialog = BottomSheetDialog(this@MainActivity)

            val sheetView = layoutInflater.inflate(R.layout.pendingsection, null)

            // Must be set before collectPendingRequests runs, because its callback writes the
            // adapter into this lateinit field.
            recyclerView1 = sheetView.findViewById(R.id.rv)

            recyclerView1.setHasFixedSize(true)
            recyclerView1.layoutManager = LinearLayoutManager(this@MainActivity)

            // A fresh list on every press, filled by the listener that this press adds.
            userlist1 = ArrayList()

            // Starts the live read on requests and installs this dialog's dismiss handler. Because
            // that handler is set inside the call, adding another setOnDismissListener here
            // afterwards would replace it and leave the listener attached.
            collectPendingRequests(bottomSheetDialog)

            // Calling this after the read has started is fine, because the callback touches only
            // recyclerView1, which already points at this sheet's list view.
            bottomSheetDialog.setContentView(sheetView)

            bottomSheetDialog.show()
        })

        findViewById<Button>(R.id.approved).setOnClickListener(View.OnClickListener {
            val bottomSheetDialog = BottomSheetDialog(this@MainActivity)

            val sheetView = layoutInflater.inflate(R.layout.approvedsection, null)

            // Same order as the pending sheet: recyclerView2 and userlist2 must both be set before
            // collectApprovedUsers, whose callback dereferences both.
            recyclerView2 = sheetView.findViewById(R.id.rv1)

            recyclerView2.setHasFixedSize(true)
            recyclerView2.layoutManager = LinearLayoutManager(this@MainActivity)

            userlist2 = ArrayList()

            collectApprovedUsers(bottomSheetDialog)

            bottomSheetDialog.setContentView(sheetView)

            bottomSheetDialog.show()
        })

        findViewById<Button>(R.id.aboutus).setOnClickListener(View.OnClickListener {
            val bottomSheetDialog = BottomSheetDialog(this@MainActivity)

            val sheetView = layoutInflater.inflate(R.layout.showpages, null)

            // The four text-page sheets share the showpages layout, and only this title, the node
            // path and the toast text differ between them.
            sheetView.findViewById<TextView>(R.id.namepage).text = "About Us page"

            val database = FirebaseDatabase.getInstance()
            // If "aboutus" is absent, snapshot.value is null and the field is left empty.
            val listener = database.reference.child("aboutus").addValueEventListener(object :
                ValueEventListener {
                // Fires once with the current value and again on every later change to the node.
                // So text typed but not yet saved is overwritten whenever the node changes,
                // including by this sheet's own save.
                override fun onDataChange(snapshot: DataSnapshot) {
                    val about = snapshot.value?.toString()

                    sheetView.findViewById<EditText>(R.id.showtext).setText(about)
                }

                // A cancelled read is ignored: no message is shown and the field keeps its last
                // text.
                override fun onCancelled(error: DatabaseError) {}
            })
            // Detaching on dismiss stops callbacks into a sheet that is gone. Without it, each
            // press would leave one more listener on aboutus for the life of the process.
            bottomSheetDialog.setOnDismissListener {
                database.reference.child("aboutus").removeEventListener(listener)
            }

            // Saves the text exactly as typed, with no trimming. setValue replaces the whole
            // aboutus node with this one string, so an empty field stores an empty string.
            sheetView.findViewById<Button>(R.id.savdedata).setOnClickListener(View.OnClickListener {
                val edtabout = sheetView.findViewById<EditText>(R.id.showtext)
                val sabout = edtabout.text.toString()

                val firebaseDatabase = FirebaseDatabase.getInstance()
                firebaseDatabase.reference.child("aboutus").setValue(sabout)
                    .addOnCompleteListener {
                        // The result is reported only by a toast and the field is not reset. A
                        // successful write also comes back through the live listener above, which
                        // rewrites the same text.
                        if (it.isSuccessful) {
                            Toast.makeText(this@MainActivity, "Saved", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(
                                this@MainActivity,
                                "Can't Saved, try again later",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
            })

            bottomSheetDialog.setContentView(sheetView)

            bottomSheetDialog.show()
        })

        findViewById<Button>(R.id.instructions).setOnClickListener(View.OnClickListener {
            val bottomSheetDialog = BottomSheetDialog(this@MainActivity)

            val sheetView = layoutInflater.inflate(R.layout.showpages, null)

            sheetView.findViewById<TextView>(R.id.namepage).text = "Instruction for Providers page"

            // This is a var because the save handler reassigns it. getInstance returns the same
            // default instance each time, so the dismiss handler below still detaches from the
            // same instructions path.
            var database = FirebaseDatabase.getInstance()
            val listener = database.reference.child("instructions").addValueEventListener(object :
                ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val instructions = snapshot.value?.toString()

                    sheetView.findViewById<EditText>(R.id.showtext).setText(instructions)
                }

                override fun onCancelled(error: DatabaseError) {}
            })
            bottomSheetDialog.setOnDismissListener {
                database.reference.child("instructions").removeEventListener(listener)
            }

            sheetView.findViewById<Button>(R.id.savdedata).setOnClickListener(View.OnClickListener {
                val edtinstructions = sheetView.findViewById<EditText>(R.id.showtext)
                val sinstructions = edtinstructions.text.toString()

                database = FirebaseDatabase.getInstance()
                database.reference.child("instructions").setValue(sinstructions)
                    .addOnCompleteListener {
                        if (it.isSuccessful) {
                            Toast.makeText(this@MainActivity, "Saved", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(
                                this@MainActivity,
                                "Can't Saved, try again later",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
            })

            bottomSheetDialog.setContentView(sheetView)

            bottomSheetDialog.show()
        })


        findViewById<Button>(R.id.privacy).setOnClickListener(View.OnClickListener {
            val bottomSheetDialog = BottomSheetDialog(this@MainActivity)

            val sheetView = layoutInflater.inflate(R.layout.showpages, null)

            sheetView.findViewById<TextView>(R.id.namepage).text = "Privacy policy page"

            // Same pattern as the instructions sheet, over the privacy node.
            var database = FirebaseDatabase.getInstance()
            val listener = database.reference.child("privacy").addValueEventListener(object :
                ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val privacy = snapshot.value?.toString()

                    sheetView.findViewById<EditText>(R.id.showtext).setText(privacy)
                }

                override fun onCancelled(error: DatabaseError) {}
            })
            bottomSheetDialog.setOnDismissListener {
                database.reference.child("privacy").removeEventListener(listener)
            }

            sheetView.findViewById<Button>(R.id.savdedata).setOnClickListener(View.OnClickListener {
                val edtprivacy = sheetView.findViewById<EditText>(R.id.showtext)
                val sprivacy = edtprivacy.text.toString()

                database = FirebaseDatabase.getInstance()
                database.reference.child("privacy").setValue(sprivacy)
                    .addOnCompleteListener {
                        if (it.isSuccessful) {
                            Toast.makeText(this@MainActivity, "Saved", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(
                                this@MainActivity,
                                "Can't Saved, try again later",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
            })

            bottomSheetDialog.setContentView(sheetView)

            bottomSheetDialog.show()
        })

        findViewById<Button>(R.id.termsandconditions).setOnClickListener(View.OnClickListener {
            val bottomSheetDialog = BottomSheetDialog(this@MainActivity)

            val sheetView = layoutInflater.inflate(R.layout.showpages, null)

            sheetView.findViewById<TextView>(R.id.namepage).text = "terms and conditions page"

            var database = FirebaseDatabase.getInstance()
            // Same pattern again, over the terms node, whose name differs from the button's id.
            val listener = database.reference.child("terms").addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val terms = snapshot.value?.toString()

                    sheetView.findViewById<EditText>(R.id.showtext).setText(terms)
                }

                override fun onCancelled(error: DatabaseError) {}
            })
            bottomSheetDialog.setOnDismissListener {
                database.reference.child("terms").removeEventListener(listener)
            }

            sheetView.findViewById<Button>(R.id.savdedata).setOnClickListener(View.OnClickListener {
                val edtterms = sheetView.findViewById<EditText>(R.id.showtext)
                val sterms = edtterms.text.toString()

                database = FirebaseDatabase.getInstance()
                database.reference.child("terms").setValue(sterms)
                    .addOnCompleteListener {
                        if (it.isSuccessful) {
                            Toast.makeText(this@MainActivity, "Saved", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(
                                this@MainActivity,
                                "Can't Saved, try again later",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
            })

            bottomSheetDialog.setContentView(sheetView)

            bottomSheetDialog.show()
        })

        findViewById<Button>(R.id.pricing).setOnClickListener(View.OnClickListener {
            val bottomSheetDialog = BottomSheetDialog(this@MainActivity)

            val sheetView = layoutInflater.inflate(R.layout.pricing, null)

            // Expects "packages" to hold the children monthly, yearly and halfyearly. A missing
            // child leaves its field empty.
            val database = FirebaseDatabase.getInstance().reference
            // All three prices come from one snapshot. A change to any one of them refills all
            // three fields and drops unsaved edits in the other two.
            val listener = database.child("packages").addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val sfmonthly = snapshot.child("monthly").value?.toString()
                    val sfyearly = snapshot.child("yearly").value?.toString()
                    val sfhalfyearly = snapshot.child("halfyearly").value?.toString()

                    sheetView.findViewById<EditText>(R.id.monthly).setText(sfmonthly)
                    sheetView.findViewById<EditText>(R.id.halfyearly).setText(sfhalfyearly)
                    sheetView.findViewById<EditText>(R.id.yearly).setText(sfyearly)
                }

                override fun onCancelled(error: DatabaseError) {}
            })
            bottomSheetDialog.setOnDismissListener {
                database.child("packages").removeEventListener(listener)
            }

            // Unlike the text pages, the values are trimmed: for example, " 499 " is stored as
            // "499". They are stored as strings, not numbers.
            sheetView.findViewById<Button>(R.id.savdedatasss)
                .setOnClickListener(View.OnClickListener {
                    val nsmonthly = sheetView.findViewById<EditText>(R.id.monthly)
                    val smonthly = nsmonthly.text.toString().trim()

                    val nshalfyearly = sheetView.findViewById<EditText>(R.id.halfyearly)
                    val shalfyearly = nshalfyearly.text.toString().trim()

                    val nsyearly = sheetView.findViewById<EditText>(R.id.yearly)
                    val syearly = nsyearly.text.toString().trim()

                    // updateChildren writes only these three keys, so any other children under
                    // packages stay untouched. An empty field still overwrites its key with an
                    // empty string.
                    val data: HashMap<String, Any> = HashMap()
                    data["monthly"] = smonthly
                    data["yearly"] = syearly
                    data["halfyearly"] = shalfyearly

                    val firebaseDatabase = FirebaseDatabase.getInstance().reference
                    firebaseDatabase.child("packages").updateChildren(data).addOnCompleteListener {
                        if (it.isSuccessful) {
                            Toast.makeText(this@MainActivity, "Saved", Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(this@MainActivity, "can not Saved, try again later", Toast.LENGTH_LONG)
                                .show()
                        }
                    }
                })

            bottomSheetDialog.setContentView(sheetView)

            bottomSheetDialog.show()
        })
    }

    /**
     * Returning true makes the menu from R.menu.options appear.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.options, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.logout -> {
                // signOut runs first so that currentUser is already null when onDestroy runs after
                // finishAffinity. That keeps onDestroy from ending the process and lets
                // LoginActivity stay on screen.
                FirebaseAuth.getInstance().signOut()
                startActivity(Intent(this, LoginActivity::class.java))
                // finishAffinity closes this activity and those below it in the task, so Back from
                // the login screen does not return here.
                finishAffinity()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Keeps userlist1 and recyclerView1 in step with every child of requests until the dialog is
     * dismissed. On each change the list is cleared and refilled in snapshot order, then a new
     * PendingAdapter is set over that same list. With no children, the list ends empty and the
     * sheet shows nothing. The fields are read when the callback runs, not when it is created, so
     * a later press that reassigns them also redirects this listener while it is still attached.
     */
    private fun collectPendingRequests(bottomSheetDialog: BottomSheetDialog) {
        val databaseReference = FirebaseDatabase.getInstance().reference.child("requests")

        val listener = databaseReference.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                userlist1!!.clear()
                for (dss in snapshot.children) {
                    // getValue maps each child's fields onto emailinfo, and !! throws if it
                    // returns null.
                    userlist1!!.add(dss.getValue(emailinfo::class.java)!!)
                }
                val adapter = PendingAdapter(this@MainActivity, userlist1!!)
                recyclerView1.adapter = adapter
            }

            // Only a failed or denied read reaches here. An empty or missing requests node calls
            // onDataChange instead, which shows an empty list rather than this toast.
            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(
                    this@MainActivity,
                    "No one is found! Please try after some time ",
                    Toast.LENGTH_LONG
                ).show()
            }
        })
        // Replaces any dismiss handler the dialog had, which is why the click handler sets none of
        // its own.
        bottomSheetDialog.setOnDismissListener { databaseReference.removeEventListener(listener) }
    }

    /**
     * Same flow as collectPendingRequests, but over users, and it keeps only the children whose
     * approval field reads yes, building an ApprovedAdapter over userlist2.
     */
    private fun collectApprovedUsers(bottomSheetDialog: BottomSheetDialog) {
        val databaseReference = FirebaseDatabase.getInstance().reference.child("users")

        val listener = databaseReference.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                userlist2!!.clear()
                for (dss in snapshot.children) {
                    // If approval is missing, value is null and toString gives the text "null", so
                    // that user is skipped. The match is exact: for example, "Yes" or "YES" is
                    // also skipped.
                    val sapproval = dss.child("approval").value.toString()
                    if(sapproval == "yes") {
                        userlist2!!.add(dss.getValue(appuids::class.java)!!)
                    }
                }
                // A new adapter is built on every change even though the list instance is the
                // same. With no approved users it is built over an empty list.
                val adapter = ApprovedAdapter(this@MainActivity, userlist2!!)
                recyclerView2.adapter = adapter
            }

            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(
                    this@MainActivity,
                    "No one is found! Please try after some time ",
                    Toast.LENGTH_LONG
                ).show()
            }
        })
        bottomSheetDialog.setOnDismissListener { databaseReference.removeEventListener(listener) }
    }

    /**
     * Runs on every destroy, including after logout and on rotation, so only the guard below
     * decides whether the process ends.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Leaving this screen signed in (Back) ends the whole process. A rotation, or the finish
        // that logout starts, does not, so the screen comes back or the login screen shows.
        if (!isChangingConfigurations && FirebaseAuth.getInstance().currentUser != null) {
            // finishAffinity runs first so the task's activities are finished before exitProcess
            // stops the process. exitProcess does not return.
            finishAffinity()
            exitProcess(-1)
        }
    }
}
