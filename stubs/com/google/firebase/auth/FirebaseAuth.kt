// Stand-in for the Firebase Auth sign-in service: nothing here signs in. The signed-in user is a
// plain property that the host (the README's start example, the tests) sets.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

/**
 * Unlike Firebase's abstract FirebaseUser, which only sign-in produces, this one is built directly
 * from a uid and a phone number.
 */
class FirebaseUser(val uid: String, val phoneNumber: String?)
