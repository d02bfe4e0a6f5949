/*
 * Tests that a started MainActivity watches the signed-in user's nodes under userMessages,
 * deletedMessages, newGroups and userCalls. It copies each complete entry into the Cache or
 * CallRepository and then deletes the remote entry. Incomplete entries are left in place, and
 * nothing is watched when sync_enabled is false.
 */
package com.devlomi.fireapp

import com.devlomi.fireapp.activities.MainActivity
import com.devlomi.fireapp.services.CallingService
import helpers.CallActionType
import helpers.CallRepository
import helpers.Cache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SyncTest : AppTest() {
    private fun startMain() {
        screen(MainActivity::class.java).setup()
        idle()
    }

    private fun put(path: String, vararg fields: Pair<String, Any>) {
        // idle runs after every write, so the app's reaction has happened before the next write or
        // assertion.
        db.child(path).setValue(mapOf(*fields))
        idle()
    }

    @Test
    fun pendingMessageIsStoredThenRemoved() {
        startMain()
        put("userMessages/me/m1", "messageId" to "m1", "phone" to "+200", "content" to "hi", "timestamp" to 5L)
        // m2 has no messageId, so it is expected to stay in the database.
        put("userMessages/me/m2", "content" to "no id")

        assertEquals("hi", Cache().messages["+200"]!!.single().content)
        assertNull(valueAt("userMessages/me/m1"))
        assertNotNull(valueAt("userMessages/me/m2"))
    }

    @Test
    fun deletedMessageEventRemovesLocalCopyThenItself() {
        startMain()
        put("userMessages/me/m1", "messageId" to "m1", "phone" to "+200", "content" to "hi")
        put("deletedMessages/me/m1", "messageId" to "m1")

        // The phone key stays in the cache with an empty list, not null.
        assertEquals(emptyList<Any>(), Cache().messages["+200"])
        assertNull(valueAt("deletedMessages/me/m1"))
    }

    @Test
    fun newGroupIsStoredThenRemoved() {
        startMain()
        put("newGroups/me/g1", "groupId" to "g1", "name" to "Team")

        assertEquals("Team", Cache().groups["g1"]!!["name"])
        assertNull(valueAt("newGroups/me/g1"))
    }

    @Test
    fun newCallStartsIncomingCallThenIsRemoved() {
        startMain()
        put("userCalls/me/c1", "callId" to "c1", "callerId" to "peer", "channel" to "ch1", "phone" to "+200")
        // c2 has no channel or phone and stays unprocessed, while c1 starts CallingService with
        // INCOMING_CALL.
        put("userCalls/me/c2", "callId" to "c2", "callerId" to "peer")

        assertEquals("peer", CallRepository.getInstance().getCall("c1")!!.user.uid)
        val started = shadowOf(app).nextStartedService
        assertEquals(CallingService::class.java.name, started.component!!.className)
        assertEquals(CallActionType.INCOMING_CALL, started.getIntExtra("call-action-type", 0))
        assertNull(valueAt("userCalls/me/c1"))
        assertNotNull(valueAt("userCalls/me/c2"))
    }

    @Test
    fun nothingIsObservedWithSyncOff() {
        // Committed before MainActivity starts, which this test relies on.
        prefs.edit().putBoolean("sync_enabled", false).commit()
        startMain()
        put("userMessages/me/m1", "messageId" to "m1", "phone" to "+200")

        assertNotNull(valueAt("userMessages/me/m1"))
    }
}
