/* Stand-in for the User Messaging Platform, which is not served: only what MainActivity calls. */
package com.google.android.ump;

public class FormError {
}
