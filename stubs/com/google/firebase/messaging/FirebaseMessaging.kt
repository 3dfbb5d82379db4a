// Stand-in for Firebase Cloud Messaging, which needs Google Play services: hands out a random token.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * Unlike Firebase, whose token task may complete later or fail, this task is already complete
     * with one random token for the process.
     */
    val token: Task<String> = Tasks.forResult(UUID.randomUUID().toString())

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance() = instance
    }
}
