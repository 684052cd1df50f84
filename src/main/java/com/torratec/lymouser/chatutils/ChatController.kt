/*
 * Declares ChatController as a singleton object that holds no members or state.
 */
package com.torratec.lymouser.chatutils

object ChatController {
}
