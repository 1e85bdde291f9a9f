/*
 * Shows approved users in a RecyclerView, one row per uid, and fills each row's type and phone
 * from that user's record under "users" with a one-time read. The same row lets the admin revoke
 * approval. Each bind starts its own read and sets its own click handler, so a recycled holder
 * gets both replaced. The adapter never changes usersList.
 */
package com.fenrodor.adminondemandservice

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class ApprovedAdapter(var mcontext: Context, var usersList : List<appuids>) : RecyclerView.Adapter<ApprovedAdapter.ViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(mcontext).inflate(
                R.layout.approveddrivers,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The uid is captured once here, so the read and the click handler below both act on the
        // same user.
        val uid = usersList[position].uid
        FirebaseDatabase.getInstance().reference.child("users")
            .child(uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // The holder may show another row by the time this reply comes.
                    if (holder.adapterPosition != position) return
                    // value?.toString() yields null when the field is missing, and the TextView
                    // then shows empty text.
                    holder.typeapp.text = dataSnapshot.child("type").value?.toString()
                    holder.phoneapproved.text = dataSnapshot.child("phone").value?.toString()
                }
                // Read failures are ignored, so the row keeps whatever text its view already had.
                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
        // Revoking issues two independent writes, approval to "no" and share to "OFF". The toast
        // shows at once without waiting for either write to complete.
        holder.unapprove.setOnClickListener {
            FirebaseDatabase.getInstance().reference.child("users")
                .child(uid)
                .child("approval")
                .setValue("no")
            FirebaseDatabase.getInstance().reference.child("users")
                .child(uid)
                .child("share")
                .setValue("OFF")

            Toast.makeText(mcontext, "Disapproved", Toast.LENGTH_LONG).show()

        }
    }

    override fun getItemCount(): Int {
        return usersList.size
    }
    /**
     * Looks up the three row views once per inflated layout, so binding needs no further lookups.
     */
    class ViewHolder(v: View): RecyclerView.ViewHolder(v){
        var typeapp: TextView = v.findViewById(R.id.typeapp)
        var phoneapproved: TextView = v.findViewById(R.id.phoneapproved)
        var unapprove: TextView = v.findViewById(R.id.unapprove)
    }
}
