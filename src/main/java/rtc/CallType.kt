/*
 * Any type other than 2 is named voice, including unknown ones.
 */
package rtc

object CallType {
    const val VIDEO = 2

    fun getTypeName(type: Int) = if (type == VIDEO) "video" else "voice"
}
