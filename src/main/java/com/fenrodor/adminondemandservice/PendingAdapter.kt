/*
 * Lists pending requests, each holding a user id in Reuid. Each row's type and phone are filled
 * from that user's record under "users" with a one-time read. Approving sets the user's approval
 * to "yes" and deletes their entry under "requests". Nothing here changes usersList or notifies
 * the adapter, so the row stays shown after approval.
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

class PendingAdapter(var mcontext: Context, var usersList : List<emailinfo>) : RecyclerView.Adapter<PendingAdapter.ViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(mcontext).inflate(R.layout.pendingdrivers,parent,false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val uid = usersList[position].Reuid
        FirebaseDatabase.getInstance().reference.child("users")
            .child(uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // The holder may show another row by the time this reply comes.
                    if (holder.adapterPosition != position) return
                    holder.type.text = dataSnapshot.child("type").value?.toString()
                    holder.phonepending.text = dataSnapshot.child("phone").value?.toString()
                }
                // Read failures are ignored, leaving the row's previous text.
                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
        // The approval flag and the request removal are separate writes that each succeed or fail
        // on their own. The toast appears immediately.
        holder.approve.setOnClickListener {
            FirebaseDatabase.getInstance().reference.child("users")
                .child(uid)
                .child("approval")
                .setValue("yes")
            FirebaseDatabase.getInstance().reference
                .child("requests")
                .child(uid)
                .removeValue()

            Toast.makeText(mcontext,"Approved",Toast.LENGTH_LONG).show()

        }
    }

    override fun getItemCount(): Int {
        return usersList.size
    }
    /**
     * Finds the row's three views once when the holder is created.
     */
    class ViewHolder(v: View): RecyclerView.ViewHolder(v){
        var type: TextView = v.findViewById(R.id.type)
        var phonepending: TextView = v.findViewById(R.id.phonepending)
        var approve: TextView = v.findViewById(R.id.approve)


    }
}
