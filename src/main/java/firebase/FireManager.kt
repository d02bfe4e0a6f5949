/*
 * Reads the signed-in user's identity from FirebaseAuth. uid throws when nobody is signed in,
 * while phone falls back to an empty string.
 */
package firebase

import com.google.firebase.auth.FirebaseAuth

class FireManager {
    companion object {
        /** The signed-in user's uid. */
        val uid: String
            get() = FirebaseAuth.getInstance().currentUser!!.uid

        val phone: String
            get() = FirebaseAuth.getInstance().currentUser?.phoneNumber ?: ""
    }
}
