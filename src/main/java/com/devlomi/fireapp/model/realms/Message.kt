package com.devlomi.fireapp.model.realms

/** [jid] is the chat's id: the sender's phone. */
class Message(val messageId: String, val jid: String, val content: String, val timestamp: Long)
