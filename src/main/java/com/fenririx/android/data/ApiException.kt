/*
 * An IOException that also carries an integer status code alongside its message.
 */
package com.fenririx.android.data

import java.io.IOException

class ApiException(
    val statusCode: Int,
    message: String,
) : IOException(message)
