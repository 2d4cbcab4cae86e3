package com.priralor.android.davsync

/**
 * The account of the cloud server. Both the user name and the password must be given; an empty
 * one throws IllegalArgumentException.
 */
class Credentials(
    val userName: String,
    val password: String
) {

    init {
        require(userName.isNotEmpty() && password.isNotEmpty()) { "User name and password required" }
    }

    override fun toString() = "Credentials(userName=$userName)"

}
