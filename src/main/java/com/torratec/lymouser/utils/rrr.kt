/*
 * Declares an empty public class with no members, constructor parameters or behavior.
 */
package com.torratec.lymouser.utils

class rrr
