/*
 * Declares the app's Application subclass, which adds no behavior of its own.
 */
package com.raltarel.app

import android.app.Application

class CodexApp : Application()
