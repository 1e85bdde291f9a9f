/*
 * Admin sign-in screen: on each button press it reads the email and password fields and checks
 * them locally against one fixed pair. Only a matching pair is sent to Firebase Auth, and a
 * successful sign-in opens MainActivity. onStart skips the form when Firebase already has a
 * current user, starting MainActivity and finishing this activity. The lateinit fields are first
 * set in onCreate and are overwritten on every press, so only the values read in loginUser decide
 * the outcome.
 */
package com.fenrodor.adminondemandservice

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

@Suppress("DEPRECATION")
class LoginActivity : AppCompatActivity() {
    private lateinit var mAuth : FirebaseAuth
    private lateinit var password : String
    private lateinit var emails : String

    /**
     * Holds the user seen in onStart; null means there is no session, so the form stays on screen.
     */
    private var firebaseUser : FirebaseUser? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        mAuth = FirebaseAuth.getInstance()

        emails = findViewById<EditText>(R.id.email).text.toString().trim()
        password = findViewById<EditText>(R.id.password_login).text.toString().trim()

        findViewById<Button>(R.id.login_btn).setOnClickListener(){
            loginUser()

        }
    }

    private fun loginUser() {
        emails = findViewById<EditText>(R.id.email).text.toString().trim()
        password = findViewById<EditText>(R.id.password_login).text.toString().trim()

        // The two empty checks run independently, so each blank field gets its own error mark in
        // the same press.
        if (emails.isEmpty()){
            findViewById<EditText>(R.id.email).error = "Phone cannot be Empty, it Must be filled"
        }

        if (password.isEmpty()){
            findViewById<EditText>(R.id.password_login).error = "Phone cannot be Empty,it Must be filled"
        }

        // Example: with the email filled and the password blank, the password field is marked, the
        // fill-up toast shows and no auth call is made.
        if (emails.isNotEmpty() && password.isNotEmpty()){
            // Only the single admin account is allowed to sign in
            if (emails == "admin@studio.example" && password == "ADMIN_PASSWORD_PLACEHOLDER"){
                // This call is reached only after the local match, so a non-matching pair never
                // contacts Firebase. Its result arrives asynchronously.
                mAuth.signInWithEmailAndPassword(emails,password)
                    .addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                        override fun onComplete(task: Task<AuthResult>) {
                            if(task.isSuccessful){
                                val intent = Intent(this@LoginActivity,MainActivity::class.java)
                                // The activity is not finished here, so it stays on the back
                                // stack, unlike the onStart path.
                                startActivity(intent)
                            }else{
                                Toast.makeText(this@LoginActivity,"Something Wrong!  Try again after few seconds, Check Internet Connection",Toast.LENGTH_LONG).show()
                            }
                        }
                    })
            }else{
                Toast.makeText(this,"Admin Email or Password is Wrong!!",Toast.LENGTH_LONG).show()
            }
        }else{
            Toast.makeText(this,"Can Not Log in,Please fillup all the fields",Toast.LENGTH_LONG).show()
        }
    }

    override fun onStart() {
        super.onStart()
        firebaseUser = FirebaseAuth.getInstance().currentUser
        if(firebaseUser != null){
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing removes the login screen, so Back does not return to it.
            finish()}
    }
}
