/*
 * Identifies a call peer or group by its uid only.
 */
package com.devlomi.fireapp.model.realms

class User(val uid: String)
