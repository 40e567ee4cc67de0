// Stand-in for React Native's root view: what a ReactActivity shows and the JS app renders into.
package com.facebook.react.uimanager

import android.content.Context
import android.widget.FrameLayout

open class RootView(context: Context) : FrameLayout(context)
