package com.prisania.sms

/** One mobile_numbers row; id 0 lets the database pick the row id. */
data class MobileNumber(val id: Int, val number: String)
