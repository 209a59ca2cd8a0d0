/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.bribebex.iot.Component

class CommonGoogleAuthServices {
}
